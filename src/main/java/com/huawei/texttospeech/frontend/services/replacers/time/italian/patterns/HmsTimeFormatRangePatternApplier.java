/*
 * Reads a hyphen-joined range of two clock times, each with optional seconds, and says it as an
 * Italian from-to phrase. Each end is checked and verbalized through processHms. Its definite
 * article comes separately from the article synthesizer, built from the verbalizer's from or to
 * word.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.italian.patterns;

import com.huawei.texttospeech.frontend.services.grammar.italian.ItalianArticleSynthesizer;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.regex.Matcher;

/**
 *
 * Italian HmsRange replacer
 * Parse time ranges in text like: 9:00 - 10:00
 *
 */
public class HmsTimeFormatRangePatternApplier extends AbstractItalianTimePatternApplier {

    /**
     * Groups 1 to 3 hold the start and 4 to 6 the end. The seconds groups may be empty. The
     * indices assume the standard start pattern adds no capturing group.
     */
    public static final int START_HOUR_GROUP = 1;
    public static final int START_MINUTE_GROUP = 2;
    public static final int START_SECOND_GROUP = 3;
    public static final int END_HOUR_GROUP = 4;
    public static final int END_MINUTE_GROUP = 5;
    public static final int END_SECOND_GROUP = 6;

    /**
     * Creates the Hms time replacer.
     *
     * @param verbalizer verbalizer
     */
    public HmsTimeFormatRangePatternApplier(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(this.verbalizer.standardPatternStart()
            + "(\\d{1,2}):(\\d{2})(?::\\s?(\\d{2})?)?\\s?-\\s?"
            + "(\\d{1,2}):(\\d{2})(?::\\s?(\\d{2})?)?" + this.verbalizer.standardPatternEnd());
    }

    @Override
    public String replace(Matcher matcher, String input) {
        ItalianArticleSynthesizer articleSynthesizer = verbalizer.getArticleSynthesizer();
        ItalianMetaNumber defaultCase = new ItalianMetaNumber(
            true,
            GenderEuropean.FEMININE,
            1);

        Integer startHour = Utils.matcherGetOrDefault(matcher, START_HOUR_GROUP, Utils.PARSE_INT, null);
        Integer startMinutes = Utils.matcherGetOrDefault(matcher, START_MINUTE_GROUP, Utils.PARSE_INT, null);
        Integer startSeconds = Utils.matcherGetOrDefault(matcher, START_SECOND_GROUP, Utils.PARSE_INT, null);

        String wordifiedStartHour = verbalizer.numberToWords().convert(startHour, defaultCase);
        // processHms runs with its default group 1. substring(3) drops the three characters of the
        // 'le ' prefix that its article template adds.
        String startTime = processHms(
            matcher, startHour, startMinutes, startSeconds, input
        ).substring(3);

        String startArticle = articleSynthesizer.getDefiniteArticle(
            verbalizer.fromWord(), "", defaultCase, "", wordifiedStartHour
        );

        Integer endHour = Utils.matcherGetOrDefault(matcher, END_HOUR_GROUP, Utils.PARSE_INT, null);
        Integer endMinutes = Utils.matcherGetOrDefault(matcher, END_MINUTE_GROUP, Utils.PARSE_INT, null);
        Integer endSeconds = Utils.matcherGetOrDefault(matcher, END_SECOND_GROUP, Utils.PARSE_INT, null);

        String wordifiedEndHour = verbalizer.numberToWords().convert(endHour, defaultCase);

        // Group 1 is passed here too, so the end time's article decision also looks at the words
        // before the start hour.
        String endTime = processHms(
            matcher, endHour, endMinutes, endSeconds, input
        ).substring(3);

        String endArticle = articleSynthesizer.getDefiniteArticle(
            verbalizer.toWord(), "", defaultCase, "", wordifiedEndHour
        );

        // Empty parts leave no stray space at either end, because of the trim.
        return StringUtils.join(" ", startArticle, startTime, endArticle, endTime).trim();
    }
}
