/*
 * Rewrites a one- or two-digit hour after 'a' or 'A', with an optional article, as the Italian
 * definite-article form followed by the hour in words.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.italian.patterns;

import com.huawei.texttospeech.frontend.services.grammar.italian.ItalianArticleSynthesizer;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Italian AtHour replacer
 * Verbalizes an hour after the preposition "a", adding the definite article
 *
 */
public class AtHourPatternApplier extends AbstractItalianTimePatternApplier {

    /**
     * The lookbehind skips a match that comes right after 'di', a space, one digit and a space.
     * The last group keeps the trailing space together with a dot, a comma or the end of text.
     */
    public static final String PATTERN = "%s(?<!di\\s\\d\\s)([Aa])%s?\\s+(\\d{1,2})(\\s[.,]|\\s$)";
    public static final int PREPOSITION_GROUP = 1;
    /**
     * These indices assume the standard start pattern adds no capturing group and the articles
     * regex adds exactly one.
     */
    public static final int ARTICLE_GROUP = 2;
    public static final int HOUR_GROUP = 3;

    public AtHourPatternApplier(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(String.format(Locale.ROOT, PATTERN,
            verbalizer.standardPatternStart(), verbalizer.articlesReg()));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(input);
        ItalianMetaNumber defaultCase = new ItalianMetaNumber(
            true,
            GenderEuropean.FEMININE,
            1);
        ItalianArticleSynthesizer articleSynthesizer = verbalizer.getArticleSynthesizer();

        int hour = Utils.matcherGetOrDefault(matcher, HOUR_GROUP, Utils.PARSE_INT, 0);
        // If isTimeValid rejects the hour, the whole match is left as written.
        if (!isTimeValid(hour, 0, 0)) {
            return matcher.group();
        }
        String preposition = Utils.matcherGetOrDefault(matcher, PREPOSITION_GROUP, Utils.ORIGIN_STR, "");
        String article = Utils.matcherGetOrDefault(matcher, ARTICLE_GROUP, Utils.ORIGIN_STR, "");
        String wordifiedHour = verbalizer.numberToWords().convert(hour, defaultCase);
        // Example: 'a 3 .' gives preposition 'a', no article and hour 3. The synthesizer builds
        // the article from those and the hour word, the word follows, and ' .' from the last group
        // is appended so the punctuation survives.
        return StringUtils.join("",
            articleSynthesizer.getDefiniteArticle(preposition, article,
                defaultCase, "", wordifiedHour), wordifiedHour) + matcher.group(HOUR_GROUP + 1);
    }
}
