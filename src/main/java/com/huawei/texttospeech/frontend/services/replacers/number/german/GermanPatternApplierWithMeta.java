package com.huawei.texttospeech.frontend.services.replacers.number.german;

import com.huawei.hms.mlkit.tts.synthesis.PatternText;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.annotators.german.GermanGenderAnnotator;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.definiteness.DefinitenessGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;

import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Base class for German appliers whose meta comes from the words around the match. Subclasses
 * supply only replace.
 */
public abstract class GermanPatternApplierWithMeta extends AbstractPatternApplierWithMeta<GermanMetaNumber> {

    /**
     * An offset of 1 means the word right next to the match.
     */
    public static final int CONTEXT_OFFSET = 1;
    public static final String GERMAN_TO_BE_SINGULAR_INFLECTED_FORM = "ist";
    /**
     * This is a boxed Long, so compare it with equals and not ==.
     */
    public static final Long NUMBER_ONE = 1L;

    public static final GenderEuropean DEFAULT_GENDER = GenderEuropean.NEUTER;

    public final LinguisticContextFetcher contextFetcher;
    public final GermanGenderAnnotator genderAnnotator;
    public final GermanVerbalizer verbalizer;

    public GermanPatternApplierWithMeta(GermanVerbalizer verbalizer, String pattern, int entityGroup,
                                        LinguisticContextFetcher contextFetcher, GermanGenderAnnotator genderAnnotator) {
        super(pattern, entityGroup);
        init(pattern, entityGroup);

        Objects.requireNonNull(contextFetcher, "contextFetcher should not be null");
        this.contextFetcher = contextFetcher;
        Objects.requireNonNull(genderAnnotator, "genderAnnotator should not be null");
        this.genderAnnotator = genderAnnotator;
        Objects.requireNonNull(verbalizer, "verbalizer should not be null");
        this.verbalizer = verbalizer;
    }

    /**
     * This method converts matched digit group into long. If the number is a fraction, returns the numerator only.
     *
     * @param countGroup matched numeral group
     * @return numerator if fraction or full number if integer
     */
    private Long getIntValueFromMatchGroup(String countGroup) {
        Long numberInt;
        // The group must be plain digits, or "a/b" with a plain-digit numerator. "3/4" gives 3 and
        // "12" gives 12. Anything else, such as "1.000", throws NumberFormatException.
        if (countGroup.contains("/")) {
            String numerator = countGroup.split("/")[0].trim();
            numberInt = Long.valueOf(numerator);
        } else {
            numberInt = Long.valueOf(countGroup);
        }
        return numberInt;
    }

    /**
     * This method checks whether the word before the number consists of digits, to avoid parts in composed numbers
     * be treated as random digit strings
     *
     * @param input TokenizedText object
     * @param matcher current number matcher
     * @return true if the previous word is a number as digits
     */
    private boolean hasPreviousNumber(TokenizedText input, Matcher matcher) {
        String previousWord = contextFetcher.fetchLeftContextWord(
                input, matcher, entityGroup(), CONTEXT_OFFSET
        );
        // A null result means there is no word on the left. The whole word must be digits, so
        // "12a" does not count.
        return (previousWord != null && previousWord.matches("\\d+"));
    }

    /**
     * Fallback chain: the tag of the next word, then the annotator default, then DEFAULT_GENDER.
     * Never returns null.
     */
    public GenderEuropean getContextGender(TokenizedText input, Matcher matcher) {
        GenderEuropean gender;
        String word = contextFetcher.fetchRightContextWord(
                input, matcher, entityGroup(), CONTEXT_OFFSET
        );
        if (word != null) {
            gender = genderAnnotator.getTag(word);
        } else {
            gender = null;
        }
        if (gender == null) {
            gender = genderAnnotator.getDefaultTag();
        }
        if (gender == null) {
            gender = DEFAULT_GENDER;
        }
        return gender;
    }

    /**
     * This method tries to recognize whether the processed cardinal number is followed by a noun.
     * This provides an additional context for more precise verbalization.
     *
     * @param input TokenizedText object
     * @param matcher current number matcher
     * @return true if potentially followed by any word except "ist" (be)
     */
    public boolean inferIsQuantifyingNumberFromContext(TokenizedText input, Matcher matcher) {
        final String nextWord = contextFetcher.fetchRightContextWord(input, matcher,
                entityGroup(), CONTEXT_OFFSET);
        // A following "ist" means the number is the subject of a statement, not a count of a noun.
        if (GERMAN_TO_BE_SINGULAR_INFLECTED_FORM.equals(nextWord)) {
            return false;
        }
        // The number counts as quantifying when the right context, after optional whitespace,
        // starts with at least one character from allCharactersReg. The fetcher must not return
        // null here.
        String context = contextFetcher.fetchRightContext(input, matcher, entityGroup());
        return context.matches(
                PatternText.build("\\s*[")
                                .append(verbalizer.allCharactersReg())
                                .append("]")
                                .append("+.*").toString());
    }

    /**
     *  Infers GramNumber, Gender etc. from the context
     *
     * @param input TokenizedText object
     * @param matcher current number matcher
     * @return German meta data object for a single number
     */
    @Override
    public GermanMetaNumber getContextMeta(TokenizedText input, Matcher matcher) {
        // Only the value 1 takes its gender from the next word, so "1 Katze" follows "Katze".
        // Every other value, such as 2, uses DEFAULT_GENDER.
        final Long numberInt = getIntValueFromMatchGroup(matcher.group(entityGroup()));
        final GenderEuropean gender = NUMBER_ONE.equals(numberInt)
                ? getContextGender(input, matcher)
                : DEFAULT_GENDER;
        // Number, case and definiteness are fixed here. Only gender, the quantifying flag and the
        // previous-number flag depend on context.
        return new GermanMetaNumber(
                true,
                GramNumberEuropean.SINGULAR,
                gender,
                CaseGerman.NOMINATIV,
                DefinitenessGerman.DEFINITE,
                inferIsQuantifyingNumberFromContext(input, matcher),
                hasPreviousNumber(input, matcher)
        );
    }

    @Override
    public abstract String replace(Matcher matcher, GermanMetaNumber meta);
}
