/*
 * Turns resolution or dimension expressions, made of two or three numbers joined by an x or a
 * multiplication sign, into words. The constructor builds one regex from the verbalizer's floating
 * point and digit separator symbols. For each match, replace reads the numbered groups, verbalizes
 * each number with verbalizeFloat and the shared meta, and joins the numbers with the verbalizer's
 * per word.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.commonpatterns;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * The main goal of CommonResolutionNumberPatternApplier is to process resolution expressions.
 * Internal resolution expression is any integer and/or floating part expression.
 *
 */
public class CommonResolutionNumberPatternApplier<TVerbalizer extends Verbalizer, TMetaNumber extends TokenMetaNumber>
    extends AbstractPatternApplier {
    /**
     * Group numbers follow the order of the opening parentheses in the pattern. Group 5 wraps the
     * whole optional third part, so the third number's groups come after it as 6 and 7.
     */
    public static final int INTEGER_GROUP_1 = 1;
    public static final int FLOAT_GROUP_1 = 2;
    public static final int INTEGER_GROUP_2 = 3;
    public static final int FLOAT_GROUP_2 = 4;
    public static final int RESOLUTION_GROUP = 5;
    public static final int INTEGER_GROUP_3 = 6;
    public static final int FLOAT_GROUP_3 = 7;

    public static final String INTEGER_GROUP_REGEX = "(\\d+)";
    public static final String RESOLUTION_SYMBOLS_REGEX = "[Xx\u00D7]";

    public final TMetaNumber meta;

    /**
     * Constructor of CommonResolutionNumberPatternApplier
     *
     * @param verbalizer number to words converter
     * @param meta       special data for number to words converter
     */
    public CommonResolutionNumberPatternApplier(TVerbalizer verbalizer, TMetaNumber meta) {
        super(verbalizer);
        this.meta = meta;

        // The float group captures its leading floating point or digit separator character
        // together with the digits after it.
        String floatReg = StringUtils.join("", "([", verbalizer.floatingPointSymbolReg(), verbalizer.digitSeparatorReg(),
            "]\\d+)");

        // Each symbol may have at most one space on either side, and the match may not begin right
        // after a digit or end right before one. For example, 1920 x 1080 x 3 fills groups 1, 3, 5
        // and 6, with group 5 holding x 3.
        init(String.format(Locale.ENGLISH, "(?<=\\D|^)%s%s?\\s?%s\\s?%s%s?\\s?(%s\\s?%s%s?)?(?=\\D|$)",
            INTEGER_GROUP_REGEX, floatReg, RESOLUTION_SYMBOLS_REGEX,
            INTEGER_GROUP_REGEX, floatReg,
            RESOLUTION_SYMBOLS_REGEX, INTEGER_GROUP_REGEX, floatReg));
    }

    /**
     * This method passes groups of values to verbalizer to perform real conversion.
     *
     * @param matched  original string matched by pattern
     * @param original original string
     * @return converted string
     */
    @Override
    public String replace(Matcher matched, String original) {
        Objects.requireNonNull(matched);
        String firstResolutionNumberIntegerPart = Utils.matcherGetOrDefault(matched, INTEGER_GROUP_1, Utils.ORIGIN_STR, "");
        // Float groups, which begin with their symbol character, are read with FIRST_STR rather
        // than ORIGIN_STR, and an unmatched group falls back to the empty string.
        String firstResolutionNumberFloatPart = Utils.matcherGetOrDefault(matched, FLOAT_GROUP_1, Utils.FIRST_STR, "");
        String firstResolutionNumber = verbalizer.verbalizeFloat(firstResolutionNumberIntegerPart,
            firstResolutionNumberFloatPart,
            meta);

        String secondResolutionNumberIntegerPart = Utils.matcherGetOrDefault(matched, INTEGER_GROUP_2, Utils.ORIGIN_STR, "");
        String secondResolutionNumberFloatPart = Utils.matcherGetOrDefault(matched, FLOAT_GROUP_2, Utils.FIRST_STR, "");
        String secondResolutionNumber = verbalizer.verbalizeFloat(secondResolutionNumberIntegerPart,
            secondResolutionNumberFloatPart,
            meta);

        String thirdResolutionNumberIntegerPart = Utils.matcherGetOrDefault(matched, INTEGER_GROUP_3, Utils.ORIGIN_STR, "");
        String thirdResolutionNumberFloatPart = Utils.matcherGetOrDefault(matched, FLOAT_GROUP_3, Utils.FIRST_STR, "");
        // The third number is verbalized even when no third part matched; both its groups then
        // give empty strings and the result is not used.
        String thirdResolutionNumber = verbalizer.verbalizeFloat(thirdResolutionNumberIntegerPart,
            thirdResolutionNumberFloatPart,
            meta);

        // Group 5 is null exactly when the optional third part did not match, as for 1920x1080.
        boolean isResolutionTwoPart = matched.group(RESOLUTION_GROUP) == null;
        if (isResolutionTwoPart) {
            return StringUtils.join(" ", firstResolutionNumber, verbalizer.perWord(),
                secondResolutionNumber, "");
        }
        return StringUtils.join(" ", firstResolutionNumber, verbalizer.perWord(),
            secondResolutionNumber, verbalizer.perWord(),
            thirdResolutionNumber, "");
    }
}
