/*
 * Verbalizes a decimal number written with a dot or comma separator. The integer part is optional,
 * and the fraction may be empty at the end of the text. The lookbehind stops a match from starting
 * right after a digit or after one of . , : ;.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Objects;
import java.util.regex.Matcher;

/**
 * FloatingPointNumberPattern
 *
 */
public class FloatingPointNumberPattern extends AbstractItalianNumberPatternApplier {
    /**
     * FloatingPointNumberPattern
     *
     * @param verbalizer verbalizer
     */
    public FloatingPointNumberPattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(StringUtils.join("", "(?<=[^\\.\\,\\:\\;\\d]|^)(-?\\d+)?(\\.|\\,)(\\d+|$)"));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String replace;
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(input);

        final String intPart = Utils.matcherGetOrDefault(matcher, 1, Utils.ORIGIN_STR, "");
        String decPart = Utils.matcherGetOrDefault(matcher, 3, Utils.ORIGIN_STR, "");
        String separator = Utils.matcherGetOrDefault(matcher, 2, Utils.ORIGIN_STR, "");

        String int_ = intPart;
        String dec_ = decPart;
        // The isEmpty check keeps charAt from reading index -1. For 1.500 the fraction is 500,
        // three digits ending in 0, so it takes this branch; 1.25 and 1.234 are spoken as
        // decimals.
        if (!dec_.isEmpty() && dec_.length() % 3 == 0 && dec_.charAt(dec_.length() - 1) == '0') {
            // digit groups of three ending in 0 are folded into the integer part
            int_ = applyKmultiplier(int_, dec_);
            dec_ = "";
        }

        replace = verbalizer.verbalizeFloat(int_, dec_, separator, new ItalianMetaNumber());

        return replace;
    }
}
