package com.huawei.texttospeech.frontend.services.replacers.date.commonpatterns;

import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Applier for replace four digits date range in standard format
 *
 * 1990 - 2018 --> nineteen ninety - twenty eighteen
 */
public class CommonFourDigitsDateRangePatternApplier extends AbstractDatePatternApplier {

    /**
     * Constructor
     *
     * @param verbalizer - language-specific Verbalizer
     */
    public CommonFourDigitsDateRangePatternApplier(Verbalizer verbalizer, int matcherGroupNumber, Calendar calendar) {
        super(verbalizer, matcherGroupNumber, calendar);
        String numberPattern = "\\d{3,4}";

        // Three- or four-digit numbers joined by one or two hyphens or an en dash, with at most
        // one whitespace on each side. Examples: "1990 - 2018" or "1990–2018".
        String pattern = String.format(Locale.ENGLISH,
                "%s(" + numberPattern + ")\\s?(\\-{1,2}|\u2013)\\s?(" + numberPattern + ")%s",
                verbalizer.standardPatternStart(),
                verbalizer.standardPatternEnd()
        );
        init(pattern);
    }

    /**
     * Replaces matched entities in the text.
     *
     * @param m - Matcher of the given text
     * @param text - input text
     * @return replaced string
     */
    @Override
    public String replace(Matcher m, String text) {
        String result = replaceRange(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)));
        // An empty string from replaceRange means the range is left as written.
        return result.equals("") ? m.group(0) : result;
    }
}
