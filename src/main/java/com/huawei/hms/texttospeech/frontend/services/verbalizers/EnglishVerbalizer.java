/*
 * Turns numbers, clock times, durations, dates, years and ranges into spoken English text, and
 * supplies the English month names, plural rule and regular-expression fragments that the
 * AbstractTextVerbalizer base relies on. Each verbalize method validates its input, builds an
 * EnglishMetaNumber flag object and passes integers to the injected EnglishNumberToWords. It then
 * glues the results together with fixed English words such as "point", "oh", "o'clock", "thousand"
 * and "and". Times, durations and years pass the true flag, while day-of-month numbers pass false.
 * The overridden date and day methods pick the month-first public variants, and the day-first
 * variants are also public.
 */
package com.huawei.hms.texttospeech.frontend.services.verbalizers;

import com.huawei.hms.texttospeech.frontend.services.context.FrontendContext;
import com.huawei.hms.texttospeech.frontend.services.tokens.EnglishMetaNumber;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.number2words.EnglishNumberToWords;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Binds the generic verbalizer to English meta numbers and the English number-to-words converter,
 * which the methods below reach through numberToWords.
 */
public class EnglishVerbalizer extends
    AbstractTextVerbalizer<EnglishMetaNumber, EnglishNumberToWords> {
    /**
     * Calendar order; langMonthNames returns this same array instance.
     */
    public static final String[] MONTH_NAMES = {"January", "February", "March", "April", "May",
        "June", "July", "August", "September", "October", "November", "December"};
    /**
     * Used by verbalizeMinutes when minutes is null or negative.
     */
    public static final String ILLEGAL_NUMBER_OF_HOURS_FORMAT =
        "Illegal number of hours, it is %s.";

    public Map<String, String[]> curencies = new HashMap<>();

    public EnglishVerbalizer(FrontendContext context, EnglishNumberToWords numberToWords) {
        super(context, numberToWords);
    }

    /**
     * Hours is required and may be 0 to 24 inclusive, so 24 passes. Minutes and seconds are
     * optional but, when given, must be 0 to 59. The first failing check throws
     * IllegalArgumentException naming the bad value.
     */
    private void validateTime(Integer hours, Integer minutes, Integer seconds) {
        if (hours == null) {
            throw new IllegalArgumentException("hours argument must be not null.");
        }
        if (hours > 24 || hours < 0) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "Illegal number of hours, it is %s.", hours));
        }
        if (minutes != null) {
            if (minutes >= 60 || minutes < 0) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Illegal number of minutes, it is %s.", minutes));
            }
        }
        if (seconds != null) {
            if (seconds >= 60 || seconds < 0) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Illegal number of seconds, it is %s.", seconds));
            }
        }
    }

    /**
     * Applies the hour and minute checks with no seconds and also requires a non-null marker; the
     * marker's spelling is checked later, in verbalizeTimeAmPm.
     */
    private void validateTimeAmPm(Integer hours, Integer minutes, String ampm) {
        validateTime(hours, minutes, null);
        if (ampm == null) {
            throw new IllegalArgumentException("ampm argument must be not null.");
        }
    }

    @Override
    public String[] langMonthNames() {
        return MONTH_NAMES;
    }

    /**
     * Ignores the integer part and always builds a meta number with the true flag.
     */
    @Override
    public EnglishMetaNumber numberMetaOf(String integerPart) {
        return new EnglishMetaNumber(true);
    }

    /**
     * Reads the whole part, the word "point", then the fraction digit by digit through
     * verbalizeIntegerAsSequence. ("3", "14") gives the words for 3, " point ", then the sequence
     * for "14", while ("", "5") starts directly with "point". A whole part that is not all digits
     * makes Long.parseLong throw NumberFormatException.
     */
    @Override
    public String verbalizeFloat(String wholeNum, String factorialNum, EnglishMetaNumber metaNumber) {
        StringBuilder builder = new StringBuilder();
        if (wholeNum != null && !"".equals(wholeNum)) {
            builder.append(
                numberToWords
                    .verbalizeInteger(Long.parseLong(wholeNum), metaNumber));
            builder.append(" ");
        }
        builder.append("point");
        if (factorialNum != null && !"".equals(factorialNum)) {
            builder.append(" ");
            builder.append(verbalizeIntegerAsSequence(factorialNum, 1,
                metaNumber));
        }
        return builder.toString();
    }

    /**
     * Clock-style reading without seconds. Null or zero minutes give "<hours> o'clock". Minutes 1
     * to 9 get a leading "oh", so (7, 5) gives the words for 7, " oh ", then the words for 5.
     * Larger minutes follow the hour after a single space.
     */
    public String verbalizeTime(Integer hours, Integer minutes) {
        validateTime(hours, minutes, null);
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(
            numberToWords
                .verbalizeInteger(hours, metaNumber));
        if (minutes == null || minutes == 0) {
            stringBuilder.append(" o'clock");
        } else {
            if (minutes > 0 && minutes < 10) {
                stringBuilder.append(" oh ");
                stringBuilder.append(
                    numberToWords
                        .verbalizeInteger(minutes, metaNumber));
            } else {
                stringBuilder.append(" ");
                stringBuilder.append(
                    numberToWords
                        .verbalizeInteger(minutes, metaNumber));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Duration-style reading that names each unit, e.g. (2, 1, 30) gives "<2> hours <1> minute
     * <30> seconds". A null minutes stops after the hours, so seconds are dropped whenever minutes
     * is null. Zero hours reads as "hours" because plural keeps the singular only for exactly 1.
     */
    @Override
    public String verbalizeTime(Integer hours, Integer minutes, Integer seconds) {
        validateTime(hours, minutes, seconds);
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(
            numberToWords
                .verbalizeInteger(hours, metaNumber));
        stringBuilder.append(plural(" hour", hours));
        if (minutes == null) {
            return stringBuilder.toString();
        }
        stringBuilder.append(" ").append(
                numberToWords
                    .verbalizeInteger(minutes, metaNumber))
            .append(plural(" minute", minutes));
        if (seconds == null) {
            return stringBuilder.toString();
        }
        stringBuilder.append(" ").append(
                numberToWords
                    .verbalizeInteger(seconds, metaNumber))
            .append(plural(" second", seconds));
        return stringBuilder.toString();
    }

    public String verbalizeTimeAmPm(Integer hours, Integer minutes, String ampm) {
        validateTimeAmPm(hours, minutes, ampm);
        // Hours above 12 are folded into the 12-hour range and forced to PM whatever marker was
        // passed, so 15 with "am" becomes 3 PM; 0 and 12 stay as given.
        if (hours > 12) {
            hours = hours - 12;
            ampm = "PM";
        }
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(
            numberToWords
                .verbalizeInteger(hours, metaNumber));
        // A whole hour gets no minute words and no "o'clock"; minutes 1 to 9 get the same "oh" as
        // in verbalizeTime.
        if (minutes != null && minutes != 0) {
            if (minutes > 0 && minutes < 10) {
                stringBuilder.append(" oh ");
                stringBuilder.append(
                    numberToWords
                        .verbalizeInteger(minutes, metaNumber));
            } else {
                stringBuilder.append(" ");
                stringBuilder.append(
                    numberToWords
                        .verbalizeInteger(minutes, metaNumber));
            }
        }
        // Dots are stripped and case is folded before comparing, so "a.m.", "am" and "AM" all
        // become "AM". Any other marker throws after the hour and minute words are already built,
        // and those words are then discarded.
        String upperAmpm = ampm.replaceAll("\\.", "").toUpperCase(Locale.ROOT);
        if (!"AM".equals(upperAmpm) && !"PM".equals(upperAmpm)) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "ampm argument must be like \"AM\" or \"p.m.\" but it is %s.", ampm));
        }
        stringBuilder.append(" ")
            .append(spellUppercaseWordCharacterwise(upperAmpm));
        return stringBuilder.toString();
    }

    @Override
    public String verbalizeYear(int year) {
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);
        // Only 1000 to 2999 are read as words; years below 1000, including 100 to 999, and years
        // of 3000 and above come back as plain digits.
        if (year < 100 || year > 3000) {
            return Integer.toString(year);
        }
        if (year < 1000) {
            return String.valueOf(year);
        }
        if (year >= 3000) {
            return Integer.toString(year);
        }
        // Years whose last three digits are below 10 are read as "<thousands> thousand", adding "
        // and <units>" when the unit digit is non-zero. For 2005, left is 2 and right is 5, giving
        // "<2> thousand and <5>"; 2000 gives only "<2> thousand".
        if (year % 1000 < 10) {
            int left = year / 1000;
            int right = year % 10;
            StringBuilder builder = new StringBuilder(
                numberToWords()
                    .verbalizeInteger(left, metaNumber));
            builder.append(" thousand");
            if (right > 0) {
                builder.append(" and ");
                builder.append(
                    numberToWords()
                        .verbalizeInteger(right, metaNumber));
            }
            return builder.toString();
        }
        // Other years split into two-digit halves. An even hundred such as 1900 goes to the
        // converter whole, 1905 gives "<19> oh <5>", and 1999 gives "<19> <99>".
        int right = year % 100;
        if (right == 0) {
            return numberToWords()
                .verbalizeInteger(year, metaNumber);
        }
        int left = year / 100;
        if (right < 10) {
            return numberToWords()
                .verbalizeInteger(left, metaNumber) + " oh " + numberToWords()
                .verbalizeInteger(right, metaNumber);
        }
        return numberToWords()
            .verbalizeInteger(left, metaNumber) + " " + numberToWords()
            .verbalizeInteger(right, metaNumber);
    }

    /**
     * The overridden date reading uses the month-first order.
     */
    @Override
    public String verbalizeDate(int day, int month, int year) {
        return verbalizeDateMonthFirst(day, month, year);
    }

    /**
     * Produces "<month> the <day>, <year>": the month name from verbalizeMonthByIdx, the day words
     * built with the false meta flag, and the verbalizeYear reading.
     */
    public String verbalizeDateMonthFirst(int day, int month, int year) {
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(false);
        return String.format(Locale.ROOT, "%s the %s, %s", verbalizeMonthByIdx(month),
            numberToWords().verbalizeInteger(day, metaNumber), verbalizeYear(year));
    }

    /**
     * Day-first form "the <day> of <month>, <year>", using the same day flag and year reading as
     * the month-first form.
     */
    public String verbalizeDateDayFirst(int day, int month, int year) {
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(false);
        return String
            .format(Locale.ROOT, "the %s of %s, %s",
                numberToWords
                    .verbalizeInteger(day, metaNumber),
                verbalizeMonthByIdx(month), verbalizeYear(year));
    }

    @Override
    public String verbalizeDay(int day, int month) {
        return verbalizeDayMonthFirst(day, month);
    }

    /**
     * The same two orders as the date methods, but without the year.
     */
    public String verbalizeDayDayFirst(int day, int month) {
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(false);
        return String.format(Locale.ROOT, "the %s of %s",
            numberToWords
                .verbalizeInteger(day, metaNumber), verbalizeMonthByIdx(month));
    }

    public String verbalizeDayMonthFirst(int day, int month) {
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(false);
        return String.format(Locale.ROOT, "%s the %s", verbalizeMonthByIdx(month),
            numberToWords
                .verbalizeInteger(day, metaNumber));
    }

    /**
     * Stopwatch-style duration. Minutes must be non-null and non-negative with no upper bound,
     * seconds 0 to 59 and milliseconds 0 to 999. A null seconds stops after the minutes, and a
     * null milliseconds stops after the seconds. Milliseconds join with " and ", so (1, 5, 250)
     * gives "<1> minute <5> seconds and <250> milliseconds".
     */
    public String verbalizeMinutes(Integer minutes, Integer seconds, Integer mills) {
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);
        StringBuilder stringBuilder = new StringBuilder();
        if (minutes == null || minutes < 0) {
            throw new IllegalArgumentException(
                String.format(Locale.ENGLISH, ILLEGAL_NUMBER_OF_HOURS_FORMAT, minutes));
        }
        stringBuilder.append(
            numberToWords
                .verbalizeInteger(minutes, metaNumber));
        stringBuilder.append(plural(" minute", minutes));
        if (seconds == null) {
            return stringBuilder.toString();
        }
        if (seconds < 0 || seconds >= 60) {
            throw new IllegalArgumentException(String
                .format(Locale.ENGLISH, "Illegal number of seconds, it is %s.",
                    seconds));
        }
        stringBuilder.append(" ").append(
                numberToWords
                    .verbalizeInteger(seconds, metaNumber))
            .append(plural(" second", seconds));
        if (mills == null) {
            return stringBuilder.toString();
        }
        if (mills < 0 || mills >= 1000) {
            throw new IllegalArgumentException(
                String.format(Locale.ENGLISH,
                    "Illegal number of milliseconds, it is %s.", mills));
        }
        return stringBuilder.append(" and ")
            .append(
                numberToWords
                    .verbalizeInteger(mills, metaNumber))
            .append(plural(" millisecond", mills)).toString();
    }

    /**
     * Start and end are inserted verbatim, with no number conversion here.
     */
    @Override
    public String verbalizeRange(String numStart, String numEnd) {
        return String.format(Locale.ROOT, "from %s to %s", numStart, numEnd);
    }

    /**
     * One capturing group matching the English ordinal endings th, st, nd and rd.
     */
    @Override
    public String ordinalSufixReg() {
        return "(th|st|nd|rd)";
    }

    @Override
    public String perWord() {
        return "per";
    }

    /**
     * Returns the singular only for exactly 1; 0 and any count above 1 get a plain "s". Once 1 is
     * excluded, the second test is true only for negative counts, which throw.
     */
    @Override
    public String plural(String word, int number) {
        if (number == 1) {
            return word;
        }
        if (number <= 1 && number != 0) {
            throw new IllegalArgumentException("Plural of a negative number.");
        }
        return word + "s";
    }

    /**
     * Expands to (?<=[^A-Za-z\d_\./]), a lookbehind matching a position preceded by a character
     * that is not an English letter, digit, underscore, dot or slash.
     */
    @Override
    public String standardPatternStartCapital() {
        return String.format(Locale.ENGLISH, "(?<=[^%s\\d_\\./])", allCharactersReg());
    }

    @Override
    public String digitSeparatorReg() {
        return "\\,";
    }

    @Override
    public String floatingPointSymbolReg() {
        return "\\.";
    }

    /**
     * Padded with spaces on both sides, unlike the bare "point" that verbalizeFloat inserts.
     */
    @Override
    public String floatingPointWord() {
        return " point ";
    }

    @Override
    public String allCharactersReg() {
        return "A-Za-z";
    }

    @Override
    public String allUpperCaseCharactersReg() {
        return "[A-Z]";
    }
}
