/*
 * Verbalizes a match score such as "2-1" when it comes four to eight words after a scoring word
 * (punto, segnare, punteggio). Only the score is rewritten, as "<left> a <right>", and the words
 * in between are kept. The constructor joins the pattern start, the lead-in from getScoreRegex,
 * the score pattern and the pattern end into one regex.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class ScoreNumberPattern extends AbstractItalianNumberPatternApplier {
    public static final int LONG_GROUP = 2;
    public static final int LEFT_GROUP = 3;
    public static final int RIGHT_GROUP = 4;
    public static final int MAX_DISTANCE = 8;
    public static final int MIN_DISTANCE = 4;
    /** this string defines the pattern of a number in score format: e.g. 1 - 0. */
    public static final String PATTERN = "((\\d+)\\s?[-\u2013]\\s?(\\d+))";
    public static final String SCORE_PHRASE_BEG = StringUtils.join("",
        "(", "?:", StringUtils.join("|", "[Pp]unto", "[Ss]egnare", "[Pp]unteggio"), ")");
    public static final String SCORE_PATTERN = "%s a %s";

    /**
     * Constructor
     * @param verbalizer - verbalizer for the words
     */
    public ScoreNumberPattern(final ItalianVerbalizer verbalizer) {
        super(verbalizer);
        final String regex = StringUtils.join("",
            verbalizer.standardPatternStart(),
            getScoreRegex(verbalizer),
            PATTERN,
            verbalizer.standardPatternEnd());
        init(regex);
    }

    /**
     * The lead-in is a non-capturing scoring word and one whitespace, then MIN_DISTANCE to
     * MAX_DISTANCE words of the verbalizer's letters, apostrophes or colons, each followed by one
     * whitespace. The repeated word is capturing group 1, so the score groups start at 2.
     */
    public static String getScoreRegex(final ItalianVerbalizer verbalizer) {
        return StringUtils.join("", SCORE_PHRASE_BEG, "\\s([", verbalizer.allCharactersReg(),
            "':", "]+\\s){", String.valueOf(MIN_DISTANCE), ",", String.valueOf(MAX_DISTANCE), "}");
    }

    @Override
    public String replace(final Matcher m, final String origin) {
        Objects.requireNonNull(m);
        final String longStr = Utils.matcherGetOrDefault(m, LONG_GROUP, Utils.ORIGIN_STR, "");
        final String left = Utils.matcherGetOrDefault(m, LEFT_GROUP, Utils.ORIGIN_STR, "");
        final String right = Utils.matcherGetOrDefault(m, RIGHT_GROUP, Utils.ORIGIN_STR, "");

        final String short1 = String.format(Locale.ITALIAN,
            SCORE_PATTERN,
            ((ItalianVerbalizer) verbalizer).verbalizeInteger(left, DEFAULT_META),
            ((ItalianVerbalizer) verbalizer).verbalizeInteger(right, DEFAULT_META));

        // Only the score text inside the whole match is swapped. For "punteggio finale della gara
        // era 3-0" the words stay, and "3-0" becomes the verbalized 3, " a ", then the verbalized
        // 0.
        return m.group().replace(longStr, short1);
    }

}
