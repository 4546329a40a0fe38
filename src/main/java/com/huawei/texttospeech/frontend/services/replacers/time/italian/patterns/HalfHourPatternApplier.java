/*
 * Reads an hour count whose half is written as ',5' or '.5' before 'h', such as '9,5 h'. It says
 * the whole hours followed by 'e mezzo'.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.italian.patterns;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Italian HalfHour replacer
 * Parse duration in text like: 9,5 h
 *
 */
public class HalfHourPatternApplier extends AbstractItalianTimePatternApplier {

    public static final int HOUR_GROUP = 1;
    public static final String HALF_WORD = " e mezzo";

    /**
     * Creates the Half hour replacer.
     *
     * @param verbalizer verbalizer
     */
    public HalfHourPatternApplier(ItalianVerbalizer verbalizer) {
        super(verbalizer);

        init(StringUtils.join("", verbalizer.standardPatternStart(),
            "(\\d{1,2})\\s?(?:[,.])\\s?5\\s?h", verbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(input);
        Integer hours = Utils.matcherGetOrDefault(matcher, HOUR_GROUP, Utils.PARSE_INT, 0);
        // Only hours are given and isDuration is false, so both branches of processDuration end in
        // verbalizeArbitraryTimex. A preceding 'tra' therefore does not change the result here.
        String processedDuration = processDuration(matcher, hours, input, false);
        return StringUtils.join(" ",
            processedDuration,
            HALF_WORD);
    }

}
