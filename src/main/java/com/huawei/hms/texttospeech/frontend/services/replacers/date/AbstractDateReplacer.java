package com.huawei.hms.texttospeech.frontend.services.replacers.date;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.replacers.AbstractReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.date.commonpatterns.AbstractDatePatternApplier;
import com.huawei.hms.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.utils.StringUtils;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This abstract class defines behaviour for date replacers. It provides methods for
 * replacing dates according to rules provided in the class.
 * Verbalization of matches is performed with the help of implementation of Verbalizer interface.
 */
public abstract class AbstractDateReplacer<TVerbalizer extends Verbalizer> extends AbstractReplacer<TVerbalizer> {
    /**
     * Both bounds are exclusive in replaceRange, so only 1000..2999 on both sides is read as a
     * pair of years.
     */
    public static final int MIN_YEAR = 999;
    public static final int MAX_YEAR = 3000;
    public static final int ONE_CENTURY = 100;
    public static final int INCREMENT = 1000;
    public static final int INCREMENT2 = 2000;
    public static final int EPOCH = 1900;
    public static final int INDEX1 = 1;
    public static final int INDEX2 = 2;
    public static final int INDEX3 = 3;
    public static final int INDEX4 = 4;
    public static final int INDEX5 = 5;
    public static final int DEFAULT_CURRENT_YEAR = 2010;
    public static final int FOUR_DIGITS_DEFAULT_CURRENT_YEAR = 2010;
    public static final String PATTERN1 = "(?<=[^";
    public static final String PATTERN2 = "])";
    /**
     * Holds 10 in both constructor branches; twoDigit2foreDigitYear uses currentYear, not this
     * field.
     */
    public final int twoDigitscurrentYear;
    public final Calendar calendar = Calendar.getInstance();
    public final List<AbstractDatePatternApplier> dateReplacePipeline;
    public Map<String, Pattern> datePatterns;
    public String monthReg;
    public int currentYear;

    public AbstractDateReplacer(TVerbalizer verbalizer) {
        super(verbalizer);
        datePatterns = new HashMap<>();
        // The lookarounds reject a digit, separator or verbalizer character on either side, so
        // "112/12/2019" or a date glued to a word does not match. Group 1 is the whole date and
        // groups 2-4 are the three numbers.
        datePatterns.put("12/12/2019", Pattern.compile(PATTERN1 + verbalizer.allCharactersReg() + "\\d])" + "((\\d{1,2})/"
                + "(\\d{1,2})/(\\d{2,4}))(?=[^\\d" + verbalizer.allCharactersReg() + "])"));
        datePatterns.put("12.12.2019", Pattern.compile(PATTERN1 + verbalizer.allCharactersReg() + "\\.\\d])" + "((\\d{1,2})\\"
                + ".(\\d{1,2})\\" + ".(\\d{2,4}))(?=[^\\.\\d" + verbalizer.allCharactersReg() + "])"));
        // Unlike the slash and dot forms, this form accepts only a four-digit year.
        datePatterns.put("12-12-2019", Pattern.compile(PATTERN1 + verbalizer.allCharactersReg() + "\\d\\-])" + "((\\d{1,2})\\-(\\d{1,2})\\-" + "(\\d{4}))(?=[^\\d\\-" + verbalizer.allCharactersReg() + "])"));
        datePatterns.put("2019-12-31", Pattern.compile(PATTERN1 + verbalizer.allCharactersReg() + "\\d\\-])" + "((\\d{4})\\-(\\d{1,2})\\-" + "(\\d{1,2}))(?=[^\\d\\-" + verbalizer.allCharactersReg() + "])"));
        datePatterns.put("2019.12.31", Pattern.compile(PATTERN1 + verbalizer.allCharactersReg() + "\\d.])" + "((\\d{4})\\.(\\d{1,2})\\.(\\d{1,2}))(?=[^\\d." + verbalizer.allCharactersReg() + "])"));
        datePatterns.put("2019/12/31", Pattern.compile(PATTERN1 + verbalizer.allCharactersReg() + "\\d/])" + "((\\d{4})/(\\d{1,2})/" + "(\\d{1,2}))(?=[^\\d" + "/" + verbalizer.allCharactersReg() + "])"));
        monthReg = "(" + StringUtils.join("|", verbalizer.monthNames()) + ")";
        // Non-lenient, so getTime throws on an impossible date such as 31 February instead of
        // rolling it into March.
        calendar.setLenient(false);
        // The field ends up holding a two-digit year, for example 2024 becomes 24; outside
        // 2010..3009 it falls back to 10.
        currentYear = calendar.get(Calendar.YEAR);
        if (currentYear >= FOUR_DIGITS_DEFAULT_CURRENT_YEAR && currentYear < (FOUR_DIGITS_DEFAULT_CURRENT_YEAR + INCREMENT)) {
            this.currentYear = currentYear - INCREMENT2;
            twoDigitscurrentYear = DEFAULT_CURRENT_YEAR - INCREMENT2;
        } else {
            currentYear = DEFAULT_CURRENT_YEAR - INCREMENT2;
            twoDigitscurrentYear = DEFAULT_CURRENT_YEAR - INCREMENT2;
        }
        // This runs before any subclass field is assigned, so overrides must not rely on subclass
        // state.
        dateReplacePipeline = initializeDateReplacePipeline();
    }

    /**
     * Replaces dates found in the given text with their verbalization.
     *
     * @param text text to process
     * @return the processed text
     */
    @Override
    public abstract TokenizedText replace(TokenizedText text);

    /**
     * This helper method creates string representation for MatchResult given as parameter.
     * The method specifies whether a day or a month is going to stand at the beginning of
     * the resulting String according to the value of the given dayfirst boolean.
     */
    private String matchToStringDmy(MatchResult r, boolean dayfirst) {
        int day, month, year;
        // When dayfirst is false, group 2 is the month: "05/06/2020" gives day 6, month 5.
        if (dayfirst) {
            day = Integer.parseInt(r.group(INDEX2));
            month = Integer.parseInt(r.group(INDEX3));
            year = Integer.parseInt(r.group(INDEX4));
        } else {
            day = Integer.parseInt(r.group(INDEX3));
            month = Integer.parseInt(r.group(INDEX2));
            year = Integer.parseInt(r.group(INDEX4));
        }
        return matchToString(day, month, year, r);
    }

    /**
     * This method generates string representation for MatchResult given as parameter
     * where year is written on the first match group followed by month and day.
     */
    private String matchToStringYmd(MatchResult r) {
        int day, month, year;
        day = Integer.parseInt(r.group(INDEX4));
        month = Integer.parseInt(r.group(INDEX3));
        year = Integer.parseInt(r.group(INDEX2));
        return matchToString(day, month, year, r);
    }

    /**
     * A method for checking if a provided three int values (day, month, year) form a realistic date.
     */
    public boolean isDateValid(int day, int month, int year) {
        // Month arrives 1-based while Calendar.MONTH is 0-based, hence month - 1.
        if (day < calendar.getMinimum(Calendar.DAY_OF_MONTH)
                || day > calendar.getMaximum(Calendar.DAY_OF_MONTH)
                || month - 1 < calendar.getMinimum(Calendar.MONTH)
                || month - 1 > calendar.getMaximum(Calendar.MONTH)) {
            return false;
        }
        try {
            // Reuses the instance calendar, so every call overwrites its fields.
            calendar.set(year, month - 1, day);
            calendar.getTime();
            return true;
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ignored) {
            // the non-lenient calendar rejects impossible dates with an exception
            return false;
        }
    }

    /**
     * Verbalizes the given date if it is valid, otherwise returns the matched text unchanged.
     */
    public String matchToString(int day, int month, int year, MatchResult result) {
        // Two-digit years are expanded before validation, so "1/2/19" is checked as a 2000s or
        // 1900s year.
        year = twoDigit2foreDigitYear(year);
        if (isDateValid(day, month, year)) {
            return verbalizer.verbalizeDate(day, month, year);
        } else {
            // An invalid date returns the exact matched text, which leaves it for a later pass:
            // "13/05/2020" fails month-first (month 13) and is taken by the day-first pass.
            return result.group();
        }
    }

    /**
     * A method for handling ranges of years.
     */
    public String replaceRange(Matcher matcher, TokenMetaNumber meta) {
        int firstMatch = Integer.parseInt(matcher.group(INDEX1));
        // Group 2 is the dash between the two numbers.
        int secondMatch = Integer.parseInt(matcher.group(INDEX3));

        // Equal or descending pairs such as "2019-2018" are left as written.
        if (firstMatch >= secondMatch) {
            return matcher.group(0);
        }
        if (MAX_YEAR > firstMatch && firstMatch > MIN_YEAR && MAX_YEAR > secondMatch && secondMatch > MIN_YEAR) {
            return verbalizer.verbalizeRange(verbalizer.verbalizeYear(firstMatch), verbalizer.verbalizeYear(secondMatch));
        }
        // Any other pair is read as plain integers, for example "300-500".
        return verbalizer.verbalizeRange(
                verbalizer.numberToWords().verbalizeInteger(firstMatch, meta),
                verbalizer.numberToWords().verbalizeInteger(secondMatch, meta));
    }

    /**
     * A method for verbalizing of dates with a given format and according to a given orderarranged date.
     */
    public TokenizedText replaceStandardPatterns(TokenizedText text, final boolean dayfirst) {
        StringReplacerCallback dmyMatchToString = new StringReplacerCallback() {
            @Override
            public String replace(Matcher m) {
                return matchToStringDmy(m, dayfirst);
            }
        };

        StringReplacerCallback ymdMatchToString = new StringReplacerCallback() {
            @Override
            public String replace(Matcher m) {
                return matchToStringYmd(m);
            }
        };

        // Passes run in this order and each rewrites text.text, so once a date is verbalized,
        // later patterns no longer see its digits.
        text.text = StringReplacer.replace(text.text, datePatterns.get("12/12/2019"), dmyMatchToString, text.date);
        text.text = StringReplacer.replace(text.text, datePatterns.get("12.12.2019"), dmyMatchToString, text.date);
        text.text = StringReplacer.replace(text.text, datePatterns.get("12-12-2019"), dmyMatchToString, text.date);
        text.text = StringReplacer.replace(text.text, datePatterns.get("2019-12-31"), ymdMatchToString, text.date);
        text.text = StringReplacer.replace(text.text, datePatterns.get("2019.12.31"), ymdMatchToString, text.date);
        text.text = StringReplacer.replace(text.text, datePatterns.get("2019/12/31"), ymdMatchToString, text.date);

        return text;
    }

    /**
     * A method which replaces a two digit year value tih its four digit equivalent.
     * example: 99 -> 1999
     * @param year - int
     * @return the four digit year - int
     */
    public int twoDigit2foreDigitYear(int year) {
        // Only values below 100 are expanded, so 985 stays 985. With currentYear 24: 19 -> 2019,
        // 24 -> 2024, 25 -> 1925, 85 -> 1985.
        if (year < ONE_CENTURY) {
            if (year <= this.currentYear) {
                year += INCREMENT2;
            } else {
                year += EPOCH;
            }
        }
        return year;
    }

    /**
     * This method initializes the dateReplacePipeline.
     * @return - List
     */
    public abstract List<AbstractDatePatternApplier> initializeDateReplacePipeline();
}
