/*
 * Verbalizes numbers whose digits are grouped in threes by dots or commas, with an optional
 * comma-led decimal part. A match with a decimal part is spoken as a float. A grouped integer is
 * spoken as an integer once its separators are stripped. A match whose integer part holds exactly
 * one comma is left as written.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * DotNumberPattern
 *
 */
public class DotNumberPattern extends AbstractItalianNumberPatternApplier {
    public static final int INTEGER_PART_GROUP = 1;

    public static final int FLOAT_PART_GROUP = 3;

    public static final char COMMA_CHAR = ',';

    /**
     * DotNumberPattern
     *
     * @param verbalizer verbalizer
     */
    public DotNumberPattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        // Group 1 is the grouped integer and group 3 the decimal digits. Because group 1 accepts
        // commas as separators, it may also take in a comma-led block of three digits, as in
        // 1.234,567, and leave group 3 empty.
        init(verbalizer.standardPatternStart() + "([0-9]{1,3}([\\.\\,]\\d{3})+)(?:\\,(\\d+))?"
            + verbalizer.standardPatternEnd());
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String replace;
        Objects.requireNonNull(matcher);
        if (matcher.group(FLOAT_PART_GROUP) == null) {
            String integerPart =
                Utils.matcherGetOrDefault(matcher, INTEGER_PART_GROUP, Utils.ORIGIN_STR, "");

            List<Character> matches = new ArrayList<>();
            char[] chars = integerPart.toCharArray();
            for (char curr : chars) {
                if (curr == COMMA_CHAR) {
                    matches.add(curr);
                }
            }

            // A single comma, as in 1,234 or 1.234,567, returns the whole match unchanged. With
            // two commas, 1,234,567 is verbalized as the integer 1234567.
            if (matches.size() == 1) {
                replace = matcher.group();
            } else {
                replace = ((ItalianVerbalizer) verbalizer).verbalizeInteger(DIGIT_SEPARATORS
                    .matcher(integerPart).replaceAll(""), DEFAULT_META);
            }
        } else {
            replace = verbalizer.verbalizeFloat(
                DIGIT_SEPARATORS.matcher(Utils.matcherGetOrDefault(matcher, INTEGER_PART_GROUP, Utils.ORIGIN_STR, ""))
                    .replaceAll(""),
                DIGIT_SEPARATORS.matcher(Utils.matcherGetOrDefault(matcher, FLOAT_PART_GROUP, Utils.ORIGIN_STR, ""))
                    .replaceAll(""), DEFAULT_META);
        }

        return replace;
    }
}
