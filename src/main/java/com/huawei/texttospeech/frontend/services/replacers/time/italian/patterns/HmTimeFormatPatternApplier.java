/*
 * Reads an hours-and-minutes clock time separated by a dot or colon, but only right after 'ore ',
 * 'orario ' or 'alle' plus whitespace. Both numbers go to processHms. The two replace overloads do
 * the same work: one takes the project Matcher used by apply, the other takes java.util.regex.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.italian.patterns;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Italian Hm replacer
 * Parse times in text like: alle 9:30
 *
 */
public class HmTimeFormatPatternApplier extends AbsHmTimeFormatPatternApplier {

    public static final String HOURS_GROUP = "hours";
    public static final String MINUTES_GROUP = "minutes";
    public static final String LOOKBEHIND = "(?=[^.:0-9])";
    public static final List<String> LOOKBEFORE_LIST = Arrays.asList("[Oo]re", "[Oo]rario", "[Aa]lle\\s");
    /**
     * The leading words sit in a lookbehind, so they stay in the text. LOOKBEHIND is a lookahead
     * that requires a character other than a dot, colon or digit after the match.
     */
    public static final String PATTERN =
        "(?<=" + StringUtils.join(" |", LOOKBEFORE_LIST) + ")" + "%s%s" + LOOKBEHIND;
    public static final String INNER_PATTERN = Utils.namedGroupRegex(HOURS_GROUP, "\\d{1,2}")
        + "(?:\\.|:)" + Utils.namedGroupRegex(MINUTES_GROUP, "\\d{1,2}");

    public HmTimeFormatPatternApplier(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(String.format(Locale.ITALIAN, PATTERN, INNER_PATTERN,
            verbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(input);
        Integer hours = Utils.matcherGetOptionalOrDefault(matcher, HOURS_GROUP, Utils.PARSE_INT, null);
        Integer minutes = Utils.matcherGetOptionalOrDefault(matcher, MINUTES_GROUP, Utils.PARSE_INT, null);
        // Example: in '... alle 9:30 ' the hours group is group 1, so processHms looks at the text
        // before '9'. Its last word 'alle' ends with 'le', so the article is dropped and
        // verbalizeTime(9, 30, null) is returned.
        return processHms(matcher, hours, minutes, null, input);
    }

    @Override
    public String replace(java.util.regex.Matcher matcher, String input) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(input);
        Integer hours = Utils.matcherGetOptionalOrDefault(matcher, HOURS_GROUP, Utils.PARSE_INT, null);
        Integer minutes = Utils.matcherGetOptionalOrDefault(matcher, MINUTES_GROUP, Utils.PARSE_INT, null);
        return processHms(matcher, hours, minutes, null, input);
    }
}
