/*
 * Verbalizes a range of two decimal numbers, each with a dot or comma separator, joined by one or
 * two hyphens or an en dash and optionally followed by the inherited multiplier group. Each side
 * is spoken with verbalizeFloat, and verbalizeSimpleRange joins the two. When the multiplier group
 * matched, both sides first go through applyKmultiplier and lose their fraction. The inherited
 * apply passes the project's own Matcher to the first replace overload.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.utils.StringFunction;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Objects;

/**
 * FloatingPointNumberRangePattern
 *
 */
public class FloatingPointNumberRangePattern extends AbstractItalianFloatingNumberPatternApplier {
    public static final int START_INTEGER_GROUP = 1;

    public static final int START_SEPARATOR_GROUP = 2;

    public static final int START_FLOAT_GROUP = 3;

    /**
     * Each number pattern holds exactly three capturing groups, and MULTIPLIER_GROUP is appended
     * last, so each end group sits three places after its start group.
     */
    public static final int END_INTEGER_GROUP = START_INTEGER_GROUP + 3;

    public static final int END_SEPARATOR_GROUP = START_SEPARATOR_GROUP + 3;

    public static final int END_FLOAT_GROUP = START_FLOAT_GROUP + 3;

    /**
     * FloatingPointNumberRangePattern
     *
     * @param verbalizer verbalizer
     */
    public FloatingPointNumberRangePattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(StringUtils.join("", "(?<=[^\\.\\,\\:\\;\\d]|^)", "(-?\\d+)?(\\.|\\,)(\\d+|$)", "(?:-{1,2}|\u2013)",
            "(-?\\d+)?(\\.|\\,)(\\d+|$)", MULTIPLIER_GROUP, "?"));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String replace;
        Objects.requireNonNull(matcher);
        // With no multiplier text, the default true comes back and the flag is false. A non-empty
        // match makes isEmpty false, so the flag is true.
        boolean multiplier = !Utils.matcherGetOrDefault(matcher, "multiplier",
            (StringFunction<Boolean>) String::isEmpty, true);

        String startInteger = Utils.matcherGetOrDefault(matcher, START_INTEGER_GROUP, Utils.ORIGIN_STR, "");
        String startFraction = Utils.matcherGetOrDefault(matcher, START_FLOAT_GROUP, Utils.ORIGIN_STR, "");
        if (multiplier) {
            // Unlike the single-number pattern, this step does not check the fraction's length or
            // last digit: 1,5-2,5 with a multiplier passes 1 and 5, then 2 and 5, to
            // applyKmultiplier and drops both fractions.
            startInteger = applyKmultiplier(startInteger, startFraction);
            startFraction = "";
        }
        String startSeparator = Utils.matcherGetOrDefault(matcher, START_SEPARATOR_GROUP, Utils.ORIGIN_STR, "");
        String start = verbalizer.verbalizeFloat(startInteger, startFraction, startSeparator, DEFAULT_META);

        String endInteger = Utils.matcherGetOrDefault(matcher, END_INTEGER_GROUP, Utils.ORIGIN_STR, "");
        String endFraction = Utils.matcherGetOrDefault(matcher, END_FLOAT_GROUP, Utils.ORIGIN_STR, "");
        String endSeparator = Utils.matcherGetOrDefault(matcher, END_SEPARATOR_GROUP, Utils.ORIGIN_STR, "");
        if (multiplier) {
            endInteger = applyKmultiplier(endInteger, endFraction);
            endFraction = "";
        }
        String end = verbalizer.verbalizeFloat(endInteger, endFraction, endSeparator, DEFAULT_META);

        replace = verbalizer.verbalizeSimpleRange(start, end);

        return replace;
    }

    /**
     * Runs the same steps as the overload above, for the java.util.regex.Matcher signature this
     * method overrides.
     */
    @Override
    public String replace(java.util.regex.Matcher matcher, String input) {
        String replace;
        Objects.requireNonNull(matcher);
        boolean multiplier = !Utils.matcherGetOrDefault(matcher, "multiplier",
            (StringFunction<Boolean>) String::isEmpty, true);

        String startInteger = Utils.matcherGetOrDefault(matcher, START_INTEGER_GROUP, Utils.ORIGIN_STR, "");
        String startFraction = Utils.matcherGetOrDefault(matcher, START_FLOAT_GROUP, Utils.ORIGIN_STR, "");
        if (multiplier) {
            startInteger = applyKmultiplier(startInteger, startFraction);
            startFraction = "";
        }
        String startSeparator = Utils.matcherGetOrDefault(matcher, START_SEPARATOR_GROUP, Utils.ORIGIN_STR, "");
        String start = verbalizer.verbalizeFloat(startInteger, startFraction, startSeparator, DEFAULT_META);

        String endInteger = Utils.matcherGetOrDefault(matcher, END_INTEGER_GROUP, Utils.ORIGIN_STR, "");
        String endFraction = Utils.matcherGetOrDefault(matcher, END_FLOAT_GROUP, Utils.ORIGIN_STR, "");
        String endSeparator = Utils.matcherGetOrDefault(matcher, END_SEPARATOR_GROUP, Utils.ORIGIN_STR, "");
        if (multiplier) {
            endInteger = applyKmultiplier(endInteger, endFraction);
            endFraction = "";
        }
        String end = verbalizer.verbalizeFloat(endInteger, endFraction, endSeparator, DEFAULT_META);

        replace = verbalizer.verbalizeSimpleRange(start, end);

        return replace;
    }
}
