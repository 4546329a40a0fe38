/*
 * Verbalizes a fraction whose numerator is a whole number (possibly grouped in threes by spaces)
 * or a decimal, and whose denominator is a whole number, with an optional following "di". A
 * decimal numerator is spoken as a float inside an improper fraction. A whole numerator followed
 * by "di" becomes an ordinal fraction that keeps the matched "di" text; any other becomes a plain
 * fraction.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.utils.StringFunction;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * FractionPattern
 *
 */
public class FractionPattern extends AbstractItalianNumberPatternApplier {
    /**
     * Group 2 is the whole numerator; 4 to 6 are the decimal numerator's integer, separator and
     * fraction; 7 is the denominator and 9 the "di" suffix. Groups 3 and 8 are the inner
     * space-plus-three-digit repeats.
     */
    public static final int NUMERATOR_GROUP = 2;

    public static final int NUMERATOR_INTEGER_GROUP = 4;

    public static final int NUMERATOR_FLOAT_GROUP = 6;

    public static final int SEPARATOR_GROUP = 5;

    public static final int DENOMINATOR_GROUP = 7;

    public static final int ORDINAL_GROUP = 9;

    public static final String NUMBERS = String.format(Locale.ENGLISH, "(\\d{%s,%s}(\\s\\d{%s})+|\\d+)", 1, 3, 3);

    /**
     * FractionPattern
     *
     * @param verbalizer verbalizer
     */
    public FractionPattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        // A numerator right after a dot or slash is rejected. So is a denominator followed by any
        // character and then digits, as in 1/2/3 or 3/4 5.
        init(String.format(Locale.ENGLISH, "(?<=\\D|^)(?<![\\./])(%s|%s)\\s?/\\s?%s(?!.\\d+)(\\s[Dd]i)?(?=\\D|$)",
            NUMBERS, "(-?\\d+)?(\\.|\\,)(\\d+|$)", NUMBERS));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String replace;
        Objects.requireNonNull(matcher);
        String numerator = Utils.matcherGetOrDefault(matcher, NUMERATOR_GROUP,
            (StringFunction<String>) input1 -> SPACE.matcher(input1).replaceAll(""), "");

        String denominator = Utils.matcherGetOrDefault(matcher, DENOMINATOR_GROUP,
            (StringFunction<String>) input1 -> SPACE.matcher(input1).replaceAll(""), "");

        // The whole-number branch is tried first. In 1,5/4 it fails at the comma, so the decimal
        // branch matches, group 2 stays null and the numerator is empty.
        if (numerator.isEmpty()) {
            // the numerator is a decimal number
            String numeratorIntegerPart = Utils.matcherGetOrDefault(matcher, NUMERATOR_INTEGER_GROUP, Utils.ORIGIN_STR, "");
            String numeratorFractionPart = Utils.matcherGetOrDefault(matcher, NUMERATOR_FLOAT_GROUP, Utils.ORIGIN_STR, "");
            String separator = Utils.matcherGetOrDefault(matcher, SEPARATOR_GROUP, Utils.ORIGIN_STR, "");
            replace = verbalizer.verbalizeImproperFraction(
                verbalizer.verbalizeFloat(numeratorIntegerPart, numeratorFractionPart, separator, DEFAULT_META),
                denominator);
        } else {
            String ordinal = Utils.matcherGetOrDefault(matcher, ORDINAL_GROUP, Utils.ORIGIN_STR, "");
            if (!ordinal.isEmpty()) {
                // fraction followed by "di"
                replace = StringUtils.join("", verbalizer.verbalizeOrdinalFraction(numerator, denominator), ordinal);
            } else {
                // plain fraction
                replace = verbalizer.verbalizeFraction(numerator, denominator);
            }
        }

        return replace;
    }
}
