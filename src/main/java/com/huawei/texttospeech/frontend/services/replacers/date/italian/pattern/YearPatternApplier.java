/*
 * Finds a four-digit year preceded by the article "il" or "Il" and a whitespace character, and
 * replaces the year with its spoken form from the verbalizer while keeping the article.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.italian.pattern;

import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Calendar;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Formatter used to find years.
 */
public class YearPatternApplier extends AbstractItalianDatePatternApplier {
    public static final int ARTICLE_GROUP = 1;
    public static final int YEAR_GROUP = 2;

    public YearPatternApplier(ItalianVerbalizer verbalizer, int twoDigits,
                              Calendar currentDate) {
        super(verbalizer, twoDigits, currentDate);

        // The article group is repeated with +, so it must appear at least once and group 1 holds
        // only its last repetition; "il 1990" yields "il " and "1990".
        String pattern = this.verbalizer.standardPatternStart()
                + "([Ii]l\\s)+"
                + "(\\d{4})"
                + this.verbalizer.standardPatternEnd();
        init(pattern);
    }

    @Override
    public String replace(final Matcher matcher, final String template) {
        Objects.requireNonNull(matcher);
        String year = matcher.group(YEAR_GROUP);

        if (matcher.group(ARTICLE_GROUP) != null) {
            return StringUtils.join(" ", matcher.group(ARTICLE_GROUP), verbalizer.verbalizeYear(year));
        } else {
            return verbalizer.verbalizeYear(year);
        }
    }
}
