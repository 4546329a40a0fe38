/*
 * Replaces Italian day ranges written as a from-word, start day, optional month name, to-word, end
 * day and required month name. The regex comes from the verbalizer's pattern boundaries, range
 * words and month names. replace reads the four captured pieces as strings and passes them
 * unconverted to verbalizeRange.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.italian.pattern;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * 日期范围模式：起始日 [月份] 到 结束日 月份
 */
public class DayRangeWrittenMonthPatternApplier extends AbstractItalianDatePatternApplier {
    public static final int START_DAY_GROUP = 1;

    public static final int START_MONTH_GROUP = 2;

    public static final int END_DAY_GROUP = 3;

    public static final int END_MONTH_GROUP = 4;

    // start, from-word, start day, optional start month, to-word, end day, end month, end
    public static final String PATTERN = "%s%s\\s*(\\d{1,2})\\s*(%s)?\\s*%s\\s*(\\d{1,2})\\s*(%s)%s";

    /**
     * 构造函数
     *
     * @param verbalizer       核心口语化器
     * @param constantPriority 优先级
     * @param curCalendar      当前日历
     */
    public DayRangeWrittenMonthPatternApplier(ItalianVerbalizer verbalizer, int constantPriority,
                                              Calendar curCalendar) {
        super(verbalizer, constantPriority, curCalendar);
        // Month names become one regex alternation and are inserted as written, so any regex
        // characters in them act as regex syntax.
        String monthItems = StringUtils.join("|", this.verbalizer.monthNames());
        // Placeholders fill in this order: pattern start, from-word, month list, to-word, month
        // list, pattern end. Group numbers 1 to 4 assume the verbalizer's pieces add no capture
        // groups of their own.
        init(String.format(Locale.ENGLISH, PATTERN, verbalizer.standardPatternStart(), verbalizer.fromWord(),
                monthItems, verbalizer.toWord(), monthItems, verbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String line) {
        Objects.requireNonNull(line);
        Objects.requireNonNull(matcher);
        String startDay = Utils.matcherGetOrDefault(matcher, START_DAY_GROUP, Utils.ORIGIN_STR, "");
        // The start month group is optional and may not take part in the match; these calls pass
        // the empty string for that case.
        String startMonth = Utils.matcherGetOrDefault(matcher, START_MONTH_GROUP, Utils.ORIGIN_STR, "");
        String endDay = Utils.matcherGetOrDefault(matcher, END_DAY_GROUP, Utils.ORIGIN_STR, "");
        String endMonth = Utils.matcherGetOrDefault(matcher, END_MONTH_GROUP, Utils.ORIGIN_STR, "");
        return verbalizer.verbalizeRange(startDay, startMonth, endDay, endMonth);
    }
}
