/*
 * Verbalizes an Italian date made of a day, a full or short month name, and an optional three- or
 * four-digit year. A preposition and article may come before it. replace turns the month name into
 * an index with the verbalizer. It sends day, month and year through processDmy with
 * includeArticle false, then asks the article synthesizer for a definite article. The synthesizer
 * is given the preposition, the article and the word found before the match. That article is
 * placed directly in front of the verbalized text.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.italian.pattern;

import com.huawei.texttospeech.frontend.services.grammar.italian.ItalianArticleSynthesizer;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class DayWrittenMonthYearDateFormatPatternApplier extends AbstractItalianDatePatternApplier {
    /**
     * Hides the base class SEPARATORS, which has a capture group, and adds whitespace. Keeping
     * this one without a group keeps the group numbers 1 to 5 correct.
     */
    public static final String SEPARATORS = "[\\.\\-/\\s]";

    public static final int PREPOSITION_GROUP = 1;

    public static final int ARTICLE_GROUP = 2;

    public static final int DAY_GROUP = 3;

    public static final int MONTH_GROUP = 4;

    public static final int YEAR_GROUP = 5;

    /**
     * 构造函数
     *
     * @param verbalizer        核心口语化器
     * @param constantPriority  优先级
     * @param curCalendar       当前日历
     */
    public DayWrittenMonthYearDateFormatPatternApplier(ItalianVerbalizer verbalizer, int constantPriority,
                                                       Calendar curCalendar) {
        super(verbalizer, constantPriority, curCalendar);

        // Full month names come before short ones in the alternation, and Java tries alternatives
        // in order, so a full name is matched first when it fits.
        String monthItems = StringUtils.join("|", StringUtils.join("|", verbalizer.monthNames()),
                StringUtils.join("|", verbalizer.shortMonthNames()));
        // The year group also captures its optional leading separator, and the group's trailing
        // "?" makes the whole year optional.
        init(verbalizer.standardPatternStart() + verbalizer.prepositionReg() + "?" + verbalizer.articlesReg() + "?"
                + String.format(Locale.ROOT, DIGIT_PATTERN, MIN_MD_GROUP_LENGTH, MAX_MD_GROUP_LENGTH) + SEPARATORS
                + "?" + "(" + monthItems + ")" + "(" + SEPARATORS + "?"
                + "\\d{" + MIN_Y_GROUP_LENGTH + "," + MAX_Y_GROUP_LENGTH + "}" + ")?"
                + verbalizer.standardPatternEnd());
    }

    @Override
    public String replace(Matcher matcher, String line) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(line);
        ItalianMetaNumber meta = new ItalianMetaNumber();
        String preposition = Utils.matcherGetOrDefault(matcher, PREPOSITION_GROUP, Utils.ORIGIN_STR, "");
        String article = Utils.matcherGetOrDefault(matcher, ARTICLE_GROUP, Utils.ORIGIN_STR, "");
        ItalianArticleSynthesizer articleSynthesizer = verbalizer.getArticleSynthesizer();
        Integer day = Utils.matcherGetOrDefault(matcher, DAY_GROUP, Utils.PARSE_INT, null);
        String monthName = Utils.getMatcher(matcher, MONTH_GROUP);
        // A null month name yields a null month instead of calling monthStr2Idx.
        Integer month = monthName != null ? Integer.valueOf(verbalizer.monthStr2Idx(monthName)) : null;
        // skip the leading separator
        String yearName = Utils.getMatcher(matcher, YEAR_GROUP);
        Integer year = yearName != null ? Integer.valueOf(Integer.parseInt(yearName.substring(1))) : null;
        // includeArticle is false because the article is added separately below. An invalid date
        // makes processDmy return the original matched text, which still gets the article added.
        String verbalizable = processDmy(matcher, day, month, year, line, false);
        // The captured article is passed in, so a second-to-last-word search only runs when no
        // article was captured.
        String articleSynthed = articleSynthesizer.getDefiniteArticle(preposition, article, meta,
                checkPreviousWordsForArticle(matcher, line, article), verbalizable);
        return StringUtils.join(" ", StringUtils.join("", articleSynthed, verbalizable));
    }
}
