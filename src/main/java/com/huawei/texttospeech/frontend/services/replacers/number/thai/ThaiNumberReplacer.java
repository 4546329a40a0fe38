/*
 * Rewrites the digits in Thai text as spoken words through a fixed sequence of regex passes.
 * replace first hands the text to the telephone replacer. It then handles numbers tied to keywords
 * from dataLeftReg and dataRightReg, then decimals, comma-grouped numbers, real numbers and
 * finally standalone integers, and last calls the base replacer. Each pass works on the text the
 * previous pass left, so the order decides which pattern claims a given run of digits.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.thai;

import com.huawei.hms.mlkit.tts.synthesis.TextBuilder;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.number.CommonNumberReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.ThaiVerbalizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The type Thai number replacer.
 */
public class ThaiNumberReplacer extends CommonNumberReplacer<ThaiVerbalizer> {
    public static final Pattern ALL_DOT_NUMBERS_PATTERN
            = Pattern.compile("(?<=\\W)(\\d{1,3}(,\\d{3})*(\\.\\d+))(?=\\W)");
    /**
     * Matches only numbers with at least one comma group, such as 1,234,567; the commas stay in
     * the text passed to the verbalizer.
     */
    public static final Pattern COMMON_NUMBERS_PATTERN = Pattern.compile("(?<=\\W)(\\d{1,3}(,\\d{3})+)(?=\\W)");
    /**
     * The lookarounds exclude digits and dots on both sides, so a run of digits is taken whole
     * with any decimal part, and the commas between groups are optional.
     */
    public static final Pattern REAL_NUMBERS_PATTERN
            = Pattern.compile("(?<=[^0-9.])(\\d{1,3}(,?\\d{3})*(\\.\\d+)?)(?=[^0-9.])");
    public static final Pattern ALL_NUMBERS_THAT_NOT_STACKED_WITH_WORDS_PATTERN
            = Pattern.compile("(?<=\\W)(\\d+)(?=\\W)");
    public final ThaiTelephoneReplacer thaiTelephoneReplacer;
    public final Pattern dataNumberLeftReadReg;
    public final Pattern dataNumberRightReadReg;

    /**
     * Instantiates a new Thai number replacer.
     *
     * @param thaiTelephoneReplacer the thai telephone replacer
     * @param thaiVerbalizer        the thai verbalizer
     */
    public ThaiNumberReplacer(final ThaiTelephoneReplacer thaiTelephoneReplacer, final ThaiVerbalizer thaiVerbalizer) {
        super(thaiVerbalizer);
        // The left-read pattern is a keyword from dataLeftReg, an optional space and then digits;
        // the right-read pattern is digits, an optional space and then a keyword from
        // dataRightReg. Both are built here because the keywords come from the verbalizer.
        dataNumberLeftReadReg =
                Pattern.compile(TextBuilder.of("(?<=\\W)((").append(thaiVerbalizer.dataLeftReg()).append(")\\s?(\\d+))")
                        .toString());
        dataNumberRightReadReg =
                Pattern.compile(TextBuilder.of("(?<=\\W)((\\d+)(\\s)?(").append(thaiVerbalizer.dataRightReg()).append("))")
                        .toString());
        this.thaiTelephoneReplacer = thaiTelephoneReplacer;
    }

    /**
     * handle data number read
     *
     * @param matcher the matcher
     * @return data number with verbalization
     */
    private String handleDataNumberLeftRead(final Matcher matcher) {
        // Group numbers depend on any capturing groups inside dataLeftReg. This code takes group 2
        // as the keyword text and group 4 as the digits, which verbalizeIntegerAsSequence reads.
        // If group 4 did not take part in the match, the match is returned unchanged.
        if (matcher.group(4) != null) {
            return TextBuilder.of(" ").append(matcher.group(2) != null ? matcher.group(2) : " ").append(
                    !matcher.group(4).equals("") ? verbalizer.verbalizeIntegerAsSequence(matcher.group(4)) : "")
                    .toString();
        } else {
            return matcher.group(0);
        }
    }

    /**
     * handle data number read
     *
     * @param matcher the matcher
     * @return data number with verbalization
     */
    private String handleDataNumberRightInter(final Matcher matcher) {
        // Here group 2 holds the digits, read as a noun, and group 4 holds the keyword that
        // follows them; an absent keyword group becomes a single space.
        final String group3 = matcher.group(2);
        return group3 != null ? TextBuilder.of(" ")
                .append(!"".equals(group3) ? verbalizer.verbalizeIntegerNoun(group3) : "")
                .append(matcher.group(4) != null ? matcher.group(4) : " ")
                .toString() : matcher.group(0);
    }

    @Override
    public TokenizedText replace(final TokenizedText tokens) {
        // Telephone numbers are handled first, so the later number passes see only what the
        // telephone replacer leaves.
        TokenizedText tokenizedText = thaiTelephoneReplacer.replace(tokens);
        tokenizedText.text =
                StringReplacer.replace(tokenizedText.text, dataNumberLeftReadReg, new StringReplacerCallback() {
                    @Override
                    public String replace(final Matcher matcher) {
                        return handleDataNumberLeftRead(matcher);
                    }
                });
        tokenizedText.text =
                StringReplacer.replace(tokenizedText.text, dataNumberRightReadReg, new StringReplacerCallback() {
                    @Override
                    public String replace(final Matcher matcher) {
                        return handleDataNumberRightInter(matcher);
                    }
                });
        // Runs before the plain-integer pass, which would otherwise read the 3 and the 14 of 3.14
        // as two separate integers, since a dot counts as a non-word boundary.
        tokenizedText.text =
                StringReplacer.replace(tokenizedText.text, ALL_DOT_NUMBERS_PATTERN, new StringReplacerCallback() {
                    @Override
                    public String replace(final Matcher matcher) {
                        return TextBuilder.of(" ").append(
                                ((ThaiVerbalizer) verbalizer).verbalizeIntegerNoun(matcher.group(1))).toString();
                    }
                });
        tokenizedText.text =
                StringReplacer.replace(tokenizedText.text, COMMON_NUMBERS_PATTERN, new StringReplacerCallback() {
                    @Override
                    public String replace(final Matcher match) {
                        return TextBuilder.of(" ").append(
                                ((ThaiVerbalizer) verbalizer).verbalizeIntegerNoun(match.group(1))).toString();
                    }
                });
        tokenizedText.text =
                StringReplacer.replace(tokenizedText.text, REAL_NUMBERS_PATTERN, new StringReplacerCallback() {
                    @Override
                    public String replace(final Matcher match) {
                        return TextBuilder.of(" ").append(
                                ((ThaiVerbalizer) verbalizer).verbalizeIntegerNoun(match.group(0))).toString();
                    }
                });
        // Runs last and takes any run of digits bounded by non-word characters, so it catches only
        // the digits that earlier passes left in place.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text, ALL_NUMBERS_THAT_NOT_STACKED_WITH_WORDS_PATTERN,
                new StringReplacerCallback() {
                    @Override
                    public String replace(final Matcher match) {
                        return TextBuilder.of(" ").append(
                                ((ThaiVerbalizer) verbalizer).verbalizeIntegerNoun(match.group(1))).toString();
                    }
                });
        return super.replace(tokenizedText);
    }
}
