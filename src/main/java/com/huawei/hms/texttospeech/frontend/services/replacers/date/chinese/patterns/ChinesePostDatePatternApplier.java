/*
 * Rewrites dates and date ranges written with digits in segmented Chinese text into spoken forms
 * by running a fixed sequence of regular expression passes over TokenizedText.text. The
 * constructor compiles each pattern once and stores it in datePostPattern under a sample of the
 * text it matches. replacePost later fetches the patterns by those same literal keys and hands
 * each one to StringReplacer with a callback that calls one of the private replace helpers. Range
 * passes run first and only turn "~" or "-" into "到", leaving the digits for the single-date
 * passes that follow, so the order of passes decides which pattern claims each piece of text.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.date.chinese.patterns;

import com.huawei.hms.mlkit.tts.e.LogMessageBuilder;
import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.utils.StringUtils;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.ChineseVerbalizer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date replacement class after Chinese word segmentation
 */
public class ChinesePostDatePatternApplier extends AbstractChineseDatePatternApplier {
    /**
     * abbreviation of month
     */
    public static final String[] SHORT_MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "Jun", "Jul", "Aug", "Sep",
        "Sept", "Oct", "Nov", "Dec"};

    /**
     * regular expression alternation of the month abbreviations
     */
    public String shortMonthReg = StringUtils.join("|", SHORT_MONTH_NAMES);

    /**
     * abbreviated English month and Chinese month map
     */
    public Map<String, String> monthEnCh = new HashMap<String, String>();

    /**
     * Date patterns, sample date text as key
     */
    public Map<String, Pattern> datePostPattern = new HashMap<String, Pattern>();

    /**
     * construction method
     *
     * @param chineseVerbalizer chinese Verbalizer
     * @param options           option
     * @param date              date pointer
     */
    public ChinesePostDatePatternApplier(ChineseVerbalizer chineseVerbalizer, int options,
                                         Calendar date) {
        super(chineseVerbalizer, options, date);

        // Replace English abbreviations of months with Chinese date
        monthEnCh.put("Jan", "一月");
        monthEnCh.put("Feb", "二月");
        monthEnCh.put("Mar", "三月");
        monthEnCh.put("Apr", "四月");
        monthEnCh.put("Jun", "六月");
        monthEnCh.put("Jul", "七月");
        monthEnCh.put("Aug", "八月");
        monthEnCh.put("Sep", "九月");
        // "Sep" and "Sept" both map to 九月, and every name in SHORT_MONTH_NAMES has an entry here,
        // so the lookup in replacerangeMDE finds a value for any month the short-month pattern
        // matched.
        monthEnCh.put("Sept", "九月");
        monthEnCh.put("Oct", "十月");
        monthEnCh.put("Nov", "十一月");
        monthEnCh.put("Dec", "十二月");

        // Each regular expression is passed through the verbalizer-aware pattern builder
        String dateRegex = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(), "(\\d+)年(\\d+)月(\\d+)日"));
        // Each key below must equal the literal used in replacePost, because HashMap.get returns
        // null for a key that was never put. Groups are 1 year, 2 month and 3 day, which
        // replaceChineseBeforeDigitalYMD reads.
        datePostPattern.put("2019年9月9日", Pattern.compile(dateRegex));

        String dateRegex2 = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(), "(\\d+)年(\\d+)月"));
        // Groups are 1 year and 2 month. In replacePost the year-month-day pass runs first, so
        // full dates are already rewritten and this pattern cannot take their first two parts and
        // leave a bare "9日".
        datePostPattern.put("2019年9月", Pattern.compile(dateRegex2));

        String dateRegex3 = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(),
                "(\\d+年\\d+月)(~|-)(\\d+年(\\d+月)?)"));
        // The end month is optional, so "2019年9月~2020年" also matches; the callback only swaps the
        // separator.
        datePostPattern.put("2019年9月~2019年10月", Pattern.compile(dateRegex3));

        String dateRegex4 = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(),
                "(\\d+年\\d+月\\d+日)(~|-)(\\d+年\\d+月\\d+日)"));
        datePostPattern.put("2019年9月9日~2019年10月9日", Pattern.compile(dateRegex4));

        String dateRegex5 = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(), "(\\d+)(年\\s?,)"));
        // Group 2 holds 年, an optional whitespace and the comma, so replaceChineseBeforeDigitalY
        // rewrites only the digits.
        datePostPattern.put("2019年,", Pattern.compile(dateRegex5));

        String dateRegex6 = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(),
                "(\\d+月\\d+日)(~|-)(\\d+月(\\d+日)?)"));
        // The end day is optional, so "9月9日-10月" also matches.
        datePostPattern.put("9月9日~10月9日",
            Pattern.compile(dateRegex6));

        String dateRegex7 = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(), "(\\d+)月(\\d+)日(~|-)(\\d+)日"));
        // Groups are 1 month, 2 start day, 3 separator and 4 end day; replacerangeMD drops the
        // separator and writes 到.
        datePostPattern.put("9月9日~19日", Pattern.compile(dateRegex7));

        String da_xiao = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(), "(\\d+)(?=年时间)"));
        // The lookahead keeps 年时间 out of the match, so for "12年时间里" only "12" is replaced.
        datePostPattern.put("12年时间里", Pattern.compile(da_xiao));

        String none_year = LogMessageBuilder.buildPattern(chineseVerbalizer,
            new StringBuilder().append("(?<!年)(\\d+)月(\\d+)日"));
        // This pattern and the slash-month, short-month and "2009-10年" patterns skip appendPattern
        // and go only through buildPattern. The lookbehind rejects a match whose first digit
        // directly follows 年.
        datePostPattern.put("9月9日", Pattern.compile(none_year));

        String none_zhe = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(),
                "(\\d{1,4})\\.(\\d{1,2})\\.(\\d{1,2})(~|-)(\\d{1,4})\\.(\\d{1,2})\\.(\\d{1,2})"));
        // The digit counts are capped at 4, 2 and 2, so Integer.parseInt on these groups cannot
        // overflow.
        datePostPattern.put("89.07.30~89.07.30", Pattern.compile(none_zhe));

        String none_zhe2 = LogMessageBuilder.buildPattern(chineseVerbalizer,
            new StringBuilder().append("(?<!年)(\\d+)/(\\d+)月"));
        // For "2008/9月", group 1 is "2008" and group 2 is "9"; replacerangeYM turns the slash into
        // 年.
        datePostPattern.put("2008/9月", Pattern.compile(none_zhe2));

        String shortMonthPattern = LogMessageBuilder.buildPattern(chineseVerbalizer,
            new StringBuilder().append("(").append(shortMonthReg).append(")(\\.|-|~)(\\d+)"));
        // Group 1 is one of the alternated month names, group 2 is ".", "-" or "~", and group 3 is
        // the day.
        datePostPattern.put("Nov-11", Pattern.compile(shortMonthPattern));

        String shortPattern = LogMessageBuilder.buildPattern(chineseVerbalizer,
            new StringBuilder().append("(\\d+)(\\-|~|\\/)(\\d+)\\s?(?=年)"));
        // An optional whitespace before 年 is consumed and dropped, while the lookahead leaves 年
        // itself in the text.
        datePostPattern.put("2009-10年", Pattern.compile(shortPattern));

        String shortZhePattern = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(), "(\\d+)年/(\\d+)月/(\\d+)日"));
        datePostPattern.put("2020年/6月/1日", Pattern.compile(shortZhePattern));

        String shortHeadPattern = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(), "(\\d{4})(?=(年前))"));
        // Exactly four digits are required, and the lookahead keeps 年前 unchanged.
        datePostPattern.put("年前发展计划", Pattern.compile(shortHeadPattern));

        String dashNoDay = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(),
                "(\\d{1,4})\\.(\\d{1,2})(~|-)(\\d{1,4})\\.(\\d{1,2})"));
        datePostPattern.put("89.07~89.07", Pattern.compile(dashNoDay));

        String dashNoMonth = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(),
                "(\\d{1,4})\\.(\\d{1,2})\\.(\\d{1,2})"));
        // Run after the dotted range pass has swapped the separator, this pattern matches each
        // side of "89.07.30到89.07.30" on its own.
        datePostPattern.put("89.07.30", Pattern.compile(dashNoMonth));

        String aroundPattern = LogMessageBuilder.buildPattern(chineseVerbalizer,
            LogMessageBuilder.appendPattern(chineseVerbalizer, new StringBuilder(),
                "\\((\\d{1,4})(~|-)(\\d{1,4})\\)"));
        // The parentheses are literal. Group 1 is the first year, group 2 the separator and group
        // 3 the last year.
        datePostPattern.put("(2019~2020)", Pattern.compile(aroundPattern));
    }

    /**
     * Digital year replace with Chinese reading of digital year
     *
     * @param matcher regx matcher
     * @return replaced text
     */
    private String replaceChineseBeforeDigitalY(Matcher matcher) {
        // For "2019年," this gives readOneByOne("2019", 0) followed by "年,", with group 2 appended
        // unchanged.
        return verbalizer.readOneByOne(matcher.group(1), 0)
            + matcher.group(2);
    }

    /**
     * Digital year and month replaced with Chinese reading of digital year and month
     *
     * @param matcher regx matcher
     * @return replaced text
     */
    private String replaceChineseBeforeDigitalYM(Matcher matcher) {
        // Both groups are passed to the inherited processMonthYear as strings, unparsed, together
        // with the matcher.
        String month = matcher.group(2);
        String year = matcher.group(1);
        return processMonthYear(month, year, matcher);
    }

    /**
     * Digital year, month and day are replaced with the Chinese reading of digital year, month and day
     *
     * @param matcher regx matcher
     * @return replaced text
     */
    private String replaceChineseBeforeDigitalYMD(Matcher matcher) {
        // Three patterns feed this helper ("89.07.30", "2020年/6月/1日" and "2019年9月9日"), and each
        // numbers its groups 1 year, 2 month, 3 day. Integer.parseInt throws NumberFormatException
        // for a digit run above Integer.MAX_VALUE, which the unbounded \d+ groups allow.
        int day = Integer.parseInt(matcher.group(3));
        int month = Integer.parseInt(matcher.group(2));
        int year = Integer.parseInt(matcher.group(1));
        return processDayMonthYear(day, month, year, matcher);
    }

    /**
     * number big and small
     *
     * @param matcher regx matcher
     * @return Verbalize text
     */
    private String replaceDaXiao(Matcher matcher) {
        // The digits come from the "12年时间里" pattern and go to readAlgorism; the year helpers use
        // readOneByOne instead.
        String day = matcher.group(1);
        return verbalizer.readAlgorism(day);
    }

    /**
     * Digital month day
     *
     * @param matcher regx matcher
     * @return replaced text
     */
    private String replaceMD(Matcher matcher) {
        // The match consumed 月 and 日, so both are written back, e.g. "9月9日" becomes
        // readAlgorism("9") + "月" + readAlgorism("9") + "日".
        String month = matcher.group(1);
        String day = matcher.group(2);
        return verbalizer.readAlgorism(month) + "月" + verbalizer.readAlgorism(day) + "日";
    }

    /**
     * Digital year replace with Chinese reading of digital year
     *
     * @param matcher regex matcher
     * @return replaced text
     */
    private String replaceOneYy(Matcher matcher) {
        // Only the four digits before 年前 are matched, so 年前 stays in the text after the result.
        return verbalizer.readOneByOne(matcher.group(1), 0);
    }

    /**
     * Replace "-, ~" in digital format with "to"
     *
     * @param matcher regx matcher
     * @return replaced text
     */
    private String replaceRange(Matcher matcher) {
        // Every "~" or "-" in the whole match is replaced, not only the separator group. For
        // example, "89.07.30~89.07.30" becomes "89.07.30到89.07.30". The digits stay as they are
        // for the single-date passes that run later.
        String result = matcher.group(0);
        String regex1 = "(~|-)";
        String regexOut = "到";
        return result.replaceAll(regex1, regexOut);
    }

    /**
     * Digital month day range ending in a day replaced with Chinese reading
     *
     * @param matcher regular expression matcher
     * @return replaced text
     */
    private String replacerangeMD(Matcher matcher) {
        // For "9月9日~19日" this gives readAlgorism("9") + "月" + readAlgorism("9") + "日到" +
        // readAlgorism("19") + "日"; group 3, the separator, is not used.
        String month = matcher.group(1);
        String day = matcher.group(2);
        return verbalizer.readAlgorism(month) + "月" + verbalizer.readAlgorism(day)
            + "日到" + verbalizer.readAlgorism(matcher.group(4)) + "日";
    }

    /**
     * English Chinese Replacement
     *
     * @param matcher regular matcher
     * @return replaced text
     */
    private String replacerangeMDE(Matcher matcher) {
        // The separator in group 2 is dropped, so "Nov-11" becomes "十一月" + readAlgorism("11") +
        // "日".
        String month = monthEnCh.get(matcher.group(1));
        String day = verbalizer.readAlgorism(matcher.group(3)) + "日";
        return month + day;
    }

    /**
     * Digital year month replace with Chinese numeral year and Chinese numeral month
     *
     * @param matcher regular expression matcher
     * @return Verbalize text
     */
    private String replacerangeYM(Matcher matcher) {
        // For "2008/9月" the slash, which the match consumed, is replaced by 年.
        String year = matcher.group(1);
        String month = matcher.group(2);
        return verbalizer.readOneByOne(year, 0) + "年" + verbalizer.readAlgorism(month) + "月";
    }

    /**
     * Digital year to Chinese numeral year
     *
     * @param matcher regx matcher
     * @return replaced text
     */
    private String replacerangeYy(Matcher matcher) {
        // For "2009-10年" this gives readOneByOne("2009", 0) + "到" + readOneByOne("10", 0). The 年
        // after the match is untouched.
        return verbalizer.readOneByOne(matcher.group(1), 0) + "到" + verbalizer
            .readOneByOne(matcher.group(3), 0);
    }

    /**
     * Digital year with parentheses and "-" are read in Chinese Numerals
     *
     * @param matcher regular matcher
     * @return replaced text
     */
    private String replacerangeYyBracket(Matcher matcher) {
        // The parentheses that the match consumed are written back around the two readings and the
        // 到 between them.
        String firstYear = matcher.group(1);
        String endYear = matcher.group(3);
        return LogMessageBuilder.newBuilder("(").append(verbalizer.readOneByOne(firstYear, 0)).append("到")
            .append(verbalizer.readOneByOne(endYear, 0)).append(")").toString();
    }

    @Override
    public String replaceMatch(Matcher matcher, String options) {
        // Groups 1 and 3 must be digit strings, or Integer.parseInt throws; they go to the
        // inherited replaceRange(int, int).
        String retval = replaceRange(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(3)));
        // An empty result means the range was not rewritten, so the original matched text is
        // returned unchanged.
        if (retval.equals("")) {
            return matcher.group(0);
        }
        return retval;
    }

    /**
     * Day text replacement after word segmentation
     *
     * @param tokens tokens
     */
    public void replacePost(TokenizedText tokens) {
        // Bracketed year ranges go first, so their digits are already spoken text when the later
        // passes run.
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("(2019~2020)"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replacerangeYyBracket(match);
                }
            });
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("2009-10年"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replacerangeYy(match);
                }
            });
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("Nov-11"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher match) {
                return replacerangeMDE(match);
            }
        });
        // This pass runs before the "9月9日" pass. Otherwise the start date would be rewritten
        // alone, and the remaining "~19日" would no longer match this pattern.
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("9月9日~19日"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replacerangeMD(match);
                }
            });
        // This pass only swaps the separator; the next pass then rewrites each dotted date
        // separately.
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("89.07.30~89.07.30"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replaceRange(match);
                }
            });
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("89.07.30"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher match) {
                return replaceChineseBeforeDigitalYMD(match);
            }
        });
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("12年时间里"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replaceDaXiao(match);
                }
            });
        // This range pass and the next two swap only the separator. The year-month-day, year-month
        // and month-day passes further down then rewrite each side.
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("2019年9月9日~2019年10月9日"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replaceRange(match);
                }
            });
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("9月9日~10月9日"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replaceRange(match);
                }
            });
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("2019年9月~2019年10月"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replaceRange(match);
                }
            });

        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("2020年/6月/1日"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replaceChineseBeforeDigitalYMD(match);
                }
            });
        // Full dates run before the "2019年9月" pass so that the year-month pattern cannot split off
        // their day.
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("2019年9月9日"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replaceChineseBeforeDigitalYMD(match);
                }
            });
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("2019年9月"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replaceChineseBeforeDigitalYM(match);
                }
            });
        // Only a year followed by 年 and a comma is handled here; other bare years are left alone.
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("2019年,"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replaceChineseBeforeDigitalY(match);
                }
            });
        // This runs after the year-month-day passes, so any month and day that came with a year
        // have already been rewritten.
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("9月9日"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher match) {
                return replaceMD(match);
            }
        });
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("2008/9月"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replacerangeYM(match);
                }
            });
        // This is the last pass; it only reads the four-digit year that comes before 年前.
        tokens.text = StringReplacer.replace(tokens.text, datePostPattern.get("年前发展计划"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher match) {
                    return replaceOneYy(match);
                }
            });
    }
}
