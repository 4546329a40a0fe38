/*
 * Matches a single ASCII letter stuck directly to a run of digits, such as 'n1500' or 'N1', with a
 * separator character on both sides, and splits the letter from the digits. getContextMeta builds
 * the meta for the digits from the right context. When the value leaves remainder 1 modulo 20, it
 * takes the gender of the following noun. replace only inserts a space between the letter and the
 * digits and does not convert the number, so 'n1500' becomes 'n 1500'.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.french.pattern;

import com.huawei.hms.mlkit.tts.synthesis.StringConcat;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.annotators.french.FrenchGenderAnnotator;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;

import java.util.regex.Matcher;

/**
 * Handle the standalone integers preceded by a single letter prefix, like n1500 or N1, in French language
 */
public class FrenchCardinalNumberWithLetterPrefixApplier extends AbstractPatternApplierWithMeta<FrenchMetaNumber> {
    /**
     * Digit group used as the anchor for context lookups. It is the same group as NUMBER_GROUP.
     */
    public static final int ENTITY_MATCHER_GROUP = 2;

    /**
     * The single letter prefix, like n in n1500, N in N1, …
     */
    public static final int PREFIX_GROUP = 1;

    /**
     * The group that gets the integer number from the string
     */
    public static final int NUMBER_GROUP = 2;

    public static final Long DIVIDER_TO_DETECT_RESIDUAL_ONE = 20L;
    public static final Long ONE = 1L;
    public static final GenderEuropean DEFAULT_GENDER = GenderEuropean.MASCULINE;
    public final FrenchVerbalizer verbalizer;
    public final LinguisticContextFetcher contextFetcher;
    public final FrenchGenderAnnotator genderAnnotator;

    public FrenchCardinalNumberWithLetterPrefixApplier(
        FrenchVerbalizer verbalizer,
        LinguisticContextFetcher contextFetcher,
        FrenchGenderAnnotator genderAnnotator) {
        // The lookbehind rejects a prefix letter that follows a digit or a character of the
        // verbalizer's alphabet. The lookahead rejects digits that run on into either kind of
        // character. A match therefore needs a separator on both sides.
        super("(?<=[^" + verbalizer.allCharactersReg() + "0-9])"
                + "([A-Za-z])"
                + "(\\d+)(?=[^" + verbalizer.allCharactersReg() + "0-9])", NUMBER_GROUP);
        init("(?<=[^" + verbalizer.allCharactersReg() + "0-9])"
                + "([A-Za-z])"
                + "(\\d+)(?=[^" + verbalizer.allCharactersReg() + "0-9])", NUMBER_GROUP);
        this.verbalizer = verbalizer;
        this.contextFetcher = contextFetcher;
        this.genderAnnotator = genderAnnotator;
    }

    /**
     * Takes the tag of the word right after the digits. It falls back to the annotator's default
     * tag and then to masculine, so the result is never null.
     */
    public GenderEuropean getContextGender(TokenizedText tokenizedText, Matcher matcher) {
        String noun = contextFetcher.fetchRightContextWord(
            tokenizedText,
            matcher,
            entityGroup(),
            1);
        GenderEuropean gender = null;
        if (noun != null) {
            gender = genderAnnotator.getTag(noun);
        }

        if (gender == null) {
            gender = genderAnnotator.getDefaultTag();
        }

        if (gender == null) {
            gender = DEFAULT_GENDER;
        }

        return gender;
    }

    @Override
    public FrenchMetaNumber getContextMeta(TokenizedText tokenizedText, Matcher matcher) {
        GramNumberEuropean gramNumber = GramNumberEuropean.SINGULAR;
        GenderEuropean gender = DEFAULT_GENDER;
        boolean spellOutOne = true;
        boolean spellOutZero;

        final String nextWord = contextFetcher.fetchRightContextWord(
            tokenizedText,
            matcher,
            NUMBER_GROUP,
            1
        );

        // Example: 'N21' gives 21 % 20 = 1, so the gender comes from the next word. 'n1500' gives
        // 0 and stays masculine. Digits beyond the long range make valueOf throw
        // NumberFormatException.
        Long number = Long.valueOf(matcher.group(this.entityGroup()));
        Long divisionReminder = number % DIVIDER_TO_DETECT_RESIDUAL_ONE;
        if (ONE.equals(divisionReminder)) {
            gender = getContextGender(tokenizedText, matcher);
        }
        // spellOutZero is true only for digit runs written with a leading zero, such as 'n05'.
        spellOutZero = matcher.group(NUMBER_GROUP).startsWith("0");

        return new FrenchMetaNumber(gramNumber, gender, true, spellOutOne, spellOutZero, true, nextWord);
    }

    @Override
    public String replace(Matcher matcher, FrenchMetaNumber meta) {
        String entity = matcher.group(this.entityGroup());
        String prefix = matcher.group(PREFIX_GROUP);

        // Only a space is inserted, and the digits stay exactly as written.
        return StringConcat.concat(prefix, " ", entity);
    }
}
