package com.huawei.texttospeech.frontend.services.replacers.date;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.AbstractReplacer;
import com.huawei.texttospeech.frontend.services.replacers.date.commonpatterns.AbstractDatePatternApplier;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract date replacer
 * <p>
 * Language-dependent replacers should extend this class.
 */

public abstract class AbstractDateReplacer<TVerbalizer extends Verbalizer> extends AbstractReplacer<TVerbalizer> {

    public static final int FOUR_DIGITS_DEFAULT_CURRENT_YEAR = 2010;
    /**
     * isDateValid sets fields on this shared instance, so each call overwrites the state left by
     * the previous one.
     */
    public final Calendar calendar = Calendar.getInstance();
    public final Map<String, Pattern> datePatterns = new HashMap<>();
    public final String monthReg;
    public final List<AbstractDatePatternApplier> dateReplacePipeline;
    /**
     * Pivot for expanding two-digit years, e.g. 24 when the current year is 2024.
     */
    public final int twoDigitscurrentYear;

    /**
     * Constructor of the {@link AbstractDateReplacer}
     * can be used to initialize {@link AbstractDateReplacer#datePatterns}
     * and the {@link AbstractDateReplacer#dateReplacePipeline}.
     *
     * @param v - verbalizer representing specific language
     */
    public AbstractDateReplacer(TVerbalizer v) {
        super(v);
        String basicNumber1_2 =  "(\\d{1,2})";
        String basicNumber2_4 =  "(\\d{2,4})";
        String basicNumber4 =  "(\\d{4})";
        String separator1 =  "/";
        String separator2 =  "\\.";
        String separator3 =  "-";
        String separator4 =  "-";

        // 12/12/2019
        datePatterns.put("12/12/2019", Pattern.compile(this.verbalizer.standardPatternStart()
                + "((" + basicNumber1_2 + separator1 + basicNumber1_2 + "\\" + separator1 + basicNumber2_4 + "))"
                + this.verbalizer.standardPatternEnd()));

        // 12.12.2019
        datePatterns.put("12.12.2019", Pattern.compile(this.verbalizer.standardPatternStart()
                + "((" + basicNumber1_2 + separator2 + basicNumber1_2 + "\\." + basicNumber2_4 + "))"
                + this.verbalizer.standardPatternEnd()));

        // 12-12-2019
        datePatterns.put("12-12-2019", Pattern.compile(this.verbalizer.standardPatternStart()
                + "((" + basicNumber1_2 + separator3 + basicNumber1_2 + separator3 + basicNumber4 + "))"
                + this.verbalizer.standardPatternEnd()));

        // 2019-12-31
        datePatterns.put("2019-12-31", Pattern.compile(this.verbalizer.standardPatternStart()
                + "((" + basicNumber4 + separator4 + basicNumber1_2 + "\\-" + basicNumber1_2 + "))"
                + this.verbalizer.standardPatternEnd()));

        // Month names are joined without escaping, so each one is read as a regex alternative.
        monthReg = "(" + StringUtils.join("|", this.verbalizer.monthNames()) + ")";
        // Must stay non-lenient: isDateValid depends on getTime throwing for out-of-range fields
        // instead of rolling them over, e.g. 31 April into 1 May.
        calendar.setLenient(false);
        int currentYear = calendar.get(Calendar.YEAR);

        // Accepts current years 2010 through 3009; 2024 gives 24. After 2099 the value exceeds 99,
        // e.g. 2150 gives 150, so every two-digit year then maps into the 2000s.
        if (currentYear >= FOUR_DIGITS_DEFAULT_CURRENT_YEAR && currentYear < FOUR_DIGITS_DEFAULT_CURRENT_YEAR + 1000) {
            // keep only the years since 2000
            twoDigitscurrentYear = currentYear - 2000;
        } else {
            SmartLog.w("AbstractDateReplacer", String.format(Locale.ENGLISH,
                    "Unexpected current year. It is %d.", currentYear));
            // fall back to the default year 2010
            twoDigitscurrentYear = 10;
        }

        // Called from the constructor, so a subclass override runs before the subclass's own field
        // initializers. It may rely on the fields set above, but not on the subclass's own
        // instance fields.
        dateReplacePipeline = initializeDateReplacePipeline();
    }

    /**
     * Verbalizes the date, trying day/month and then month/day order.
     *
     * @param day day of month
     * @param month month number
     * @param year two or four digit year
     * @param matcher Matcher
     * @return verbalized date or the matched text if the date is invalid
     */
    private String matchToString(int day, int month, int year, Matcher matcher) {
        // The year is expanded before validation so the leap-year check uses the full year.
        int checkedYear = twoDigit2forDigitYear(year);

        if (isDateValid(day, month, checkedYear)) {
            return this.verbalizer.verbalizeDate(day, month, checkedYear);
        } else if (isDateValid(month, day, checkedYear)) {
            return this.verbalizer.verbalizeDate(month, day, checkedYear);
        }

        // Neither order is a real date, e.g. 31/31/2019, so the original text is kept.
        return matcher.group();
    }

    /**
     * Verbalizes a date matched with the year in the last group.
     *
     * @param matcher Matcher
     * @param isDayFirst whether the day comes before the month
     * @return verbalized date
     */
    private String matchToStringDayMonthYear(Matcher matcher, boolean isDayFirst) {
        int day;
        int month;
        int year;

        if (isDayFirst) {
            day = Integer.parseInt(matcher.group(3));
            month = Integer.parseInt(matcher.group(4));
            year = Integer.parseInt(matcher.group(5));
        } else {
            month = Integer.parseInt(matcher.group(3));
            day = Integer.parseInt(matcher.group(4));
            year = Integer.parseInt(matcher.group(5));
        }
        return matchToString(day, month, year, matcher);
    }

    /**
     * Verbalizes a date matched in year-month-day order.
     *
     * @param matcher Matcher
     * @return verbalized date
     */
    private String matchToStringYearMonthDay(Matcher matcher) {
        int day = Integer.parseInt(matcher.group(5));
        int month = Integer.parseInt(matcher.group(4));
        int year = Integer.parseInt(matcher.group(3));

        return matchToString(day, month, year, matcher);
    }

    /**
     * Converts a 2 digit year into a 4 digit year
     *
     * @param year int
     * @return   int
     */
    private int twoDigit2forDigitYear(int year) {
        // Years under 100 above the pivot go to the 1900s, others to the 2000s. With pivot 24, 25
        // gives 1925 and 24 gives 2024. Three- and four-digit years are unchanged.
        year = year < 100 ? year > twoDigitscurrentYear ? year + 1900 : year + 2000 : year;
        return year;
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
            // Calendar months are zero-based, hence month - 1. set does not validate; the check
            // happens in getTime below.
            calendar.set(year, month - 1, day);
            // A non-lenient calendar throws here for invalid fields: 29.02.2019 is rejected,
            // 29.02.2020 is accepted.
            calendar.getTime();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Replaces standard patterns to verbalized date
     * <p>
     * Replaces standard pattern, like "12.12.2019", into verbalized date
     * according to language-specific rules.
     *
     * @param tokenizedText {@link TokenizedText}
     * @param isDayFirst, dd/mm/yy or mm/dd/yyyy
     * @return {@link TokenizedText}
     */
    public TokenizedText replaceStandardPatterns(TokenizedText tokenizedText, boolean isDayFirst) {
        // The four passes run in sequence, each on the text produced by the previous one.
        tokenizedText.text = StringReplacer.replace(
                tokenizedText.text,
                datePatterns.get("12/12/2019"),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return matchToStringDayMonthYear(m, isDayFirst);
                    }
                },
                tokenizedText.date
        );

        tokenizedText.text = StringReplacer.replace(
                tokenizedText.text,
                datePatterns.get("12.12.2019"),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return matchToStringDayMonthYear(m, isDayFirst);
                    }
                },
                tokenizedText.date
        );

        tokenizedText.text = StringReplacer.replace(
                tokenizedText.text,
                datePatterns.get("12-12-2019"),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return matchToStringDayMonthYear(m, isDayFirst);
                    }
                },
                tokenizedText.date
        );

        // Year-first dates are always read as year-month-day, whatever isDayFirst says.
        tokenizedText.text = StringReplacer.replace(
                tokenizedText.text,
                datePatterns.get("2019-12-31"),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return matchToStringYearMonthDay(m);
                    }
                },
                tokenizedText.date
        );
        return tokenizedText;
    }

    /**
     * Creates pipeline of applier, used for date replacing.
     *
     * @return List of AbstractDatePatternApplier objects
     */
    public abstract List<AbstractDatePatternApplier> initializeDateReplacePipeline();

    /**
     * Replaces date values in the text.
     *
     * @param input - Tokenized string
     * @return modified source text
     */
    @Override
    public abstract TokenizedText replace(TokenizedText input);
}
