/*
 * Verbalizes a clock time like 7:30 or 7:30:15 that follows an "allarme suoner..." phrase within
 * up to five words, and makes sure the time is preceded by "alle". replace parses the hour, minute
 * and second groups, gets the spoken time from the inherited processHms, and substitutes it for
 * the time text inside the match.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.italian.patterns;

import com.huawei.texttospeech.frontend.services.utils.StringFunction;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Objects;
import java.util.regex.Matcher;

public class SetAlarmIntentPatternApplier extends AbstractItalianTimePatternApplier {
    public static final String PATTERN = "((\\d{1,2}):(\\d{2})(?::\\s?(\\d{2})?)?)";

    public static final String PREPOSITION = "alle";

    /**
     * With these numbers, group 1 is the repeated word group of getIntentRegex, which holds only
     * its last repetition, the word right before the time; groups 2 to 5 belong to PATTERN.
     */
    public static final int PREPOSITION_GROUP = 1;
    public static final int TIME_GROUP = 2;
    public static final int HOURS_GROUP = 3;
    public static final int MINUTES_GROUP = 4;
    public static final int SECONDS_GROUP = 5;

    public static final String INTENT_PHRASE_BEG = StringUtils.join("", "(", "?:",
            StringUtils.join("|", "allarme suoner[\u00e0|a]"), ")");

    public static final int MIN_DISTANCE = 0;
    public static final int MAX_DISTANCE = 5;

    public SetAlarmIntentPatternApplier(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(StringUtils.join("",
                verbalizer.standardPatternStart(),
                getIntentRegex(verbalizer),
                PATTERN,
                verbalizer.standardPatternEnd()));
    }

    public static String getIntentRegex(ItalianVerbalizer verbalizer) {
        return StringUtils.join("",
                INTENT_PHRASE_BEG,
                "\\s([", verbalizer.allCharactersReg(), "]+\\s){", String.valueOf(MIN_DISTANCE), ",", String.valueOf(MAX_DISTANCE), "}"
        );
    }

    @Override
    public String replace(Matcher matcher, String sentence) {
        Objects.requireNonNull(matcher, "Set alarm intent matcher could not be bull");
        Objects.requireNonNull(sentence, "Set alarm intent source sentence must not be null");

        boolean hasPreposition = Utils.matcherGetOrDefault(matcher, PREPOSITION_GROUP, new StringFunction<Boolean>() {
            @Override
            public Boolean exec(String str) {
                return str.trim().equalsIgnoreCase(PREPOSITION);
            }
        }, Boolean.FALSE);

        // A group that did not take part gives null, e.g. "7:30:" yields null seconds since the
        // digits after the second colon are optional.
        Integer hours = matcher.group(HOURS_GROUP) != null
                ? Integer.valueOf(Integer.parseInt(matcher.group(HOURS_GROUP))) : null;
        Integer minutes = matcher.group(MINUTES_GROUP) != null
                ? Integer.valueOf(Integer.parseInt(matcher.group(MINUTES_GROUP))) : null;
        Integer seconds = matcher.group(SECONDS_GROUP) != null
                ? Integer.valueOf(Integer.parseInt(matcher.group(SECONDS_GROUP))) : null;

        String timeStr = processHms(matcher, hours, minutes, seconds, sentence, HOURS_GROUP).substring(HOURS_GROUP);

        String timeToReplace = Utils.matcherGetOrDefault(matcher, TIME_GROUP, Utils.ORIGIN_STR, "");

        // If the word before the time is already "alle" only the time is swapped; otherwise "alle
        // " is inserted before the spoken time, so "allarme suonerà 7:30" gets "alle" added.
        if (hasPreposition) {
            return matcher.group().replace(timeToReplace, timeStr);
        }

        return matcher.group().replace(timeToReplace, StringUtils.join(" ", PREPOSITION, timeStr));
    }
}
