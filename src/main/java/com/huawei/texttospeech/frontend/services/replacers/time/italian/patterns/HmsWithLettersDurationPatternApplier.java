/*
 * Finds an hours-letters duration such as "1h 30min 15s" that follows the word "durata" within up
 * to four intervening words, and replaces only that duration text with the words the verbalizer
 * produces. The constructor builds the full regex from the verbalizer's start and end patterns,
 * getDurationRegex and PATTERN, and replace reads the numbered groups of that regex.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.italian.patterns;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Objects;
import java.util.regex.Matcher;

public class HmsWithLettersDurationPatternApplier extends AbstractItalianTimePatternApplier {
    public static final String PATTERN = "((\\d{1,2})h\\s?(?:(\\d{1,2})(?:m|min))?\\s?(?:(\\d{1,2})(?:s))?)";

    /**
     * Group numbers count the two groups getDurationRegex adds before PATTERN: group 3 is
     * PATTERN's outer group, and 4 to 6 hold its hour, minute and second digits.
     */
    public static final int WHOLE_ENTITY_GROUP = 3;
    public static final int HOUR_GROUP = 4;
    public static final int MINUTE_GROUP = 5;
    public static final int SECOND_GROUP = 6;

    public static final int MIN_DISTANCE = 0;
    public static final int MAX_DISTANCE = 4;

    public HmsWithLettersDurationPatternApplier(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(StringUtils.join("",
                verbalizer.standardPatternStart(),
                getDurationRegex(verbalizer),
                PATTERN,
                verbalizer.standardPatternEnd()));
    }

    public static String getDurationRegex(ItalianVerbalizer verbalizer) {
        return StringUtils.join("",
                StringUtils.join("", "(", "durata", ")"),
                "\\s([", verbalizer.allCharactersReg(), "]+\\s){", String.valueOf(MIN_DISTANCE), ",", String.valueOf(MAX_DISTANCE), "}"
        );
    }

    @Override
    public String replace(Matcher matcher, String sentence) {
        Objects.requireNonNull(matcher, "Duration intent matcher could not be null");
        Objects.requireNonNull(sentence, "Duration intent source sentence could not be null");
        String entity = Utils.matcherGetOrDefault(matcher, WHOLE_ENTITY_GROUP, Utils.ORIGIN_STR, "");

        if (entity.isEmpty()) return matcher.group();

        Integer hours = Utils.matcherGetOrDefault(matcher, HOUR_GROUP, Utils.PARSE_INT, null);
        Integer minutes = Utils.matcherGetOrDefault(matcher, MINUTE_GROUP, Utils.PARSE_INT, null);
        Integer seconds = Utils.matcherGetOrDefault(matcher, SECOND_GROUP, Utils.PARSE_INT, null);

        String durationStr = verbalizer.verbalizeArbitraryTimex(hours, minutes, seconds);

        // Only the duration text inside the match is swapped, so "durata" and the words between
        // stay; for "durata di 2h 5min" the verbalizer gets hours 2, minutes 5 and seconds null.
        return matcher.group().replace(entity, durationStr);
    }
}
