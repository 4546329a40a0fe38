/*
 * Verbalizes minute-and-second durations such as "5min 20s" or "5 m 20 s Minuten", with no hour
 * part. The constructor wraps the pattern in the verbalizer's standard start and end. Unlike the
 * hour applier, it passes no replace group to the parent. getNextWordGroup reports group 7, the
 * optional trailing unit word.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.german;

import com.huawei.hms.mlkit.tts.b.j;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.time.german.GermanTimeEntity;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class GermanTimeDurationMinutesPatternApplier
        extends AbstractGermanTimeDurationPatternApplier {


    /**
     * Both parts are required: minutes with m or min, then seconds followed by s, so "5min" alone
     * does not match.
     */
    public static final String TIME_DURATION =
        "(\\s*(\\d{1,2})(\\s*m(in)?))\\s*((\\d{1,2})\\s*s)\\s*((Minuten?|Sekunden?)?)";


    public static final int MIN_GROUP = 2;
    public static final int SECOND_GROUP = 6;

    public static final int WORD_GROUP = 7;

    public GermanTimeDurationMinutesPatternApplier(GermanVerbalizer verbalizer) {
        super(
                String.format(
                          Locale.ROOT
                        , "%s%s%s"
                        , verbalizer.standardPatternStart()
                        , TIME_DURATION
                        , verbalizer.standardPatternEnd()
                )
          , verbalizer
        );
    }

    @Override
    public int getNextWordGroup() {
        return WORD_GROUP;
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber meta) {
        Integer min = j.b(matcher.group(MIN_GROUP));
        Integer sec = j.b(matcher.group(SECOND_GROUP));

        // The hour is passed as null, so "5min 20s" yields null, 5 and 20.
        return new GermanTimeEntity(
                verbalizer
                , true
                , true
                , null
                , Objects.requireNonNull(min)
                , Objects.requireNonNull(sec)
        ).verbalize(meta) + " ";
    }
}
