/*
 * Recognises year-first dates such as 2021-03-15 and rewrites them in words through the inherited
 * processDmy. The constructor builds the regex from the verbalizer's start and end fragments and
 * registers it with init.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.italian.pattern;

import com.huawei.hms.mlkit.tts.synthesis.SynthesisUtils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Formatter used to find dates on pattern: YMD
 */
public class YmdDateFormatPatternApplier extends AbstractItalianDatePatternApplier {
    /**
     * Groups 2 and 4 hold the separators, so year, month and day sit in groups 1, 3 and 5.
     */
    public static final int YEAR_GROUP = 1;
    public static final int MONTH_GROUP = 3;
    public static final int DAY_GROUP = 5;

    public YmdDateFormatPatternApplier(ItalianVerbalizer verbalizer, int twoDigits, Calendar currentDate) {
        super(verbalizer, twoDigits, currentDate);
        String pattern = StringUtils.join("",
                verbalizer.standardPatternStart(),
                String.format(Locale.ROOT, "(\\d{%s,%s})", 3, 4),
                "([\\.\\-/])",
                String.format(Locale.ROOT, "(\\d{%s,%s})", 1, 2),
                "([\\.\\-/])",
                String.format(Locale.ROOT, "(\\d{%s,%s})", 1, 2),
                verbalizer.standardPatternEnd()
        );
        init(pattern);
    }

    @Override
    public String replace(final Matcher matcher, final String template) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(template);

        // All three number groups are mandatory in the pattern, so parsing never meets an absent
        // group: "2021-03-15" gives day 15, month 3 and year 2021. true is passed because this
        // pattern captures no article.
        return processDmy(matcher, Integer.parseInt(matcher.group(DAY_GROUP)),
                SynthesisUtils.parseGroupInt(matcher, MONTH_GROUP), SynthesisUtils.parseGroupInt(matcher, YEAR_GROUP),
                template, true);
    }
}
