/*
 * Rewrites a numeric range such as "20-25 kilos" as both numbers in words joined by " , ",
 * followed by the optional next word. The lookbehind and lookahead reject a range touching
 * characters from the verbalizer's character class, digits, underscores or dashes. After the
 * range, an at sign is rejected too.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.spanish.pattern;

import com.huawei.texttospeech.frontend.services.verbalizers.SpanishVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Represent pattern for expanding range of Spanish numbers.
 */
public class RangeSpanishNumberPattern extends AbstractSpanishNumberPatternApplier {

    /**
     * Spanish range of number pattern constructor.
     *
     * @param verbalizer for Spanish numbers.
     */
    public RangeSpanishNumberPattern(SpanishVerbalizer verbalizer) {
        super(verbalizer);

        String invisibleCharacterLookahead = String.format(Locale.ROOT, "(?=[^%s@\\d_\\-]|$)",
                verbalizer.allCharactersReg());
        String invisibleCharacterLookbehind = String.format(Locale.ROOT, "(?<=[^%s\\d_\\-]|^)",
                verbalizer.allCharactersReg());

        init(String.format(Locale.ENGLISH, "%s(\\d+)\\-(\\d+)(\\s([%s]+))?%s", invisibleCharacterLookbehind,
                verbalizer.allCharactersReg(), invisibleCharacterLookahead));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        // Group 4, the optional word after the range, serves both as the gender word and as the
        // unit text appended to the result.
        return matchRangeNumberPattern(matcher, 1, 2, 4, 4, true);
    }

}
