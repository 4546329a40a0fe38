/*
 * Turns English dates and years in a TokenizedText into spoken words. replace first runs the base
 * class's numeric-date patterns twice, month-first and then day-first, then
 * replaceEnglishPatterns, which applies fourteen regexes from datePatternsEn in a fixed order.
 * Each callback rebuilds its match from capture groups through the English verbalizer. Every step
 * rewrites text.text on the same object, so a later pattern sees the words an earlier one
 * produced. The patterns are built in the constructor and depend on monthReg from the base
 * constructor.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.date;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.replacers.date.commonpatterns.AbstractDatePatternApplier;
import com.huawei.hms.texttospeech.frontend.services.tokens.EnglishMetaNumber;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.EnglishVerbalizer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a class for verbalizing English dates.
 */
public class EnglishDateReplacer extends AbstractDateReplacer<EnglishVerbalizer> {
    /**
     * Two zero digits in the decade group mark a whole century or millennium, which replaceDecade
     * words specially instead of passing "00" to the verbalizer.
     */
    public static final String DOUBLE_ZERO = "00";
    /**
     * Keyed by a sample of the text each pattern matches; replaceEnglishPatterns fetches them by
     * these exact strings, so a key changed in only one place makes get return null.
     */
    public Map<String, Pattern> datePatternsEn;
    public EnglishVerbalizer verbalizerEn;

    /**
     * This is a constructor of a class which calls another construcotr of its parent class and setting instances.
     * @param verbalizer - EnglishVerbalizer
     */
    public EnglishDateReplacer(EnglishVerbalizer verbalizer) {
        super(verbalizer);
        this.verbalizerEn = verbalizer;
        // Must follow super, because the month patterns are concatenated from monthReg, which the
        // base constructor builds from the verbalizer's month names.
        setDatePatternsEn();
    }

    /**
     * A helper method that verbalizes decades such as "1990s" or "'80s".
     * @param result - Matcher
     * @return - String
     */
    private String replaceDecade(Matcher result) {
        // Group 1 holds optional leading century digits and group 2 two digits ending in zero; the
        // regex backtracks, so "80s" leaves group 1 null while "1990s" yields "19" and "90".
        String verbalizedTime;
        EnglishMetaNumber meta = new EnglishMetaNumber(true);
        if (result.group(INDEX1) == null) {
            // Without century digits, "00s" reads as "the thousands"; otherwise group 2 is
            // verbalized and "ty" becomes "tie" before the plural "s", so a verbalizer output of
            // "eighty" turns "'80s" into "eighties".
            if (result.group(INDEX2).equals(DOUBLE_ZERO)) {
                verbalizedTime = "the thousands";
            } else {
                verbalizedTime = verbalizerEn.verbalizeInteger(result.group(INDEX2), meta).replaceAll("ty", "tie") + "s";
            }
        } else if (result.group(INDEX1).equals("20") && result.group(INDEX2).equals(DOUBLE_ZERO)) {
            verbalizedTime = "thousands";
        } else if (result.group(INDEX2).equals(DOUBLE_ZERO)) {
            String hundreds = verbalizerEn.verbalizeInteger(result.group(INDEX1), meta);
            verbalizedTime = hundreds + " hundreds";
        } else {
            // Other cases join both halves, so "1990s" becomes the words for 19 followed by the
            // pluralized words for 90; "1910s" keeps "ten" with a plain "s" since it has no "ty".
            String tensTens = verbalizerEn.verbalizeInteger(result.group(INDEX1), meta) + " "
                    + verbalizerEn.verbalizeInteger(result.group(INDEX2), meta).replaceAll("ty", "tie") + "s";
            verbalizedTime = tensTens;
        }
        return verbalizedTime;
    }


    /**
     * This method replaces the matched English date patterns with their verbalized equivalents.
     * @param text - TokenizedText
     * @return text - TokenizedText
     */
    private TokenizedText replaceEnglishPatterns(TokenizedText text) {
        // "January 31, 2019" and "31 January, 2019"
        StringReplacerCallback replacerMMDDYYYY = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                // Groups: 1 month, 2 day, 4 year; group 3 is left to the ordinal suffix
                // expression, so these indices assume it adds exactly one capturing group.
                return verbalizerEn.verbalizeDateMonthFirst(Integer.parseInt(r.group(2)), verbalizerEn.monthSrt2Idx(r.group(1)), Integer.parseInt(r.group(4)));
            }
        };

        StringReplacerCallback replacerDDMMYYY = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                // Groups: 1 day, 2 ordinal suffix, 3 optional "of ", 4 month, 5 year.
                return verbalizerEn.verbalizeDateDayFirst(Integer.parseInt(r.group(1)), verbalizerEn.monthSrt2Idx(r.group(4)), Integer.parseInt(r.group(5)));
            }
        };

        // "2018-2019"
        StringReplacerCallback replacerDashRange = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                // Group 2 is the dash, so replaceRange reads the endpoints from groups 1 and 3;
                // "2018-2019" is read as two years, while "2019-2018" stays unchanged because the
                // first is not smaller.
                return replaceRange(r, new EnglishMetaNumber(true));
            }
        };


        //"January, 2019"
        StringReplacerCallback replacerJanuary2019 = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                // The monthSrt2Idx result is treated as 1-based here, hence the minus one when
                // indexing monthNames.
                return verbalizer.monthNames()[verbalizer.monthSrt2Idx(r.group(INDEX2)) - 1] + " "
                        + verbalizer.verbalizeYear(r.group(INDEX3));
            }
        };

        // "31 January" and "January 31"
        StringReplacerCallback replacerDDMM = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                return verbalizerEn.verbalizeDayDayFirst(Integer.parseInt(r.group(INDEX1)), verbalizer.monthSrt2Idx(r.group(3)));
            }
        };

        StringReplacerCallback replacerMMDD = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                return verbalizerEn.verbalizeDayMonthFirst(Integer.parseInt(r.group(INDEX2)), verbalizer.monthSrt2Idx(r.group(INDEX1)));
            }
        };

        //"2019s"
        StringReplacerCallback replaceDecades = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                return replaceDecade(r);
            }
        };

        //"411's"
        StringReplacerCallback replacer411s = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                // The pattern consumes the digits and apostrophe but only looks ahead at the "s",
                // so "411's" becomes the year words followed by the untouched "s".
                return verbalizer.verbalizeYear(r.group(INDEX1));
            }
        };

        // years after words such as "in", "since" or "from"
        StringReplacerCallback replacerXofY = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                // The leading word and the conjunction are copied back, so only the two numbers
                // change, e.g. in "between 1990 and 2000".
                return r.group(INDEX1) + " " + verbalizer.verbalizeYear(r.group(INDEX2)) + " "
                        + r.group(INDEX3) + " " + verbalizer.verbalizeYear(r.group(INDEX4));
            }
        };

        StringReplacerCallback replacerXofA = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                return r.group(INDEX1) + " " + verbalizer.verbalizeYear(r.group(INDEX2));
            }
        };

        StringReplacerCallback replaceBC = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                // Only the digits are matched; the following " AD" or " BC" stays in the text
                // after the added space.
                return verbalizer.verbalizeYear(r.group(INDEX1)) + " ";
            }
        };

        StringReplacerCallback replaceKen = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                // Group 2 is the separator between the capitalized word and the year, kept as
                // written; the closing parenthesis is matched only by lookahead and stays.
                return r.group(INDEX1) + r.group(INDEX2) + " " + verbalizer.verbalizeYear(r.group(INDEX3));
            }
        };


        StringReplacerCallback replaceGAMESyear = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                // Group 2 keeps the up to two words and the games, championship or champion noun
                // that follow the year.
                return verbalizer.verbalizeYear(r.group(INDEX1)) + r.group(INDEX2);
            }
        };

        StringReplacerCallback replaceOnlyYear = new StringReplacerCallback() {
            @Override
            public String replace(Matcher r) {
                // Lookbehinds and lookahead keep the parentheses out of group 0, so only the year
                // is replaced; the leading [1-9] skips numbers starting with zero.
                return " " + verbalizer.verbalizeYear(r.group(0));
            }
        };

        // Full dates with a year must run before "31 January" and "January 31", or those shorter
        // patterns would consume the day and month and leave the year as a bare number.
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("January 31, 2019"), replacerMMDDYYYY, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("31 January, 2019"), replacerDDMMYYY, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("2018-2019"), replacerDashRange, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("January, 2019"), replacerJanuary2019, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("31 January"), replacerDDMM, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("January 31"), replacerMMDD, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("2019s"), replaceDecades, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("411's"), replacer411s, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("in 2019 and 2020"), replacerXofY, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("since 2019"), replacerXofA, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("2019 BC"), replaceBC, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("Ken (1985)"), replaceKen, text.date);
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("1985 Game"), replaceGAMESyear, text.date);
        // The bare parenthesized year runs last, after "Ken (1985)" has already taken years that
        // follow a capitalized word.
        text.text = StringReplacer.replace(text.text, datePatternsEn.get("(1985)"), replaceOnlyYear, text.date);

        return text;
    }

    /**
     * This method specifies what sort of patterns (regex) can match English dates and initializes datePatternEn.
     */
    private void setDatePatternsEn() {
        datePatternsEn = new HashMap<String, Pattern>();
        datePatternsEn.put("January 31, 2019", Pattern.compile("(?<=\\W)" + monthReg + "\\s(\\d{1,2})"
                + verbalizer.ordinalSufixReg() + "?" + "\\,?\\s(\\d{3,4})(?=\\W)"));
        datePatternsEn.put("31 January, 2019", Pattern.compile("(?<=\\W)(\\d{1,2})\\-?"
                + verbalizer.ordinalSufixReg() + "?\\s(of\\s)?" + monthReg + "\\,?\\s(\\d{3,4})(?=\\W)"));
        // The lookbehind rejects numbers preceded by a parenthesized three or four digit group, a
        // word character or a hyphen, so text like "(555) 123-4567" is not read as a year range.
        datePatternsEn.put("2018-2019", Pattern.compile("(?<!\\(\\d{3}\\)\\s|\\(\\d{4}\\)\\s|\\(\\d{3}\\)|" + "\\(\\d{4}\\)|\\w|\\-)(\\d{3,4})"
                + "\\s?(\\-{1,2}|\u2013)\\s?(\\d{3,4})(?=[^a-zA-Z0-9_\\-])"));
        datePatternsEn.put("January, 2019", Pattern.compile("(?<=\\W)(" + monthReg + "\\,?\\s(\\d{3,4}))(?=\\W)"));
        datePatternsEn.put("31 January", Pattern.compile("(?<=\\W)(\\d{1,2})\\-?" + verbalizer.ordinalSufixReg() + "?"
                + "\\s" + monthReg + "(?=\\W)"));
        datePatternsEn.put("January 31", Pattern.compile("(?<=\\W)" + monthReg + "\\s(\\d{1,2})\\-?"
                + verbalizer.ordinalSufixReg() + "?(?=\\W)"));
        datePatternsEn.put("2019s", Pattern.compile("(?<=\\W)\\'?(\\d{2})?(\\d0)\\'?s(?=\\W)"));
        datePatternsEn.put("411's", Pattern.compile("(?<=\\W)(\\d{3,4})'(?=s)"));
        datePatternsEn.put("in 2019 and 2020", Pattern.compile("(?<=\\W)(\\,|\\'|\\\"|through|early|until|Until|Through|From|from|Since|"
                + "since|In|in|of|Before|before|born|Born|between)\\s(\\d{3,4})\\s(and|or|to)\\s(\\d{3,4})(?=\\W{2}|\\s)"));
        datePatternsEn.put("since 2019", Pattern.compile("(?<=\\W)(\\,|\\'|\\\"|through|early|until|Until|Through|From|from|Since|" + "since|In|in|for|of|Before|before|born|Born)\\s(\\d{3,4})(?=\\W{2}|\\s(?=[^x]|\\B))"));
        datePatternsEn.put("2019 BC", Pattern.compile("(?<=\\W)(\\d{1,4})(?=\\s(AD|BC)\\W)"));
        datePatternsEn.put("Ken (1985)", Pattern.compile("(?<=\\W)(\\b[A-Z][A-Za-z]*\\b)(\\.\\,\\s|\\s|\\s\\(\\s|" + "\\s\\(|\\.\\s\\(|\\.\\s\\(\\s)(\\d{3,4})\\s?(?=\\))"));
        datePatternsEn.put("1985 Game", Pattern.compile("(?<=\\W)(\\d{3,4})((\\s[A-Za-z]+){0,2}\\s((" + "[Gg]ames?)|(GAMES?)|([Cc]hampionships?)|(CHAMPIONSHIPS?)|([Cc]hampions?)|(CHAMPIONS?)))(?=\\W)"));
        datePatternsEn.put("(1985)", Pattern.compile("((?<=\\D\\()|(?<=\\D\\(\\s))" + "([1-9]\\d{2,3})" + "(?=\\s\\)\\D|\\)\\D)"));
    }

    /**
     * This method calls private methods of the class for replacing input text dates with their proper verbalization.
     * @param text - TokenizedText
     * @return annotatedTextEn - TokenizedText
     */
    @Override
    public TokenizedText replace(TokenizedText text) {
        TokenizedText annotatedTextEn = text;
        // Month-first runs first, so "05/06/2019" is read as May 6; a match failing isDateValid is
        // left as is and the day-first pass then retries it, so "25/12/2019", invalid as month 25,
        // becomes 25 December.
        annotatedTextEn = replaceStandardPatterns(text, false);
        annotatedTextEn = replaceStandardPatterns(annotatedTextEn, true);
        annotatedTextEn = replaceEnglishPatterns(annotatedTextEn);

        return annotatedTextEn;
    }

    @Override
    public List<AbstractDatePatternApplier> initializeDateReplacePipeline() {
        return null;
    }
}
