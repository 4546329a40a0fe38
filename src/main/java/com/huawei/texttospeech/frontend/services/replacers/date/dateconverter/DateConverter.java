package com.huawei.texttospeech.frontend.services.replacers.date.dateconverter;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.util.Calendar;
import java.util.Locale;

/**
 * Helper for checking dates and expanding two-digit years.
 */
public class DateConverter {
    // lowest expected current year
    public final int defaultCurrentYear = 2010;
    /**
     * isDateValid sets fields on this shared instance, so each call overwrites the state left by
     * the previous one.
     */
    public Calendar calendar = Calendar.getInstance();
    public int currentYear;

    /**
     * Constructor for the DateConverter object
     */
    public DateConverter() {
        // Must stay non-lenient so getTime throws for invalid dates instead of rolling them over.
        calendar.setLenient(false);
        currentYear = calendar.get(Calendar.YEAR);

        // Accepts current years 2010 through 3009 and keeps the years since 2000, e.g. 2024 gives
        // 24.
        if (currentYear >= defaultCurrentYear && currentYear < defaultCurrentYear + 1000) {
            // keep only the years since 2000
            currentYear -= 2000;
        } else {
            SmartLog.w("DateConverter", String.format(Locale.ROOT,
                    "Unexpected current year. It is %d.", currentYear));
            // fall back to the default year 2010
            currentYear = 10;
        }
    }

    /**
     * Checks if date is a valid date
     *
     * @param day int
     * @param month  int
     * @param year   int
     * @return       boolean
     */
    public boolean isDateValid(int day, int month, int year) {
        try {
            // Calendar months are zero-based, hence month - 1.
            calendar.set(year, month - 1, day);
            calendar.getTime();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Converts a 2 digit year into a 4 digit year
     *
     * @param year int
     * @return   int
     */
    public int twoDigit2fourDigitYear(int year) {
        // With currentYear 24, 25 gives 1925, 24 gives 2024, and 1999 stays 1999.
        year = year < 100 ? year > currentYear ? year + 1900 : year + 2000 : year;
        return year;
    }
}
