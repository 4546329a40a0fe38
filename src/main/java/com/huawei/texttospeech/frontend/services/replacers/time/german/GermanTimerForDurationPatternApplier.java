/*
 * Verbalizes h:m or h:m:s times that follow a timer or remaining-time word in the same clause,
 * treating them as durations. The regex carries its own context and adds no standard start or end.
 * Group 3 is passed to the parent as the time span. replace rebuilds the text from the context,
 * the spoken duration and the unit word.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.german;

import com.huawei.hms.mlkit.tts.b.j;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.time.german.GermanTimeEntity;

import java.util.Objects;
import java.util.regex.Matcher;

public class GermanTimerForDurationPatternApplier
        extends AbstractGermanTimeDurationPatternApplier {


    /**
     * Between the trigger word and the digits, any characters except , . ; ! ? and digits may
     * appear, so punctuation ends the link.
     */
    public static final String TIME_REGEX =
        "((Timer|[Vv]erbl(?:ei|ie)b(?:e?s?t|en?))[^,.;!?0-9]+)((\\d{1,2}):(\\d{1,2})(:(\\d{1,2}))?)" +
            "\\s*((Stunden?|Minuten?|Sekunden?)?)";

    public static final int CONTEXT_GROUP = 1;
    public static final int TIME_GROUP = 3;
    public static final int HOUR_GROUP = 4;
    public static final int MIN_GROUP = 5;
    public static final int SECOND_GROUP = 7;
    public static final int WORD_GROUP = 8;

    public GermanTimerForDurationPatternApplier(GermanVerbalizer verbalizer, LinguisticContextFetcher fetcher) {
        super(
                  TIME_REGEX
                , verbalizer
                , TIME_GROUP
        );
    }

    @Override
    public int getNextWordGroup() {
        return WORD_GROUP;
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber meta) {
        Integer hour = j.b(matcher.group(HOUR_GROUP));
        Integer min = j.b(matcher.group(MIN_GROUP));
        // Missing seconds default to 0, so "Timer auf 1:30" gives hour 1, minute 30 and second 0.
        Integer sec = matcher.group(SECOND_GROUP) == null ? Integer.valueOf(0) : j.b(matcher.group(SECOND_GROUP));

        GermanTimeEntity timeEntity = new GermanTimeEntity(
                  verbalizer
                , true
                , true
                , Objects.requireNonNull(hour)
                , Objects.requireNonNull(min)
                , Objects.requireNonNull(sec));
        // Group 8 always takes part, though it may be empty, so the result ends with a space when
        // no unit word follows.
        return
                matcher.group(CONTEXT_GROUP) +
                        " " + timeEntity.verbalize(meta) +
                        " " + matcher.group(WORD_GROUP);
    }
}
