/*
 * Shared helpers for Italian date pattern appliers. Subclasses pull day, month and year values out
 * of a regex match, then call processDmy. processDmy checks the words before the match for an
 * existing article, validates the date, and picks a verbalizer method based on which values are
 * non-null. If the date fails validation, it returns the matched text instead. Article handling
 * uses the verbalizer's ItalianArticleSynthesizer; processRange only verbalizes ranges where the
 * years increase.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.italian.pattern;

import com.huawei.texttospeech.frontend.services.grammar.italian.ItalianArticleSynthesizer;
import com.huawei.texttospeech.frontend.services.replacers.date.commonpatterns.AbstractDatePatternApplier;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;

public abstract class AbstractItalianDatePatternApplier extends AbstractDatePatternApplier<ItalianVerbalizer> {
    public static final String ARTICLE = "il";

    public static final String ARTICLE_SPACE = ARTICLE + " ";

    public static final String CONTRACTED_ARTICLE = "l'";

    /**
     * processDmy uses this year when it validates a day and month that come without a year.
     */
    public static final int ONE_THOUSAND_YEAR = 1000;

    public static final int MIN_Y_GROUP_LENGTH = 3;

    public static final int MAX_Y_GROUP_LENGTH = 4;

    public static final int MIN_MD_GROUP_LENGTH = 1;

    public static final int MAX_MD_GROUP_LENGTH = 2;

    public static final String SEPARATORS = "([\\.\\-/])";

    /**
     * Added to an array length it gives the index of the second-to-last word: for three words, 3 +
     * (-2) = 1.
     */
    public static final int BEFORE_LAST_IDX = -2;

    public static final String VOWELS = "aeiouéèùàìò";

    public static final String TEMPLATE_WITH_ARTICLE = "il %s";

    public static final String TEMPLATE_WITH_CONTRACTED_ARTICLE = "l'%s";

    public static final String DIGIT_PATTERN = "(\\d{%s,%s})";

    public AbstractItalianDatePatternApplier(ItalianVerbalizer verbalizer, int constantPriority,
                                             Calendar curCalendar) {
        super(verbalizer, constantPriority, curCalendar);
    }

    /**
     * A phrase that starts with one of the listed lowercase vowels gets the contracted "l'" form,
     * anything else gets "il ": "otto maggio" becomes "l'otto maggio". An empty phrase throws
     * because of charAt(0).
     */
    private String applyArticle(String phrase) {
        return VOWELS.indexOf(phrase.charAt(0)) != -1
                ? String.format(Locale.ROOT, TEMPLATE_WITH_CONTRACTED_ARTICLE, phrase) :
                String.format(Locale.ROOT, TEMPLATE_WITH_ARTICLE, phrase);
    }

    /**
     * 检查之前出现的单词是否为定冠词
     * <p>
     * 取匹配位置之前的最后一个单词；若它不是冠词且未给出冠词，
     * 则检查倒数第二个单词，若为冠词则返回它
     *
     * @param matcher 正则表达式匹配器
     * @param line    匹配行
     * @param article 冠词
     * @return 之前出现的单词
     */
    public String checkPreviousWordsForArticle(Matcher matcher, String line, String article) {
        // remove surrounding spaces and punctuation
        String previous = line.substring(0, matcher.start()).trim();
        String beforePrevious = "";
        // Trimming happens before the removal, so a trailing comma or period is dropped but any
        // space before it stays.
        previous = previous.replaceAll("[,.]", "");
        if (previous.length() > 0) {
            ItalianArticleSynthesizer articleSynthesizer = verbalizer.getArticleSynthesizer();
            // Splitting is on single spaces only, so repeated spaces inside the text produce empty
            // entries.
            String[] words = previous.trim().toLowerCase(Locale.ENGLISH).split(" ");
            if (words.length > 0) {
                // Despite its name, beforePrevious holds the last word before the match.
                beforePrevious = words[words.length - 1];
            }
            // last word is not an article: check the word before it
            if (!articleSynthesizer.isArticle(beforePrevious) && article.isEmpty()) {
                // With a single word the candidate is that same word, already known not to be an
                // article, so nothing is returned here. With "visto il giorno", "giorno" is last
                // and "il" is returned if the synthesizer accepts it.
                String candidate = words.length > 1 ? words[words.length + BEFORE_LAST_IDX] : beforePrevious;
                if (articleSynthesizer.isArticle(candidate)) {
                    return candidate;
                }
            }
        }
        // Returns the last word whether or not it is an article, or the empty string when nothing
        // precedes the match.
        return beforePrevious;
    }

    /**
     * 获取当前day模块前面的单词
     *
     * @param matcher Matcher
     * @param line    匹配值
     * @return 前面的单词
     */
    public String getPreviousWord(Matcher matcher, String line) {
        // Same extraction as checkPreviousWordsForArticle but without any article check: commas
        // and periods removed, lowercased, last space-separated word.
        String previous = line.substring(0, matcher.start()).trim();
        String previousWord = "";
        previous = previous.replaceAll("[,.]", "");
        if (previous.length() > 0) {
            String[] line1 = previous.trim().toLowerCase(Locale.ENGLISH).split(" ");
            if (line1.length > 0) {
                previousWord = line1[line1.length - 1];
            }
        }
        return previousWord;
    }

    /**
     * processDmy
     *
     * @param matcher        正则表达式匹配器
     * @param day            日
     * @param month          月
     * @param year           年
     * @param line           匹配行
     * @param includeArticle 是否包含冠词
     * @return dmy
     */
    public String processDmy(Matcher matcher, Integer day, Integer month, Integer year, String line,
                             boolean includeArticle) {
        // An empty article argument turns on the second-to-last-word check. If the preceding word
        // is exactly "il" or "l'", the article is turned off so the output does not repeat it.
        String previousWord = checkPreviousWordsForArticle(matcher, line, "");
        if (previousWord.equals(ARTICLE) || previousWord.equals(CONTRACTED_ARTICLE)) {
            includeArticle = false;
        }
        // Branches are tried in this order: day with year, day with month, year with month, year
        // alone. The first branch never checks month for null, and any other combination returns
        // the matched text unchanged.
        if (null != year && null != day) { // dd mm yy
            int validyear = twoDigit2foreDigitYear(year);
            if (!isDateValid(day, month, validyear)) {
                // For an invalid full date, the matched text comes back with "il " removed and
                // periods turned into spaces: "il 31.02.2020" becomes "31 02 2020".
                return matcher.group().replaceAll(ARTICLE_SPACE, "").replaceAll("\\.", " ");
            }
            return includeArticle ? applyArticle(verbalizer.verbalizeDate(day, month, validyear)) :
                    verbalizer.verbalizeDate(day, month, validyear);
        } else if (null != day && null != month) { // day month
            if (!isDateValid(day, month, ONE_THOUSAND_YEAR)) {
                return matcher.group();
            }
            // This branch uses the plain "il" template rather than applyArticle, so a day starting
            // with a vowel gets no contracted form.
            return !includeArticle ? verbalizer.verbalizeDay(day, month) :
                    String.format(Locale.ROOT, TEMPLATE_WITH_ARTICLE, verbalizer.verbalizeDay(day, month));
        } else if (null != year && null != month) { // year month
            // A year and month are validated as the first day of that month.
            if (!isDateValid(1, month, year)) {
                return matcher.group();
            }
            return includeArticle ? applyArticle(verbalizer.verbalizeMonthYear(month, year)) :
                    verbalizer.verbalizeMonthYear(month, year);
        } else if (null != year) { // only year
            int validyear = twoDigit2foreDigitYear(year);
            // A lone year is converted but neither validated nor given an article.
            return verbalizer.verbalizeYear(validyear);
        }
        return matcher.group();
    }

    public String processRange(Matcher matcher, int year1, int year2) {
        // Equal or decreasing years leave the text unchanged: 2020 to 2019 returns the original
        // match.
        if (year1 >= year2) {
            return matcher.group();
        }
        return verbalizer.verbalizeRange(Integer.toString(year1), Integer.toString(year2));
    }

    public String processDmy(Matcher matcher, Integer dayMaybe, Integer monthMaybe, String line,
                             boolean includeArticle) {
        // With year null, only the day-and-month branch can verbalize. A null day with a month
        // falls through and returns the matched text.
        return processDmy(matcher, dayMaybe, monthMaybe, null, line, includeArticle);
    }
}
