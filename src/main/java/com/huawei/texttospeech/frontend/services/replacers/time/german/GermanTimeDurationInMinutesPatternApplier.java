/*
 * Verbalizes durations written as minutes and seconds with apostrophes after "in", such as "in
 * 3'45''". The constructor passes group 1 and the default quantifying meta to the parent. replace
 * builds a GermanTimeEntity that has no hour part.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.german;

import com.huawei.hms.mlkit.tts.b.j;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithFixedMeta;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.time.german.GermanTimeEntity;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class GermanTimeDurationInMinutesPatternApplier
        extends AbstractPatternApplierWithFixedMeta<GermanMetaNumber> {


    /**
     * The lookbehind needs "in " or "In " right before the match. Minutes are exactly one digit
     * and seconds exactly two, so "in 12'05''" does not match at all.
     */
    public static final String TIME_DURATION =
        "(?<=[Ii]n\\s)((\\d)'(\\d\\d)'')";


    public static final int MIN_GROUP = 2;
    public static final int SECOND_GROUP = 3;

    public final GermanVerbalizer verbalizer;

    public GermanTimeDurationInMinutesPatternApplier(GermanVerbalizer verbalizer) {
        super(
                  String.format(
                          Locale.ROOT
                        , "%s%s"
                        , TIME_DURATION
                        , verbalizer.standardPatternEnd()
                )
          , 1
          , GermanVerbalizer.DEFAULT_QUANTIFYING_NUMBER_META
        );
        this.verbalizer = verbalizer;
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber meta) {
        Integer min = j.b(matcher.group(MIN_GROUP));
        Integer sec = j.b(matcher.group(SECOND_GROUP));

        // Both groups are mandatory in the regex. For "3'45''" this passes null, 3 and 45.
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
