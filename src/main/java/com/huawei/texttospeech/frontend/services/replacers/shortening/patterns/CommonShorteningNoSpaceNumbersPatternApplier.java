/*
 * Replaces a shortening that comes right before digits and leaves the digits in place. Each
 * constructor builds a regex and passes it to init. The regex holds the verbalizer's standard
 * start, a capturing group of "|"-joined shortenings, and a lookahead that needs one to
 * maxNumbersLength digits. String and list constructors give one fixed replacement word. Map
 * constructors use the keys as the alternatives, leave replaceWord empty, and look up each
 * replacement in the map.
 */
package com.huawei.texttospeech.frontend.services.replacers.shortening.patterns;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Pattern applier that replaces a shortening directly followed by digits
 */
public class CommonShorteningNoSpaceNumbersPatternApplier extends AbstractPatternApplier {
    public static final int DEFAULT_MAX_NUMBERS_LENGTH = 4;

    /**
     * The shortenings go into the regex unescaped, so each alternative is regex syntax. The
     * lookahead keeps the digits out of the match, so the new word lands directly before them and
     * no space is added here; in "No12" only "No" is replaced and "12" follows the replacement.
     */
    public static final String PATTERN = "%s(%s)(?=\\d{1,%s})";

    public final int maxNumbersLength;

    public final String replaceWord;

    public final String shortening;

    /**
     * Stays empty for the string and list constructors, which makes replace return replaceWord.
     * The map constructors set it only after the delegated constructor has already compiled the
     * regex from the keys.
     */
    public Map<String, String> replacementMap = Collections.emptyMap();

    /**
     * Constructor for CommonShorteningNoSpaceNumbersPatternApplier
     *
     * @param abstractVerbalizer verbalizer instance containing patterns
     * @param replaceWord string to replace to
     * @param shortening words (string with '|')
     * @param maxNumbersLength max length of number to be captured
     */
    public CommonShorteningNoSpaceNumbersPatternApplier(Verbalizer abstractVerbalizer, String shortening,
                                                        String replaceWord, int maxNumbersLength) {
        super(abstractVerbalizer);
        this.replaceWord = replaceWord;
        this.maxNumbersLength = maxNumbersLength;
        this.shortening = shortening;
        this.init(String.format(Locale.ENGLISH, PATTERN, abstractVerbalizer.standardPatternStart(), shortening,
            maxNumbersLength));
    }

    /**
     * Constructor for CommonShorteningNoSpaceNumbersPatternApplier
     *
     * @param abstractVerbalizer verbalizer instance containing patterns
     * @param replaceWord string to replace to
     * @param shortening words (string with '|')
     */
    public CommonShorteningNoSpaceNumbersPatternApplier(Verbalizer abstractVerbalizer, String shortening,
                                                        String replaceWord) {
        this(abstractVerbalizer, shortening, replaceWord, DEFAULT_MAX_NUMBERS_LENGTH);
    }

    public CommonShorteningNoSpaceNumbersPatternApplier(Verbalizer abstractVerbalizer, List<String> wrongInputForms,
                                                        String replaceWord) {

        this(abstractVerbalizer, StringUtils.join("|", wrongInputForms), replaceWord, DEFAULT_MAX_NUMBERS_LENGTH);
    }

    public CommonShorteningNoSpaceNumbersPatternApplier(Verbalizer abstractVerbalizer, List<String> wrongInputForms,
                                                        String replaceWord, int maxNumbersLength) {
        this(abstractVerbalizer, StringUtils.join("|", wrongInputForms), replaceWord, maxNumbersLength);
    }

    public CommonShorteningNoSpaceNumbersPatternApplier(Verbalizer abstractVerbalizer,
                                                        Map<String, String> replacementMap, int maxNumbersLength) {
        this(abstractVerbalizer, StringUtils.join("|", replacementMap.keySet()), "", maxNumbersLength);

        // unmodifiableMap wraps the caller's map as a view, so later changes reach the lookup. The
        // regex, though, holds only the keys present now, so keys added later are never matched.
        this.replacementMap = Collections.unmodifiableMap(replacementMap);
    }

    public CommonShorteningNoSpaceNumbersPatternApplier(Verbalizer abstractVerbalizer,
                                                        Map<String, String> replacementMap) {
        this(abstractVerbalizer, StringUtils.join("|", replacementMap.keySet()), "", DEFAULT_MAX_NUMBERS_LENGTH);

        this.replacementMap = Collections.unmodifiableMap(replacementMap);
    }

    @Override
    public String replace(Matcher matcher, String sentence) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(sentence);
        String rightWord = replaceWord;

        if (!replacementMap.isEmpty()) {
            // The lookup key is the whole match (group 0), not group 1, so a replacement is found
            // only when the matched text equals a key exactly.
            String shorteningGroup = matcher.group();
            rightWord = replacementMap.get(shorteningGroup);
        }

        return rightWord;
    }
}
