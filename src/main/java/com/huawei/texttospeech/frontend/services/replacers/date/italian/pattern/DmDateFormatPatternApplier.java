/*
 * Recognises day/month dates written as two digits, a slash or dot, and two more digits,
 * optionally led by a preposition and an article. The constructor builds the regex from the
 * verbalizer's fragments and registers it through init. replace parses the captures, passes day
 * and month to the inherited processDmy and puts the matched article back in front of the words.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.italian.pattern;

import com.huawei.hms.mlkit.tts.synthesis.SynthesisUtils;
import com.huawei.texttospeech.frontend.services.grammar.italian.ItalianArticleSynthesizer;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Formatter used to find dates on pattern: Day/Month(D/M).
 */
public class DmDateFormatPatternApplier extends AbstractItalianDatePatternApplier {
    /**
     * These group numbers assume the preposition and article fragments each add exactly one
     * capturing group, so the day and month digits land in groups 3 and 4.
     */
    public static final int PREPOSITION_GROUP = 1;
    public static final int ARTICLE_GROUP = 2;
    public static final int DAY_GROUP = 3;
    public static final int MONTH_GROUP = 4;
    /**
     * Minimum and maximum are equal, so day and month must each be two digits: "05/03" matches
     * while "5/3" does not.
     */
    public static final int MIN_MD_GROUP_LENGTH = 2;
    public static final int MAX_MD_GROUP_LENGTH = 2;
    public static final String SEPARATORS = "[/.]";

    public DmDateFormatPatternApplier(ItalianVerbalizer verbalizer, int twoDigits,
                                      Calendar currentDate) {
        super(verbalizer, twoDigits, currentDate);

        // The lookbehind anchors the match at the start of the text or after whitespace.
        StringBuilder pattern = SynthesisUtils.newBuilder("(?<=^|\\s)")
                .append(this.verbalizer.prepositionReg()).append("?")
                .append(this.verbalizer.articlesReg()).append("?")
                .append(String.format(Locale.ROOT, "(\\d{%s,%s})", MIN_MD_GROUP_LENGTH, MAX_MD_GROUP_LENGTH))
                .append(SEPARATORS)
                .append(String.format(Locale.ROOT, "(\\d{%s,%s})", MIN_MD_GROUP_LENGTH, MAX_MD_GROUP_LENGTH))
                .append(this.verbalizer.standardPatternEnd());

        init(pattern.toString());
    }

    @Override
    public String replace(final Matcher matcher, final String template) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(template);

        String prepositionInText = Utils.matcherGetOrDefault(matcher, PREPOSITION_GROUP, Utils.ORIGIN_STR, "");
        String articleInText = Utils.matcherGetOrDefault(matcher, ARTICLE_GROUP, Utils.ORIGIN_STR, "");
        boolean lackOfArticle = articleInText.isEmpty();
        Integer day = Utils.matcherGetOrDefault(matcher, DAY_GROUP, Utils.PARSE_INT, null);
        Integer month = Utils.matcherGetOrDefault(matcher, MONTH_GROUP, Utils.PARSE_INT, null);

        // A pair that fails the check against the stored two-digit current year leaves the matched
        // text unchanged.
        if (!isDateValid(day, month, twoDigitscurrentYear)) {
            return matcher.group();
        }
        
        String result = processDmy(matcher, day, month, template, lackOfArticle);

        if (lackOfArticle) {
            return result;
        }

        // A contracted article is glued straight onto the words; any other article gets one space.
        if (ItalianArticleSynthesizer.isContracted(articleInText)) {
            return StringUtils.join("", articleInText, result);
        }

        return StringUtils.join(" ", articleInText, result);
    }
}
