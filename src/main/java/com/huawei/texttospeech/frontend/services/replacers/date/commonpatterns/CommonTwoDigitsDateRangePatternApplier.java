package com.huawei.texttospeech.frontend.services.replacers.date.commonpatterns;

import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Applier for replace two digits date range in standard format
 *
 * 2010 - 18 --> twenty ten - twenty eighteen
 */
public class CommonTwoDigitsDateRangePatternApplier extends AbstractDatePatternApplier {

    public static final int THOUSAND = 1000;
    public static final int TWO_THOUSAND = 2000;

    /**
     * Constructor
     *
     * @param verbalizer - language-specific Verbalizer
     */
    public CommonTwoDigitsDateRangePatternApplier(Verbalizer verbalizer, int matcherGroupNumber, Calendar calendar) {
        super(verbalizer, matcherGroupNumber, calendar);
        String numberPattern = "\\d{4}";
        String twoDigits = "\\d{2}";
        String pattern = String.format(Locale.ENGLISH,
                "%s(" + numberPattern + ")\\s?(\\-{1,2}|\u2013)\\s?(" + twoDigits + ")%s",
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
        String result = null;
        int firstGroup = Integer.parseInt(m.group(1));
        int thirdGroup = Integer.parseInt(m.group(3));
        // The last two digits of the start year, e.g. 10 for 2010.
        int thirdGroupUpdated = firstGroup % 100;
        if (thirdGroupUpdated < thirdGroup) {
            // The end year keeps the start year's century and takes the two given digits. For
            // 2010-18 the end is 2010 - 10 + 18 = 2018.
            result = replaceRange( firstGroup, firstGroup - thirdGroupUpdated + thirdGroup);
        } else {
            if (firstGroup < TWO_THOUSAND) {
                // A start year before 2000 with a two-digit end is completed into the 2000s. For
                // 1990-18 the end is 2000 + 18 = 2018.
                result = replaceRange( firstGroup, TWO_THOUSAND + thirdGroup);
            }
        }
        // An empty string from replaceRange keeps the matched text unchanged.
        result = "".equals(result) ? m.group(0) : result;
        return result;
    }
}
