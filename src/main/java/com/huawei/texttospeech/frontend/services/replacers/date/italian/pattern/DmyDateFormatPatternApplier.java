/*
 * Recognises day-month-year dates such as 12.03.2020 or 1/2/98, optionally led by a preposition
 * and an article, and rewrites them in words. The constructor builds the regex from verbalizer
 * fragments and passes it to init. replace rejects matches whose two separators differ, reads day,
 * month and year from the groups named by three mutable fields, delegates to processDmy and
 * re-attaches the article. The setters let a caller remap those groups before matching.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.italian.pattern;

import com.huawei.texttospeech.frontend.services.utils.StringFunction;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Formatter used to find dates on pattern: Day-M-Y/Day.M.Y/Day/M/Y
 */
public class DmyDateFormatPatternApplier extends AbstractItalianDatePatternApplier {
    /**
     * Group numbers assume the start, preposition and article fragments contribute no captures
     * beyond groups 1 and 2; the separators are captured so they can be compared.
     */
    public static final int PREPOSITION_GROUP = 1;
    public static final int ARTICLE_GROUP = 2;
    public static final int DAY = 3;
    public static final int SEPARATOR_FIRST_GROUP = 4;
    public static final int MONTH = 5;
    public static final int SEPARATOR_SECOND_GROUP = 6;
    public static final int YEAR = 7;
    public static final int MIN_MD_GROUP_LENGTH = 1;
    public static final int MAX_MD_GROUP_LENGTH = 2;
    public static final int MIN_Y_GROUP_LENGTH = 2;
    public static final int MAX_Y_GROUP_LENGTH = 4;
    /**
     * These default to the fixed day, month and year captures; setters may point them elsewhere,
     * e.g. setDayGroup(5) with setMonthGroup(3) reads 03/12/2020 as day 12, month 3.
     */
    public int dayGroup = DAY;
    public int monthGroup = MONTH;
    public int yearGroup = YEAR;

    public DmyDateFormatPatternApplier(ItalianVerbalizer verbalizer, int twoDigits,
                                       Calendar currentDate) {
        super(verbalizer, twoDigits, currentDate);

        String pattern = verbalizer.standardPatternStart()
                + verbalizer.prepositionReg() + "?"
                + verbalizer.articlesReg() + "?"
                + String.format(Locale.ROOT, "(\\d{%s,%s})", MIN_MD_GROUP_LENGTH, MAX_MD_GROUP_LENGTH)
                + "([\\.\\-/])"
                + String.format(Locale.ROOT, "(\\d{%s,%s})", MIN_MD_GROUP_LENGTH, MAX_MD_GROUP_LENGTH)
                + "([\\.\\-/])"
                + String.format(Locale.ROOT, "(\\d{%s,%s})", MIN_Y_GROUP_LENGTH, MAX_Y_GROUP_LENGTH)
                + verbalizer.standardPatternEnd();

        init(pattern);
    }


    @Override
    public String replace(final Matcher matcher, final String template) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(template);
        // The first separator is compared case-insensitively with the second: "12/03-2020" gives
        // true and is returned untouched, while "12.03.2020" gives false and continues.
        boolean diffSeparator = Utils.matcherGetOrDefault(matcher, SEPARATOR_FIRST_GROUP,
                new StringFunction<Boolean>() {
                    @Override
                    public Boolean exec(String el) {
                        return !el.equalsIgnoreCase(Utils.matcherGetOrDefault(matcher, SEPARATOR_SECOND_GROUP,
                                Utils.FIRST_STR, ""));
                    }
                }, Boolean.FALSE);

        if (diffSeparator) {
            return matcher.group();
        }

        String prepositionInText = Utils.matcherGetOrDefault(matcher, PREPOSITION_GROUP, Utils.ORIGIN_STR, "");
        String articleInText = Utils.matcherGetOrDefault(matcher, ARTICLE_GROUP, Utils.ORIGIN_STR, "");
        boolean lackOfArticle = articleInText.isEmpty();
        Integer day = Utils.matcherGetOrDefault(matcher, dayGroup, Utils.PARSE_INT, null);
        Integer month = Utils.matcherGetOrDefault(matcher, monthGroup, Utils.PARSE_INT, null);
        Integer year = Utils.matcherGetOrDefault(matcher, yearGroup, Utils.PARSE_INT, null);

        String result = processDmy(matcher, day, month, year, template, lackOfArticle);

        if (lackOfArticle) {
            return result;
        }

        // An article ending in a letter, such as "il", is followed by a space; one ending
        // otherwise, such as "l'", is joined directly.
        if (Character.isLetter(articleInText.charAt(articleInText.length() - 1))) {
            return StringUtils.join(" ", articleInText, result);
        }

        return StringUtils.join("", articleInText, result);
    }

    public void setDayGroup(final int dayGroup) {
        this.dayGroup = dayGroup;
    }

    public void setMonthGroup(final int monthGroup) {
        this.monthGroup = monthGroup;
    }

    public void setYearGroup(final int yearGroup) {
        this.yearGroup = yearGroup;
    }
}
