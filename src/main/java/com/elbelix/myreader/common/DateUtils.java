/*
 * Splits the current local date into a DateParts of year, month and day, and parses number text,
 * falling back to -1 when parsing fails.
 */
package com.elbelix.myreader.common;

import java.text.SimpleDateFormat;

import com.elbelix.myreader.ui.bookshelf.DateParts;

public class DateUtils {

    public static DateParts today() {
        DateParts result = new DateParts();
        String date = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
        if (date == null) {
            return result;
        }
        String[] dateParts = date.split("-");
        if (dateParts.length < 3) {
            return result;
        }
        // Parsing drops leading zeros, so a month of "07" is stored as 7.
        result.year = parseIntOrDefault(dateParts[0]);
        result.month = parseIntOrDefault(dateParts[1]);
        result.day = parseIntOrDefault(dateParts[2]);

        return result;
    }

    public static int parseIntOrDefault(String value) {
        // -1 comes back for null, empty or non-numeric text and for values outside the int range,
        // because parseInt throws NumberFormatException for each of these.
        int result = -1;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            // do nothing
        }
        return result;
    }

    public static long parseLongOrDefault(String value) {
        long result = -1;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            // do nothing
        }
        return result;
    }
}
