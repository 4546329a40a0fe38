/*
 * Verbalizes a range of two numbers joined by one or two hyphens or an en dash. The end must be
 * dot-grouped in threes, while the start may be dot-grouped or plain digits. Each side drops its
 * dots and is spoken as an integer, or as a float when it has a comma-led decimal part. The
 * verbalizer then joins the two into a range.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * DotNumberRangePattern
 * . is used to group the digits of a number by three
 *
 */
public class DotNumberRangePattern extends AbstractItalianNumberPatternApplier {
    public static final String NUMBER_PATTERN = "([0-9]{1,3}(\\.\\d{3})+)(?:\\,(\\d+))?";

    /**
     * The group numbers count the start alternation as group 1, its dotted branch as 2 and the
     * plain-digits branch as 6. They hold only while standardPatternStart adds no capturing group.
     */
    public static final int START_INTEGER_GROUP = 3;

    public static final int START_FLOAT_GROUP = 5;

    private static final int START_PLAIN_INTEGER_GROUP = 6;

    public static final int END_INTEGER_GROUP = 7;

    public static final int END_FLOAT_GROUP = 9;

    /**
     * DotNumberRangePattern
     *
     * @param verbalizer verbalizer
     */
    public DotNumberRangePattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(StringUtils.join("", verbalizer.standardPatternStart(),
            String.format(Locale.ROOT, "((%s)|(\\d+))", NUMBER_PATTERN), "(?:-{1,2}|\u2013)", NUMBER_PATTERN,
            verbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String replace;
        Objects.requireNonNull(matcher);

        // A plain start, such as the 5 in 5-1.000, leaves group 3 null, so group 6 is read
        // instead.
        String startInteger = DOT.matcher(Utils.matcherGetOrDefault(matcher,
            matcher.group(START_INTEGER_GROUP) == null ? START_PLAIN_INTEGER_GROUP : START_INTEGER_GROUP,
            Utils.ORIGIN_STR, ""))
            .replaceAll("");
        String startFraction = DOT.matcher(Utils.matcherGetOrDefault(matcher, START_FLOAT_GROUP, Utils.ORIGIN_STR, ""))
            .replaceAll("");
        String parsedStart = matcher.group(START_FLOAT_GROUP) == null ? ((ItalianVerbalizer) verbalizer)
            .verbalizeInteger(startInteger, DEFAULT_META)
            : verbalizer.verbalizeFloat(startInteger, startFraction, DEFAULT_META);

        String endInteger = DOT.matcher(Utils.matcherGetOrDefault(matcher, END_INTEGER_GROUP, Utils.ORIGIN_STR, ""))
            .replaceAll("");
        String endFraction = DOT.matcher(Utils.matcherGetOrDefault(matcher, END_FLOAT_GROUP, Utils.ORIGIN_STR, ""))
            .replaceAll("");
        String parsedEnd = matcher.group(END_FLOAT_GROUP) == null ? ((ItalianVerbalizer) verbalizer)
            .verbalizeInteger(endInteger, DEFAULT_META)
            : verbalizer.verbalizeFloat(endInteger, endFraction, DEFAULT_META);

        // Trace: for 1.500-2.000,5, the start becomes the integer 1500, and the end becomes a
        // float with integer part 2000 and fraction 5.
        replace = verbalizer.verbalizeSimpleRange(parsedStart, parsedEnd);

        return replace;
    }
}
