/*
 * Verbalizes Italian day ranges where each day can have its own preposition and article, and the
 * end day must be followed by a month name. replace handles the start and end parts the same way.
 * It converts the day digits to words with a shared ItalianMetaNumber and asks the article
 * synthesizer for the article from the captured preposition and article. It joins that article to
 * the day words, then adds the month. The two parts are joined with a space.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.italian.pattern;

import com.huawei.hms.mlkit.tts.synthesis.StringConcat;
import com.huawei.texttospeech.frontend.services.grammar.italian.ItalianArticleSynthesizer;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Calendar;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * 日期范围模式：[介词][冠词]起始日 [月份] [介词][冠词]结束日 月份
 */
public class DayWrittenMonthRangePatternApplier extends AbstractItalianDatePatternApplier {
    public static final int START_PREPOSITION_GROUP = 1;

    public static final int START_ARTICLE_GROUP = 2;

    public static final int START_DAY_GROUP = 3;

    public static final int START_MONTH_GROUP = 4;

    public static final int END_PREPOSITION_GROUP = 5;

    public static final int END_ARTICLE_GROUP = 6;

    public static final int END_DAY_GROUP = 7;

    public static final int END_MONTH_GROUP = 8;

    /**
     * 构造函数
     *
     * @param verbalizer        核心口语化器
     * @param constantPriority  优先级
     * @param currentCalendar   当前日历
     */
    public DayWrittenMonthRangePatternApplier(ItalianVerbalizer verbalizer, int constantPriority,
                                              Calendar currentCalendar) {
        super(verbalizer, constantPriority, currentCalendar);
        String monthItems = StringUtils.join("|", this.verbalizer.monthNames());
        // The group constants 1 to 8 assume prepositionReg and articlesReg each add exactly one
        // capture group. Exactly one whitespace character must sit between a day and its month.
        String pattern = this.verbalizer.standardPatternStart() + verbalizer.prepositionReg()
                + verbalizer.articlesReg() + "?(\\d{1,2})\\s(" + monthItems + ")?\\s?"
                + verbalizer.prepositionReg() + verbalizer.articlesReg() + "?(\\d{1,2})\\s("
                + monthItems + ")" + this.verbalizer.standardPatternEnd();
        init(pattern);
    }

    @Override
    public String replace(Matcher matcher, String line) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(line);
        // One meta object serves both days, which is why its number is set again before the end
        // part.
        ItalianMetaNumber meta = new ItalianMetaNumber();
        String startPreposition = Utils.matcherGetOrDefault(matcher, START_PREPOSITION_GROUP,
                Utils.ORIGIN_STR, "");
        String startArticle = Utils.matcherGetOrDefault(matcher, START_ARTICLE_GROUP, Utils.ORIGIN_STR, "");
        String startDay = Utils.matcherGetOrDefault(matcher, START_DAY_GROUP, Utils.ORIGIN_STR, "");
        String startMonth = Utils.matcherGetOrDefault(matcher, START_MONTH_GROUP, Utils.ORIGIN_STR, "");
        // parseLong cannot fail here because the group only matches one or two digits. The day is
        // turned into words before the article is requested.
        startDay = verbalizer.numberToWords().convert(Long.parseLong(startDay), meta);
        ItalianArticleSynthesizer articleSynthesizer = verbalizer.getArticleSynthesizer();
        // Setting the number after conversion and before the article lookup means the synthesizer
        // always sees number 1.
        meta.setNumber(1);
        // The article and the day words are concatenated with no separator; only the month is
        // joined with a space.
        String startPartText = StringUtils.join(" ", StringConcat.concat(
                articleSynthesizer.getDefiniteArticle(startPreposition, startArticle, meta, "", startDay),
                startDay), startMonth);
        String endPreposition = Utils.matcherGetOrDefault(matcher, END_PREPOSITION_GROUP, Utils.ORIGIN_STR, "");
        String endArticle = Utils.matcherGetOrDefault(matcher, END_ARTICLE_GROUP, Utils.ORIGIN_STR, "");
        String endDay = Utils.matcherGetOrDefault(matcher, END_DAY_GROUP, Utils.ORIGIN_STR, "");
        String endMonth = Utils.matcherGetOrDefault(matcher, END_MONTH_GROUP, Utils.ORIGIN_STR, "");
        endDay = verbalizer.numberToWords().convert(Long.parseLong(endDay), meta);
        // Resets the shared meta after converting the end day, matching the order used for the
        // start part.
        meta.setNumber(1);
        String endPartText = StringUtils.join(" ", StringConcat.concat(
                articleSynthesizer.getDefiniteArticle(endPreposition, endArticle, meta, "", endDay),
                endDay), endMonth);
        return StringUtils.join(" ", startPartText, endPartText);
    }
}
