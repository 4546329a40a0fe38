package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.german;

import com.huawei.hms.mlkit.tts.synthesis.PatternBuilder;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.ComposedNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.number.floatnumber.german.GermanComposedNumberEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.number.powerexponent.german.GermanPowerExponentNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;

import java.util.regex.Matcher;

/**
 * Output shape: [minus] mantissa [plus oder minus tolerance] , mal zehn exponent, the comma giving
 * a pause before the power of ten.
 */
public class GermanScientificNumberPatternApplier extends AbstractGermanSpecialSymbolPatternApplier {

    /**
     * Group numbers depend on how many capturing groups getFloatNumberRegexString contains, since
     * it is inserted twice before the ± and exponent groups; changing it shifts groups 8, 9, 17
     * and 18.
     */
    public static final int MAIN_MINUS_MATCHER_GROUP = 2;

    public static final int MAIN_NUMBER_MATCHER_GROUP = 3;

    public static final String TEN_WORD_FOR_EXPONENT_BASE = "mal zehn";

    public static final int EXPONENT_MATCHER_GROUP = 18;

    public static final int EXPONENT_MINUS_MATCHER_GROUP = 17;

    public static final int PLUS_OR_MINUS_MATCHER_SUPER_GROUP = 8;

    public static final int PLUS_OR_MINUS_NUMBER_MATCHER_GROUP = 10;

    public static final int ENTITY_MATCHER_GROUP = 1;

    public GermanVerbalizer verbalizer;

    public GermanNumberSequenceVerbalizer numberSequenceVerbalizer;

    /**
     * Match something like "-56 * 10^47" and "5 ± 7 x 10^47"
     * No adjacent special symbol on left and right edges is allowed: This is not a number like "2@3 y x 10^5"
     *
     * @param verbalizer               common verbalizer.
     * @param numberSequenceVerbalizer Number Sequence Verbalizer
     */
    public GermanScientificNumberPatternApplier(GermanVerbalizer verbalizer,
                                                GermanNumberSequenceVerbalizer numberSequenceVerbalizer) {

        // The lookarounds need an actual character outside allCharactersReg and 0-9 on each side,
        // so an entity at the very start or end of the input does not match.
        super(PatternBuilder.buildPattern(new StringBuilder()
                        .append("(?<=").append("[^").append(verbalizer.allCharactersReg()).append("0-9]").append(")")
                        .append("(").append("[\\(]?(\\-?)(")
                        .append(verbalizer.getFloatNumberRegexString()).append(")")
                        // Note: "±" isn't a plus or minus symbol, but a U+00B1 PLUS-MINUS SIGN
                        .append("(").append("(\\s?±\\s?(").append(verbalizer.getFloatNumberRegexString())
                        .append("))?").append(")")
                        .append("[\\)]?"),
                "\\s?(×|x|\\*)\\s?10",
                "\\s?\\^((\\-?)(\\d+))",
                ")",
                new StringBuilder("(?=").append("[^").append(verbalizer.allCharactersReg()).append("0-9]").append(")").toString(),
                ENTITY_MATCHER_GROUP);
        this.verbalizer = verbalizer;
        this.numberSequenceVerbalizer = numberSequenceVerbalizer;
    }

    @Override
    public GermanMetaNumber getContextMeta(TokenizedText text, Matcher entityMatcher) {
        return GermanVerbalizer.DEFAULT_NON_QUANTIFYING_NUMBER_META;
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber number) {

        StringBuilder verbalizedEntity = new StringBuilder();

        // "(\-?)" always participates, so it yields an empty string rather than null when no sign
        // is written.
        if (!matcher.group(MAIN_MINUS_MATCHER_GROUP).isEmpty()) {
            verbalizedEntity.append(" ").append("minus").append(" ");
        }

        ComposedNumber mainParsedNumber = verbalizer.parseFloat(matcher.group(MAIN_NUMBER_MATCHER_GROUP));
        GermanComposedNumberEntity mainNumberEntity = new GermanComposedNumberEntity(mainParsedNumber,
                verbalizer, numberSequenceVerbalizer);
        verbalizedEntity.append(" ").append(mainNumberEntity.verbalize(number));

        // Group 8 wraps the optional ± part, so it is empty, not null, when no tolerance is
        // written.
        if (!matcher.group(PLUS_OR_MINUS_MATCHER_SUPER_GROUP).isEmpty()) {
            ComposedNumber plusMinusParsedNumber = verbalizer.parseFloat(
                    matcher.group(PLUS_OR_MINUS_NUMBER_MATCHER_GROUP));
            GermanComposedNumberEntity plusOrMinusNumberEntity =
                    new GermanComposedNumberEntity(plusMinusParsedNumber, verbalizer, numberSequenceVerbalizer);
            verbalizedEntity.append(" ").append("plus oder minus").append(" ")
                    .append(plusOrMinusNumberEntity.verbalize(number));
        }

        // \d+ has no length limit: more digits than a long holds throw NumberFormatException, and
        // the int cast keeps only the low 32 bits.
        int exponent = (int) Long.parseLong(matcher.group(EXPONENT_MATCHER_GROUP));

        if (!matcher.group(EXPONENT_MINUS_MATCHER_GROUP).isEmpty()) {
            exponent = -exponent;
        }

        GermanPowerExponentNumber powerExponentNumber = new GermanPowerExponentNumber(verbalizer, exponent);
        verbalizedEntity.append(" ").append(",").append(" ").append(" ")
                .append(TEN_WORD_FOR_EXPONENT_BASE)
                .append(" ").append(powerExponentNumber.verbalize());

        return verbalizedEntity.toString();
    }
}
