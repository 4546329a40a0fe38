/*
 * Verbalizes numbers in scientific notation, such as "-1.5 ± 0.2 × 10^3", as Italian words. The
 * constructor builds one regex that contains the verbalizer's float-number regex twice. replace
 * reads the mantissa, the optional plus-or-minus term and the exponent from fixed group indices,
 * and appends each verbalized part to one builder in that order.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Matcher;

public class ScientificNumberPattern extends AbstractItalianNumberPatternApplier {
    /**
     * These indices count every capturing group in the assembled regex, including the groups
     * inside the float regex used for the mantissa and for the plus-or-minus term. Adding or
     * removing a capturing group there, or in standardPatternStart, shifts each index after it.
     */
    public static final int ENTITY_MATCHER_GROUP = 1;
    public static final int MAIN_MINUS_MATCHER_GROUP = 2;
    public static final int MAIN_INTEGER_MATCHER_GROUP = 4;
    public static final int MAIN_FLOAT_MATCHER_GROUP = 5;
    public static final int PLUS_OR_MINUS_MATCHER_SUPER_GROUP = 8;
    public static final int PLUS_OR_MINUS_INTEGER_MATCHER_GROUP = 11;
    public static final int PLUS_OR_MINUS_FLOAT_MATCHER_GROUP = 12;
    public static final int EXPONENT_MATCHER_GROUP = 16;
    public static final String PLUS_OR_MINUS_WORD = " pi\u00f9 o meno ";
    public static final String TEN_WORD_FOR_EXPONENT_BASE = " per dieci in ";
    public static final String POWER_WORD = " grado ";

    /**
     * Constructor
     * @param verbalizer - verbalizer for the words
     */
    public ScientificNumberPattern(final ItalianVerbalizer verbalizer) {
        super(verbalizer);
        final String regex = String.format(Locale.ENGLISH,
            "%s([\\(]?(\\-?)(%s)((\\s?\u00b1\\s?(%s))?)[\\)]?\\s?(\u00d7|x)\\s?10\\s?\\^(([-\u2212]?)(\\d+)))%s",
            verbalizer.standardPatternStart(),
            verbalizer.getFloatNumberRegexString(),
            verbalizer.getFloatNumberRegexString(),
            verbalizer.standardPatternEnd());
        init(regex);
    }

    @Override
    public String replace(final Matcher m, final String origin) {
        final StringBuilder sb = new StringBuilder();
        final String sign = Utils.matcherGetOrDefault(m, MAIN_MINUS_MATCHER_GROUP, Utils.ORIGIN_STR, "");
        final String entityIntegerPart = Utils.matcherGetOrDefault(m, MAIN_INTEGER_MATCHER_GROUP, Utils.ORIGIN_STR, "");
        final String entityFloatPart = Utils.matcherGetOrDefault(m, MAIN_FLOAT_MATCHER_GROUP, Utils.FIRST_STR, "");
        // The captured sign is put back as a plain "-" before the integer part, so verbalizeFloat
        // gets a signed integer part: "-1.5" passes "-1".
        final String integerPart = sign.isEmpty() ? entityIntegerPart : StringUtils.join("", "-", entityIntegerPart);
        sb.append(" ").append(
            ((ItalianVerbalizer) verbalizer).verbalizeFloat(integerPart, entityFloatPart, DEFAULT_META));
        // Group 8 wraps the optional ± term, so it still matches, but empty, when no ± is written;
        // the term is read only when the group holds text.
        if (Utils.getMatcher(m, PLUS_OR_MINUS_MATCHER_SUPER_GROUP) != null
            && !Utils.getMatcher(m, PLUS_OR_MINUS_MATCHER_SUPER_GROUP).isEmpty()) {
            final String plusInteger = Utils.matcherGetOrDefault(m, PLUS_OR_MINUS_INTEGER_MATCHER_GROUP, Utils.ORIGIN_STR, "");
            final String plusFloat = Utils.matcherGetOrDefault(m, PLUS_OR_MINUS_FLOAT_MATCHER_GROUP, Utils.FIRST_STR, "");
            sb.append(" ")
                .append(PLUS_OR_MINUS_WORD)
                .append(((ItalianVerbalizer) verbalizer).verbalizeFloat(plusInteger, plusFloat, DEFAULT_META));
        }
        // Group 16 holds both the optional hyphen or minus sign and the digits, so a negative
        // exponent reaches verbalizeInteger with its sign.
        final String per = Utils.matcherGetOrDefault(m, EXPONENT_MATCHER_GROUP, Utils.ORIGIN_STR, "");
        // For "2 × 10^3" the result is a space, the verbalized 2, " per dieci in ", the verbalized
        // 3 and " grado ", with spaces left at both ends.
        sb.append(TEN_WORD_FOR_EXPONENT_BASE)
            .append(((ItalianVerbalizer) verbalizer).verbalizeInteger(per, DEFAULT_META))
            .append(POWER_WORD);
        return sb.toString();
    }
}
