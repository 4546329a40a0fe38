package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.StringFunction;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Verbalizes a number glued to short letter runs, such as "A4" or "80enne". The word-boundary
 * lookarounds make the whole token the match.
 */
public class OtherNumberPattern extends AbstractItalianNumberPatternApplier {
    // group containing characters before the number itself
    public static final int LETTERS_BEFORE_GROUP = 1;

    // group containing characters after the number itself
    public static final int LETTERS_AFTER_GROUP = 3;

    // group containing the actual number we need to verbalize
    public static final int NUMBERS_GROUP = 2;

    // maximal length of string before or after the number that
    // is spelled character by character
    public static final int MAX_AFFIX_LENGTH = 2;

    // if such postfix is present, we resolve it as an additional syllable rather than another word
    public static final String YEARS_POSTFIX = "enne";


    /**
     * actual constructor, sets pattern up
     *
     * @param verbalizer verbalizer for the words
     */
    public OtherNumberPattern(final ItalianVerbalizer verbalizer) {
        super(verbalizer);
        final String regex = String.format(
                Locale.ROOT, "(?<=\\b)([%s]*)(\\d+)([%s]*)(?=\\b)", verbalizer.allCharactersReg(), verbalizer.allCharactersReg());
        init(regex);
    }

    /**
     * actual replace method, applied once a regex matcher has been found
     *
     * @param m - regex matcher that has found a number pattern
     * @param origin - origin string
     * @return - replaced string
     */
    @Override
    public String replace(final Matcher m, final String origin) {
        Objects.requireNonNull(m);
        // gets letters before and after the number itself
        final String lettersBefore = Utils.matcherGetOrDefault(m, LETTERS_BEFORE_GROUP, Utils.ORIGIN_STR, "");
        String lettersAfter = Utils.matcherGetOrDefault(m, LETTERS_AFTER_GROUP, Utils.ORIGIN_STR, "");
        // gets number and verbalizes it
        String number = Utils.matcherGetOrDefault(m, NUMBERS_GROUP, new StringFunction<String>() {
            @Override
            public String exec(final String str) {
                return ((ItalianVerbalizer) verbalizer).verbalizeInteger(str, new ItalianMetaNumber());
            }
        }, "");
        // The number group is mandatory, so an empty result means verbalization produced nothing,
        // and the token is left as written. This check also keeps the substring below from running
        // on an empty string.
        if (number.isEmpty()) {
            return m.group();
        }
        // if years postfix, equates it to last syllable of the number
        if (lettersAfter.equalsIgnoreCase(YEARS_POSTFIX)) {
            // Drops the final letter of the spoken number before appending the suffix: if the
            // verbalizer gives "ottanta", "80enne" becomes "ottantenne".
            number = StringUtils.join("", number.substring(0, number.length() - 1), lettersAfter);
            lettersAfter = "";
        }
        // only spells groups of characters if length is up to 2
        final String first = lettersBefore.length() <= MAX_AFFIX_LENGTH
                ? verbalizer.spellUppercaseWordCharacterwise(lettersBefore)
                : lettersBefore;
        final String second = lettersAfter.length() <= MAX_AFFIX_LENGTH
                ? verbalizer.spellUppercaseWordCharacterwise(lettersAfter) : lettersAfter;
        // Trimming removes the outer spaces the join leaves when an affix comes out empty.
        return StringUtils.join(" ", first, number, second).trim();
    }
}
