/*
 * Finds integers, optionally signed and optionally preceded by one word, that stand between
 * separator characters, and turns them into spoken French. getContextMeta runs on a match first
 * and builds a FrenchMetaNumber from the words around the number. replace then takes that meta and
 * produces the spoken text. Digits written with a leading zero go through the number sequence
 * verbalizer, and all other numbers go through the verbalizer's cardinal converter. A sequence
 * marker word next to the number changes only the meta. The optional preceding word is rejoined
 * with the result and passed through the contraction processor.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.french.pattern;

import com.huawei.hms.mlkit.tts.synthesis.StringConcat;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.annotators.french.FrenchGenderAnnotator;
import com.huawei.texttospeech.frontend.services.entities.numbersequence.CommonNumberSequenceEntity;
import com.huawei.texttospeech.frontend.services.entities.numbersequence.EndOrBeginning;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.replacers.postpreprocessing.french.FrenchContractionProcessor;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.french.FrenchNumberSequenceVerbalizer;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * French cardinal number pattern applier
 */
public class FrenchCardinalNumberPatternApplier extends AbstractPatternApplierWithMeta<FrenchMetaNumber> {
    /**
     * Index of the signed digit group, used as the anchor when the left and right context words
     * are fetched.
     */
    public static final int ENTITY_MATCHER_GROUP = 3;

    /**
     * The specified group that gets the integer number from the string
     */
    public static final int NUMBER_GROUP = 3;

    /**
     * The previous word group to be matched
     */
    public static final int PREVIOUS_WORD_MATCHER_GROUP = 1;

    /**
     * A remainder of 1 modulo 20 picks out values spoken with a final 'un', such as 1, 21, 61, 81
     * or 101, whose form agrees with the following noun's gender. 71 gives 71 % 20 = 11, so it
     * keeps the default gender.
     */
    public static final Long DIVIDER_TO_DETECT_RESIDUAL_ONE = 20L;
    public static final Long ONE = 1L;
    public static final GenderEuropean DEFAULT_GENDER = GenderEuropean.MASCULINE;
    public final FrenchVerbalizer verbalizer;
    public final LinguisticContextFetcher contextFetcher;
    public final FrenchGenderAnnotator genderAnnotator;
    public final FrenchNumberSequenceVerbalizer frenchNumberSequenceVerbalizer;
    public final String insideNumberSequenceMarker;
    public final FrenchContractionProcessor frenchContractionProcessor;

    public FrenchCardinalNumberPatternApplier(FrenchVerbalizer verbalizer,
                                              LinguisticContextFetcher contextFetcher,
                                              FrenchGenderAnnotator genderAnnotator,
                                              FrenchNumberSequenceVerbalizer frenchNumberSequenceVerbalizer,
                                              String insideNumberSequenceMarkerText,
                                              FrenchContractionProcessor frenchContractionProcessor) {
        // On each side, the lookbehind and lookahead require a character that is neither in the
        // verbalizer's alphabet nor a digit. Digits glued to letters therefore never match, and a
        // number with no character before or after it cannot match either. Group 1 optionally
        // captures one preceding word with its trailing whitespace. Group 3 holds the digits with
        // an optional minus.
        super("(?<=[^" + verbalizer.allCharactersReg() + "0-9])(([" + verbalizer.allCharactersReg()
                + "]+\\s+)?)((-)?\\d+)(?=[^" + verbalizer.allCharactersReg() + "0-9])", NUMBER_GROUP);
        init("(?<=[^" + verbalizer.allCharactersReg() + "0-9])(([" + verbalizer.allCharactersReg()
                + "]+\\s+)?)((-)?\\d+)(?=[^" + verbalizer.allCharactersReg() + "0-9])", NUMBER_GROUP);

        this.verbalizer = verbalizer;
        this.contextFetcher =
            Objects.requireNonNull(contextFetcher, "contextFetcher should not be null");
        this.genderAnnotator =
            Objects.requireNonNull(genderAnnotator, "genderAnnotator should not be null");
        this.frenchNumberSequenceVerbalizer = frenchNumberSequenceVerbalizer;
        // The marker is trimmed once here so the equality checks in getContextMeta compare bare
        // words. A null marker text throws NullPointerException at this call.
        this.insideNumberSequenceMarker = insideNumberSequenceMarkerText.trim();
        this.frenchContractionProcessor =
            Objects.requireNonNull(
                frenchContractionProcessor, "frenchContractionProcessor should not be null");
    }

    /**
     * Looks up the first word to the right of the number and asks the gender annotator for its
     * tag. It falls back to the annotator's default tag and then to masculine, so the returned
     * gender is never null.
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
        final String matchedGroup = matcher.group(this.entityGroup());
        String nextWord = contextFetcher.fetchRightContextWord(tokenizedText, matcher, ENTITY_MATCHER_GROUP, 1);
        String previousWord = contextFetcher.fetchLeftContextWord(tokenizedText, matcher, ENTITY_MATCHER_GROUP, 1);
        GramNumberEuropean gramNumber;
        GenderEuropean gender;
        boolean spellOutOne;
        boolean spellOutZero;

        // Example: '007' takes this branch because of its leading zero. '5' also takes it when the
        // word just before or just after it equals the lower-cased marker.
        if (matchedGroup.startsWith("0") ||
                insideNumberSequenceMarker.toLowerCase(Locale.ENGLISH).equals(nextWord) ||
                insideNumberSequenceMarker.toLowerCase(Locale.ENGLISH).equals(previousWord)) {
            gramNumber = GramNumberEuropean.SINGULAR;
            gender = DEFAULT_GENDER;
            spellOutOne = true;
            spellOutZero = true;
            return new FrenchMetaNumber(gramNumber, gender, true, spellOutOne, spellOutZero, true, null, true);
        }
        else {
            // Example: for 21 the remainder is 21 % 20 = 1, so the gender comes from the next
            // noun. For 12 the remainder is 12, so masculine is kept. Digits beyond the long range
            // make parseLong throw NumberFormatException.
            Long divisionReminder = Long.parseLong(matcher.group(NUMBER_GROUP)) % DIVIDER_TO_DETECT_RESIDUAL_ONE;
            spellOutOne = true;
            spellOutZero = false;
            gramNumber = GramNumberEuropean.SINGULAR;
            gender = DEFAULT_GENDER;
            if (ONE.equals(divisionReminder)) {
                gender = getContextGender(tokenizedText, matcher);
            }
            return new FrenchMetaNumber(
                    gramNumber, gender, true, spellOutOne, spellOutZero, true, nextWord);
        }
    }

    @Override
    public String replace(Matcher matcher, FrenchMetaNumber meta) {
        final String entity = matcher.group(this.entityGroup());
        Long entityAsLong = Long.valueOf(entity);
        String replacement;
        // With a leading zero, the digit string is handed to the sequence verbalizer as written,
        // so the zero is kept. Converting the value instead would turn '05' into plain 5.
        if (entity.startsWith("0")) {
            CommonNumberSequenceEntity numberSequenceEntity =
                CommonNumberSequenceEntity.createEntityFromString(entity, 1, EndOrBeginning.BEGINNING);
            replacement = frenchNumberSequenceVerbalizer.verbalize(numberSequenceEntity, meta);
        } else {
            replacement = verbalizer.numberToWords().convert(entityAsLong, meta);
        }
        String optionalWordToContract = matcher.group(PREVIOUS_WORD_MATCHER_GROUP);

        String result = StringConcat.concat(" ", replacement);
        // When a preceding word was captured, it is placed before the number words and the
        // contraction processor rewrites the pair. The returned text then starts with that word
        // rather than with the bare space.
        if (optionalWordToContract != null) {
            TokenizedText text = new TokenizedText(optionalWordToContract + " " + replacement);
            result = frenchContractionProcessor.replace(text).text;
        }
        return result;
    }
}
