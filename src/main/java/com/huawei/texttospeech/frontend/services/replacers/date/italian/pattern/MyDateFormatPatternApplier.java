/*
 * Recognises month/year dates such as 3/2021, optionally led by a preposition and an article, and
 * rewrites them in words. The constructor assembles the regex and registers it with init. replace
 * parses month and year, calls processDmy without a day and restores the article in front of the
 * result.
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
 * Formatter used to find dates on pattern: Month/Year(M/Y).
 */
public class MyDateFormatPatternApplier extends AbstractItalianDatePatternApplier {
    public static final int PREPOSITION_GROUP = 1;
    public static final int ARTICLE_GROUP = 2;
    public static final int MONTH_GROUP = 3;
    public static final int YEAR_GROUP = 4;
    public static final String SEPARATORS = "[/]";

    public MyDateFormatPatternApplier(ItalianVerbalizer verbalizer, int twoDigits,
                                      Calendar currentDate) {
        super(verbalizer, twoDigits, currentDate);

        // Only a slash separates the parts, the month takes one or two digits and the year exactly
        // four, so "03/2021" matches but "03/21" and "3.2021" do not.
        StringBuilder pattern = SynthesisUtils.newBuilder("(?<=^|\\s)")
                .append(this.verbalizer.prepositionReg()).append("?")
                .append(this.verbalizer.articlesReg()).append("?")
                .append(String.format(Locale.ROOT, "(\\d{%s,%s})", 1, 2))
                .append(SEPARATORS)
                .append(String.format(Locale.ROOT, "(\\d{%s,%s})", 4, 4))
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
        Integer month = Utils.matcherGetOrDefault(matcher, MONTH_GROUP, Utils.PARSE_INT, null);
        Integer year = Utils.matcherGetOrDefault(matcher, YEAR_GROUP, Utils.PARSE_INT, null);
        // The day argument is null because this pattern captures no day.
        String result = processDmy(matcher, null, month, year, template, lackOfArticle);

        if (lackOfArticle) {
            return result;
        }

        // As in the day/month applier, a contracted article attaches without a space and any other
        // article with one.
        if (ItalianArticleSynthesizer.isContracted(articleInText)) {
            return StringUtils.join("", articleInText, result);
        }

        return StringUtils.join(" ", articleInText, result);
    }
}
