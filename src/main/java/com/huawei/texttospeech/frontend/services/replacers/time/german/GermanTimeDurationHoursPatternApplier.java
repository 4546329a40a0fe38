/*
 * Turns hour-led durations such as "2h 30min 15s" or "3 Std." into spoken German. The constructor
 * joins the lookbehind start, the duration pattern and the verbalizer's standard end into one
 * regex, and passes group 1 to the parent as the span to replace. getNextWordGroup points at group
 * 9, the optional unit word that may follow. replace reads hours, minutes and seconds from their
 * groups and verbalizes them through GermanTimeEntity with the meta it receives.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.german;

import com.huawei.hms.mlkit.tts.b.j;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.time.german.GermanTimeEntity;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class GermanTimeDurationHoursPatternApplier extends AbstractGermanTimeDurationPatternApplier {


    /**
     * Time pattern start.
     */
    public static final String TIME_PATTERN_START =
            "(?<=[^A-Za-z\u00e4\u00c4\u00f6\u00d6\u00df\u00fc\u00dc'\\d._]|^)";

    /**
     * Hours and an h, St or Std unit are required. Minutes with an optional m or min, and seconds
     * followed by s, may follow. An optional Stunde, Minute or Sekunde word then sits outside
     * group 1.
     */
    public static final String TIME_DURATION =
        "((\\d{1,2})\\s*(Std?\\.?|h)(\\s*(\\d{1,2})(\\s*m(?:in)?)?)?\\s*((\\d{1,2})\\s*s)?)\\s*" +
            "((Stunden?|Minuten?|Sekunden?)?)";

    public static final int ENTITY_GROUP = 1;
    public static final int HOUR_GROUP = 2;
    public static final int MIN_GROUP = 5;
    public static final int SECOND_GROUP = 8;
    public static final int WORD_GROUP = 9;


    public GermanTimeDurationHoursPatternApplier(GermanVerbalizer verbalizer) {
        super(
                String.format(
                          Locale.ROOT
                        , "%s%s%s"
                        , TIME_PATTERN_START
                        , TIME_DURATION
                        , verbalizer.standardPatternEnd()
                )
                , verbalizer
                , ENTITY_GROUP
        );
    }

    @Override
    public int getNextWordGroup() {
        return WORD_GROUP;
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber meta) {
        Integer hour = j.b(matcher.group(HOUR_GROUP));
        // An absent minute or second group counts as 0, so "3 Std." yields 3, 0, 0.
        Integer min = matcher.group(MIN_GROUP) == null ? Integer.valueOf(0) : j.b(matcher.group(MIN_GROUP));
        Integer sec = matcher.group(SECOND_GROUP) == null ? Integer.valueOf(0) : j.b(matcher.group(SECOND_GROUP));

        return new GermanTimeEntity(
                verbalizer
                , true
                , true
                , Objects.requireNonNull(hour)
                , Objects.requireNonNull(min)
                , Objects.requireNonNull(sec)
        ).verbalize(meta) + " ";
    }
}
