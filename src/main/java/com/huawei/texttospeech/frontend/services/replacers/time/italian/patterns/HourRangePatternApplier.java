/*
 * Spells out a range of two hours, each written as a preposition, an optional article and a one-
 * or two-digit number, as two Italian phrases, then restores the ending the match closed with. The
 * constructor chains the verbalizer's preposition and article regexes twice around the two
 * numbers. replace reads both halves by group number, rejects ranges introduced by "di" or holding
 * an invalid hour, builds an article plus number words for each side and joins them with a space.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.italian.patterns;

import com.huawei.texttospeech.frontend.services.grammar.italian.ItalianArticleSynthesizer;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Objects;
import java.util.regex.Matcher;

public class HourRangePatternApplier extends AbstractItalianTimePatternApplier {
    /**
     * A left preposition equal to this, ignoring case, marks the numbers as not a time range, so
     * the match is returned untouched.
     */
    public static final String NOT_TIME_PREPOSITION = "di";

    //there are hints in form of "tra", "alle" or something like that in the left
    public static final int PREPOSITION_LEFT_GROUP = 1;
    /**
     * Groups 1 to 3 and 4 to 6 assume the preposition and article regexes each contribute exactly
     * one capturing group, in that order.
     */
    public static final int ARTICLE_LEFT_GROUP = 2;
    public static final int TIME_LEFT_GROUP = 3;

    //in the right
    public static final int PREPOSITION_RIGHT_GROUP = 4;
    public static final int ARTICLE_RIGHT_GROUP = 5;
    public static final int TIME_RIGHT_GROUP = 6;

    /**
     * The " ore", comma, period or space that ends the match; replace puts it back after the
     * hours.
     */
    public static final int TIME_WORD_GROUP = 7;

    public HourRangePatternApplier(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(
                this.verbalizer.standardPatternStart()
                        + verbalizer.prepositionReg()
                        + verbalizer.articlesReg() + "?(\\d{1,2})\\s"
                        + verbalizer.prepositionReg()
                        + verbalizer.articlesReg() + "?(\\d{1,2})"
                        + "(\\s+ore|[.,]|\\s$)"
                        + this.verbalizer.standardPatternEnd()
        );
    }

    @Override
    public String replace(Matcher matcher, String sentence) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(sentence);

        String leftPreposition = Utils.matcherGetOrDefault(matcher, PREPOSITION_LEFT_GROUP, Utils.ORIGIN_STR, "");

        if (leftPreposition.equalsIgnoreCase(NOT_TIME_PREPOSITION)) return matcher.group();

        // One feminine meta serves both hours, so number words and articles agree in gender on
        // both sides.
        ItalianMetaNumber meta = new ItalianMetaNumber(
                Boolean.TRUE,
                GenderEuropean.FEMININE,
                1);

        ItalianArticleSynthesizer articleSynthesizer = verbalizer.getArticleSynthesizer();

        int leftHour = Utils.matcherGetOrDefault(matcher, TIME_LEFT_GROUP, Utils.PARSE_INT, 0);
        int rightHour = Utils.matcherGetOrDefault(matcher, TIME_RIGHT_GROUP, Utils.PARSE_INT, 0);

        // The inherited check sees only the hour, with minutes and seconds zero; if either side
        // fails, no text is changed.
        if (!isTimeValid(leftHour, 0, 0) || !isTimeValid(rightHour, 0, 0)) {
            return matcher.group();
        }

        String leftArticle = Utils.matcherGetOrDefault(matcher, ARTICLE_LEFT_GROUP, Utils.ORIGIN_STR, "");
        String leftWords = verbalizer.numberToWords().convert(leftHour, meta);

        // The article comes from the preposition, the matched article and the spelled-out number,
        // and it stands in for both in the output: the preposition and article text of the match
        // are not copied over.
        String leftHourStr = StringUtils.join(
                "",
                articleSynthesizer.getDefiniteArticle(leftPreposition, leftArticle, meta, "", leftWords),
                leftWords);

        String rightPreposition = Utils.matcherGetOrDefault(matcher, PREPOSITION_RIGHT_GROUP, Utils.ORIGIN_STR, "");
        String rightArticle = Utils.matcherGetOrDefault(matcher, ARTICLE_RIGHT_GROUP, Utils.ORIGIN_STR, "");
        String rightWords = verbalizer.numberToWords().convert(rightHour, meta);
        String rightHourStr = StringUtils.join("",
                articleSynthesizer.getDefiniteArticle(rightPreposition, rightArticle, meta, "", rightWords),
                rightWords
        );

        // The result is the left phrase, one space, the right phrase, then the matched ending.
        return StringUtils.join(" ", leftHourStr, rightHourStr) + matcher.group(TIME_WORD_GROUP);
    }
}
