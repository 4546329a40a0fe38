/*
 * Verbalizes scientific notation in French: a mantissa, an optional "±" term, then "× 10^n".
 * replace parses the mantissa with frenchVerbalizer.parseFloat and speaks it through
 * FrenchComposedNumberEntity with META_CARDINAL, after "moins" when a minus sign leads. The "±"
 * term is spoken the same way after "pluz ou moins". The signed exponent goes to
 * FrenchPowerExponentNumber and follows a comma token and "fois disse".
 */
package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.french.patterns;

import com.huawei.texttospeech.frontend.services.annotators.french.FrenchNounMetaAnnotator;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.ComposedNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.number.floatnumber.french.FrenchComposedNumberEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.number.powerexponent.french.FrenchPowerExponentNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.french.FrenchNumberSequenceVerbalizer;

import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Pattern applier for scientific numbers
 *
 */
public class FrenchScientificNumberPatternApplier extends AbstractFrenchSpecialSymbolPatternApplier {
    public static final FrenchMetaNumber META_CARDINAL =
        new FrenchMetaNumber(GramNumberEuropean.SINGULAR, GenderEuropean.MASCULINE, true, true, true, true, null,
            false);

    /**
     * These indices hold only if getFloatNumberRegexString contributes four capturing groups.
     * Groups 1–3 open before the first float, whose groups are 4–7, so the "±" wrapper is 8 and
     * the second float is 10. That float's groups are 11–14, "×|x" is 15, and the exponent groups
     * are 16–18.
     */
    public static final int ENTITY_MATCHER_GROUP = 1;

    public static final int MAIN_MINUS_MATCHER_GROUP = 2;

    public static final int MAIN_NUMBER_MATCHER_GROUP = 3;

    public static final int PLUS_OR_MINUS_MATCHER_SUPER_GROUP = 8;

    public static final int PLUS_OR_MINUS_NUMBER_MATCHER_GROUP = 10;

    public static final int EXPONENT_MINUS_MATCHER_GROUP = 17;

    public static final int EXPONENT_MATCHER_GROUP = 18;

    public static final String TEN_WORD_FOR_EXPONENT_BASE = "fois disse";

    public final FrenchVerbalizer frenchVerbalizer;

    public final FrenchNumberSequenceVerbalizer frenchNumberSequenceVerbalizer;

    /**
     * Constructor
     *
     * @param frenchVerbalizer the verbalizer to be used
     * @param frenchNounMetaAnnotator the annotator object
     * @param frenchNumberSequenceVerbalizer the verbalizer for number sequences
     */
    public FrenchScientificNumberPatternApplier(FrenchVerbalizer frenchVerbalizer,
        FrenchNounMetaAnnotator frenchNounMetaAnnotator,
        FrenchNumberSequenceVerbalizer frenchNumberSequenceVerbalizer) {
        super(frenchVerbalizer, frenchNounMetaAnnotator);
        // The lookarounds need a character on each side that is neither a letter from
        // allCharactersReg nor a digit, so a number inside a word does not match. The parentheses
        // are optional, and both "×" and "x" are accepted before 10.
        init("(?<=[^" + frenchVerbalizer.allCharactersReg() + "0-9])([\\(]?(\\-?)("
                + frenchVerbalizer.getFloatNumberRegexString() + ")((\\s?±\\s?("
                + frenchVerbalizer.getFloatNumberRegexString() + "))?)[\\)]?\\s?(×|x)\\s?10\\s?\\^((\\-?)(\\d+)))"
                + "(?=[^" + frenchVerbalizer.allCharactersReg() + "0-9])",
            1);
        this.frenchVerbalizer = frenchVerbalizer;
        this.frenchNumberSequenceVerbalizer =
            Objects.requireNonNull(frenchNumberSequenceVerbalizer, "frenchNumberSequenceVerbalizer should not be null");
    }

    @Override
    public String replace(Matcher matcher, String sentence) {
        String mainNumber = matcher.group(MAIN_NUMBER_MATCHER_GROUP);
        StringBuilder answer = new StringBuilder();

        // Group 2 always takes part in a match and is empty when there is no minus, so isEmpty
        // suffices here. Groups 8 and 17 below work the same way, while group 10 is read only once
        // group 8 is non-empty.
        if (!matcher.group(MAIN_MINUS_MATCHER_GROUP).isEmpty()) {
            answer.append(" ")
                .append("moins")
                .append(" ");
        }

        ComposedNumber numberObject = frenchVerbalizer.parseFloat(mainNumber);
        FrenchComposedNumberEntity numberEntity =
            new FrenchComposedNumberEntity(numberObject, frenchVerbalizer, frenchNumberSequenceVerbalizer);
        answer.append(" ").append(numberEntity.verbalize(META_CARDINAL));

        String plusOrMinusPart = matcher.group(PLUS_OR_MINUS_MATCHER_SUPER_GROUP);

        if (!plusOrMinusPart.isEmpty()) {
            String plusOrMinusNumberString = matcher.group(PLUS_OR_MINUS_NUMBER_MATCHER_GROUP);

            ComposedNumber plusOrMinusNumber = frenchVerbalizer.parseFloat(plusOrMinusNumberString);
            FrenchComposedNumberEntity plusOrMinusEntity =
                new FrenchComposedNumberEntity(plusOrMinusNumber, frenchVerbalizer, frenchNumberSequenceVerbalizer);
            answer.append(" ")
                .append("pluz ou moins")
                .append(" ")
                .append(plusOrMinusEntity.verbalize(META_CARDINAL));
        }

        // The digits and the sign are separate groups. For "10^-3", group 18 holds "3" and group
        // 17 holds "-", so exponent becomes -3 before the cast to int.
        long exponent = Long.parseLong(matcher.group(EXPONENT_MATCHER_GROUP));

        if (!matcher.group(EXPONENT_MINUS_MATCHER_GROUP).isEmpty()) {
            exponent *= -1;
        }

        FrenchPowerExponentNumber powerExponent = new FrenchPowerExponentNumber(frenchVerbalizer, (int) exponent);

        // The result starts with a space, and a comma token sits between the spoken number and
        // "fois disse".
        answer.append(" ")
            .append(",")
            .append(" ")
            .append(" ")
            .append(TEN_WORD_FOR_EXPONENT_BASE)
            .append(" ")
            .append(powerExponent.verbalize());
        return answer.toString();
    }
}
