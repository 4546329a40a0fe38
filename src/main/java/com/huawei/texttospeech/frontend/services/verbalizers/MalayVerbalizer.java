/*
 * Turns integers, decimals, dates, years, clock times and Roman numerals into spoken Malay text by
 * filling in the hooks of the abstract verbalizer. Every number is spoken through the inherited
 * converter using one shared meta number made in the constructor; only Roman numerals build their
 * own meta number. Clock phrases take a period-of-day word from getTimeRange, and on-the-hour or
 * half-past times take their hour wording from getSpecialClock. Date methods index the month-name
 * table with month minus one, so months must be 1 to 12.
 */
package com.huawei.texttospeech.frontend.services.verbalizers;

import com.huawei.hms.mlkit.tts.synthesis.TextBuilders;
import com.huawei.texttospeech.frontend.services.context.FrontendContext;
import com.huawei.texttospeech.frontend.services.tokens.MalayMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.number2words.MalayNumberToWords;

import java.util.Locale;

/**
 * Text verbalizer for Malay
 */
public class MalayVerbalizer extends AbstractTextVerbalizer<MalayMetaNumber, MalayNumberToWords> {
    /**
     * The comma is the decimal mark and the dot (escaped, since these are regexes) groups
     * thousands, so "1.250,5" splits into a grouped integer and a fraction.
     */
    public static final String FLOATING_POINT_SYMBOL_REG = ",";
    public static final String DIGIT_SEPARATION_REG = "\\.";
    public static final String FLOATING_POINT_SECONDARY_WORD = "titik";
    public static final String[] MONTH_NAMES = new String[]{"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus",
        "September", "Oktober", "November", "Desember"};
    public static final Character MINUS_CHAR = '-';
    public static final String MINUS_WORD = "minus";
    public static final String FLOATING_POINT_WORD = "koma";
    public static final String MIDDLE_WORD = "tengah";
    public static final String ZERO_WORD = "nol";
    /**
     * Parallel to ARABICS index by index, largest value first with the subtractive pairs placed
     * before their single letters, so a greedy left-to-right scan works.
     */
    public static final String[] ROMANS = {"M", "CM", "D", "CD", "C", "XC",
        "L", "XL", "X", "IX", "V", "IV", "I"};
    public static final int[] ARABICS = {1000, 900, 500, 400, 100, 90, 50,
        40, 10, 9, 5, 4, 1};
    /**
     * Passed as the group length to verbalizeIntegerAsSequence when the fractional digits are
     * spoken.
     */
    public static final int DIGITS_GROUP_LENGTH = 1;
    public static final String ONE_PREFIX = "se";
    public static final String DATE_DM_TEMPLATE_FULL = "tanggal %s %s";
    public static final String DATE_Y_TEMPLATE = "tahun %s";
    public static final String DATE_FROM_TO_TEMPLATE = "dari %s hingga %s";
    public static final String UPPERCASE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String LOWERCASE_LETTERS = "abcdefghijklmnopqrstuvwxyz";
    public static final String HOURS_EXCEPTION = "Illegal number of hours, it is ";
    public static final String MINUTES_EXCEPTION = "Illegal number of minutes, it is ";
    public static final String SECONDS_EXCEPTION = "Illegal number of seconds, it is ";
    public static final String HOUR = "jam";
    public static final String MINUTES = "menit";
    public static final String SECONDS = "detik";
    public static final String PER_WORD = "per";
    public static final String NOON = "siang";
    public static final String AFTERNOON = "sore";
    public static final String MORNING = "pagi";
    public static final String NIGHT = "malam";

    /**
     * Reused for every conversion; numberMetaOf hands back this same instance whatever the input
     * text.
     */
    public final MalayMetaNumber defaultMetaNumber;

    /**
     * Constructor
     *
     * @param frontendContext Frontend context
     * @param converter       Converter
     */
    public MalayVerbalizer(FrontendContext frontendContext, MalayNumberToWords converter) {
        super(frontendContext, converter);
        this.defaultMetaNumber = new MalayMetaNumber();
    }

    /**
     * Get time range (morning/afternoon) according to hours
     *
     * @param hours hours
     * @param minutes minutes
     *
     * @return Time range
     */
    private String getTimeRange(int hours, int minutes) {
        // Hours 3 to 8 and exactly 9:00 give morning, 9 to 14 noon, 15 to 17 and exactly 18:00
        // afternoon, and everything else night; for example 9:30 gives siang and 18:30 gives
        // malam.
        if (hours > 2 && hours <= 8 || hours == 9 && minutes == 0) {
            return MORNING;
        } else if (hours > 8 && hours <= 14) {
            return NOON;
        } else if (hours > 14 && hours <= 17 || hours == 18 && minutes == 0) {
            return AFTERNOON;
        } else {
            return NIGHT;
        }
    }

    private String getSpecialClock(int hours, int minutes) {
        int hours12;
        String specialClock;

        // Half past names the next hour on a 12-hour dial: 14:30 gives 14 % 12 + 1 = 3, so
        // "setengah" plus the word for 3; 23:30 and 11:30 both give 12.
        if (minutes == 30) {
            hours12 = (hours % 12) + 1;
            specialClock = TextBuilders.of("setengah ").append(this.numberToWords.convert(hours12, this.defaultMetaNumber)).toString();
        } else {
            // Noon stays 12 and other hours wrap, so 15 becomes 3.
            hours12 = hours != 12 ? hours % 12 : 12;
            specialClock = this.numberToWords.convert(hours12, this.defaultMetaNumber);
        }

        return specialClock;
    }

    @Override
    public String floatingPointSymbolReg() {
        return FLOATING_POINT_SYMBOL_REG;
    }

    @Override
    public String floatingPointWord() {
        return FLOATING_POINT_WORD;
    }

    @Override
    public String[] langMonthNames() {
        return MONTH_NAMES;
    }

    @Override
    public String digitSeparatorReg() {
        return DIGIT_SEPARATION_REG;
    }

    @Override
    public String verbalizeDate(int day, int month, int year) {
        // Joins the day-and-month phrase with the year phrase, so the year carries its own "tahun"
        // prefix.
        return verbalizeDay(day, month) + " " + verbalizeYear(year);
    }

    @Override
    public MalayMetaNumber numberMetaOf(String text) {
        return this.defaultMetaNumber;
    }

    @Override
    public String verbalizeDay(int day, int month) {
        // A month outside 1 to 12 throws ArrayIndexOutOfBoundsException from the table lookup.
        return String.format(Locale.ROOT, DATE_DM_TEMPLATE_FULL, this.numberToWords.convert(day, defaultMetaNumber), MONTH_NAMES[month - 1]);
    }

    public String verbalizeFloatSecondary(String intPart, String fractionalPart,
        MalayMetaNumber metaNumber) {
        // A leading minus is stripped and spoken as a word before the integer; an empty intPart
        // throws from charAt.
        boolean minus = intPart.charAt(0) == MINUS_CHAR;
        if (minus) {
            intPart = intPart.substring(1);
        }

        // Same layout as verbalizeFloat, but the integer and fraction are joined by "titik"
        // instead of "koma".
        return TextBuilders.of(minus ? MINUS_WORD + " " : "").append(verbalizeInteger(intPart, metaNumber)).append(" ")
            .append(FLOATING_POINT_SECONDARY_WORD).append(" ").append(verbalizeIntegerAsSequence(fractionalPart, DIGITS_GROUP_LENGTH, metaNumber)).toString();
    }

    @Override
    public String verbalizeFloat(String intPart, String fractionalPart, MalayMetaNumber metaNumber) {
        boolean minus = intPart.charAt(0) == MINUS_CHAR;
        if (minus) {
            intPart = intPart.substring(1);
        }

        // For "-3" and "14" the result is "minus", the integer words for 3, "koma", then the
        // fraction spoken as a sequence in groups of DIGITS_GROUP_LENGTH.
        return TextBuilders.of(minus ? MINUS_WORD + " " : "").append(verbalizeInteger(intPart, metaNumber)).append(" ").append(FLOATING_POINT_WORD).append(" ")
            .append(verbalizeIntegerAsSequence(fractionalPart, DIGITS_GROUP_LENGTH, metaNumber)).toString();
    }

    public String verbalizeMonthYear(int month, int year) {
        // Unlike verbalizeDay there is no "tanggal" prefix; only the month name and the year
        // phrase.
        return MONTH_NAMES[month - 1] + " " + verbalizeYear(year);
    }

    @Override
    public String verbalizeRange(String startDate, String endDate) {
        return String.format(Locale.ROOT, DATE_FROM_TO_TEMPLATE, startDate, endDate);
    }

    @Override
    public String ordinalSuffixReg() {
        // Malay gets no ordinal-suffix pattern, and plural returns the word unchanged.
        return "";
    }

    @Override
    public String plural(String word, int number) {
        return word;
    }

    @Override
    public String perWord() {
        return PER_WORD;
    }

    public String verbalizeRomanNumeral(String roman, boolean hundreds) {
        // The scan walks the value levels once from largest to smallest and, at each level,
        // consumes as many repeats of that symbol as match at the current position.
        int level = 0;
        int arabicNumber = 0;
        int position = 0;

        while (level < ROMANS.length) {
            String current = ROMANS[level];
            int currentArabic = ARABICS[level];

            // For "XIV": X adds 10, IX and V fail against "IV", then IV adds 4, giving 14.
            // Characters that match no remaining level simply stop being consumed, and an empty
            // string yields 0.
            while (position + current.length() <= roman.length() && roman.substring(position, position + current.length()).equals(current)) {
                position += current.length();
                arabicNumber += currentArabic;
            }

            level++;
        }

        // The hundreds flag goes into a fresh meta number instead of the shared default one.
        return verbalizeInteger(String.valueOf(arabicNumber), new MalayMetaNumber(hundreds));
    }

    @Override
    public String allLowerCaseCharactersReg() {
        return LOWERCASE_LETTERS;
    }

    @Override
    public String allUpperCaseCharactersReg() {
        return UPPERCASE_LETTERS;
    }

    /**
     * Regular expression matching any time range word
     *
     * @return Time range regular expression
     */
    public String getTimeRangeReg() {
        return "(pagi|siang|sore|malam)";
    }

    public String verbalizeClock(Integer hours, Integer minutes, boolean detailed) {
        StringBuilder stringBuilder = new StringBuilder();

        // Missing minutes count as zero; hours are checked against 0 to 23 and minutes against 0
        // to 59.
        int minutesInt = minutes == null ? 0 : minutes;
        if (hours == null || hours < 0 || hours >= 24) {
            throw new IllegalArgumentException(HOURS_EXCEPTION + hours);
        } else if (minutesInt < 0 || minutesInt >= 60) {
            throw new IllegalArgumentException(MINUTES_EXCEPTION + minutes);
        }

        // A period-of-day word is only worked out for exact hours and half past; any other minute
        // leaves it null, which selects the numeric wording below.
        String timeRange = minutesInt > 0 && minutesInt != 30 ? null : this.getTimeRange(hours, minutesInt);

        // 0:00 is special-cased before the "jam" prefix is added.
        if (hours == 0 && minutesInt == 0) {
            return "tengah malam";
        } else {
            stringBuilder.append(HOUR).append(" ");
            if (timeRange != null) {
                // With detailed set, 14:00 gives "jam", the 12-hour word for 2 and "siang".
                stringBuilder.append(this.getSpecialClock(hours, minutesInt));
                if (detailed) {
                    stringBuilder.append(" " + timeRange);
                }

                return stringBuilder.toString();
            } else {
                // On the numeric path the hour is not reduced to 12-hour form, and hour 0 is
                // spoken with the zero word.
                if (hours == 0) {
                    stringBuilder.append(ZERO_WORD);
                } else {
                    stringBuilder.append(this.numberToWords.convert(hours, this.defaultMetaNumber));
                }

                // Minutes from 10 to 20 and whole tens are spoken as one number; others are split
                // into digits, so 47 is spoken as the word for 4 then the word for 7.
                if (minutesInt >= 10 && minutesInt <= 20 || minutesInt % 10 == 0) {
                    stringBuilder.append(" ");
                    stringBuilder.append(this.numberToWords.convert(minutesInt, this.defaultMetaNumber));
                    stringBuilder.append(" ");
                } else {
                    // minutes is non-null here because minutesInt is above zero on this path.
                    int tensDigit = minutes / 10;
                    int sign = minutes % 10;
                    stringBuilder.append(TextBuilders.of(" ").append(this.numberToWords.convert(tensDigit, this.defaultMetaNumber)).toString());
                    stringBuilder.append(" " + this.numberToWords.convert(sign, this.defaultMetaNumber));
                }

                return stringBuilder.toString();
            }
        }
    }

    @Override
    public String verbalizeTime(Integer hours, Integer minutes, Integer seconds) {
        StringBuilder stringBuilder = new StringBuilder();

        // Only negative or missing hours are rejected; there is no upper bound on hours.
        if (hours != null && hours >= 0) {
            stringBuilder.append(this.numberToWords.convert(hours, this.defaultMetaNumber));
            stringBuilder.append(" jam");
            // Minutes are skipped when missing, or when zero with no seconds, so (5, 0, null)
            // gives just the hour and "jam". Seconds are never spoken when minutes is null.
            if (minutes != null && (minutes != 0 || seconds != null)) {
                if (minutes < 0 || minutes >= 60) {
                    throw new IllegalArgumentException(MINUTES_EXCEPTION + minutes);
                } else {
                    stringBuilder.append(" ");
                    stringBuilder.append(this.numberToWords.convert(minutes, this.defaultMetaNumber));
                    stringBuilder.append(" menit");
                    if (seconds == null) {
                        return stringBuilder.toString();
                    } else if (seconds < 0 || seconds >= 60) {
                        throw new IllegalArgumentException(SECONDS_EXCEPTION + seconds);
                    } else {
                        return stringBuilder.append(" ").append(this.numberToWords.convert(seconds, this.defaultMetaNumber)).append(" detik").toString();
                    }
                }
            } else {
                return stringBuilder.toString();
            }
        } else {
            throw new IllegalArgumentException(HOURS_EXCEPTION + hours);
        }
    }

    @Override
    public String verbalizeYear(int year) {
        // Years below 1800 and from 2000 on are read as one whole number; years from 1800 to 1999
        // are read as two two-digit halves.
        if (year < 1800) {
            return String.format(Locale.ROOT, DATE_Y_TEMPLATE, this.numberToWords().convert(year, this.defaultMetaNumber));
        } else if (year < 2000) {
            int lastDigits = year % 100;
            // A round century such as 1900 gives the word for 19 followed by the zero word twice.
            if (lastDigits == 0) {
                int hundredsDigits = year / 100;
                return String.format(Locale.ROOT, DATE_Y_TEMPLATE, TextBuilders.appendAll(new StringBuilder(),
                    this.numberToWords().convert(hundredsDigits, this.defaultMetaNumber), " ", ZERO_WORD, " ").append(ZERO_WORD).toString());
            } else {
                int hundredsDigits = year / 100;
                // A single-digit tail inserts the zero word, so 1905 is 19, "nol", 5, while 1987
                // is simply the words for 19 and 87.
                return lastDigits < 10 ? String.format(Locale.ROOT, DATE_Y_TEMPLATE, TextBuilders.appendAll(
                        new StringBuilder(), this.numberToWords().convert(hundredsDigits, this.defaultMetaNumber), " ", ZERO_WORD, " ")
                        .append(this.numberToWords().convert(lastDigits, this.defaultMetaNumber)).toString()) : String.format(Locale.ROOT, DATE_Y_TEMPLATE, this.numberToWords()
                        .convert(hundredsDigits, this.defaultMetaNumber) + " " + this.numberToWords()
                        .convert(lastDigits, this.defaultMetaNumber));
            }
        } else {
            return String.format(Locale.ROOT, DATE_Y_TEMPLATE, this.numberToWords().convert(year, this.defaultMetaNumber));
        }
    }
}
