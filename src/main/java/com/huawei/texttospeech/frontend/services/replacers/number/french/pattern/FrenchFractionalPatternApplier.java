/*
 * Recognises fractions written as numerator slash denominator and speaks them in French. Each side
 * is an integer with an optional decimal part, the numerator may carry a minus, and one word may
 * precede the fraction. getContextMeta reads the numerator's grammatical number, whether 'un' or
 * 'une' precedes it, and, for halves, the gender of the next noun. replace sends fractions with no
 * alphabetic next word, or with decimals, to the standalone fractional entity. Otherwise it uses
 * the special words for 2, 3 and 4, or two cardinals, adding ' de' before a noun. A minus becomes
 * 'moins', and the preceding word goes through the contraction processor.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.french.pattern;

import com.huawei.hms.mlkit.tts.synthesis.StringConcat;
import com.huawei.hms.mlkit.tts.synthesis.StringUtils2;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.annotators.french.FrenchGenderAnnotator;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.grammar.french.FrenchInflector;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.replacers.postpreprocessing.french.FrenchContractionProcessor;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.floatnumber.french.FrenchComposedNumberEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.number.fractional.french.FrenchStandAloneFractionalNumberEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.french.FrenchNumberSequenceVerbalizer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class FrenchFractionalPatternApplier.
 */
public class FrenchFractionalPatternApplier extends AbstractPatternApplierWithMeta<FrenchMetaNumber> {
    /**
     * The Constant SIGN_GROUP.
     */
    public static final int SIGN_GROUP = 4;
    /**
     * The Constant NUMERATOR_GROUP.
     */
    public static final int NUMERATOR_GROUP = 5;
    /**
     * The Constant NUMERATOR_INTEGER_GROUP.
     */
    public static final int NUMERATOR_INTEGER_GROUP = 6;
    /**
     * The Constant NUMERATOR_FRACTIONAL_PART_GROUP.
     */
    public static final int NUMERATOR_FRACTIONAL_PART_GROUP = 7;

    /**
     * The Constant NUMERATOR_FRACTIONAL_NUMBER_GROUP.
     */
    public static final int NUMERATOR_FRACTIONAL_NUMBER_GROUP = 9;
    /**
     * The Constant ENTITY_MATCHER_GROUP.
     */
    public static final int ENTITY_MATCHER_GROUP = NUMERATOR_INTEGER_GROUP;
    /**
     * The Constant DENOMINATOR_GROUP.
     */
    public static final int DENOMINATOR_GROUP = 10;
    /**
     * The Constant DENOMINATOR_INTEGER_GROUP.
     */
    public static final int DENOMINATOR_INTEGER_GROUP = 11;
    /**
     * The Constant DENOMINATOR_FRACTIONAL_PART_GROUP.
     */
    public static final int DENOMINATOR_FRACTIONAL_PART_GROUP = 12;
    /**
     * The Constant DENOMINATOR_FRACTIONAL_NUMBER_GROUP.
     */
    public static final int DENOMINATOR_FRACTIONAL_NUMBER_GROUP = 14;
    /**
     * The Constant PREVIOUS_WORD_MATCHER_GROUP.
     */
    public static final int PREVIOUS_WORD_MATCHER_GROUP = 2;
    /**
     * Compared with the next word so that ' de' is not added when the text already has 'de' there.
     */
    public static final String DE = "de";
    /**
     * The Constant ARTICLE_OFFSET.
     */
    public static final int ARTICLE_OFFSET = 1;
    /**
     * Offset of one: the word fetched is the one immediately after the denominator.
     */
    public static final int NEXT_WORD_OFFSET = 1;
    /**
     * Matches exactly 'un' or 'une'. It is applied to the lower-cased word before the numerator.
     */
    public static final Pattern INDEFINITE_ARTICLE_REGEX = Pattern.compile("^une?$");
    public static final boolean ENDS_WITH = true;
    public static final boolean IS_CARDINAL_NUMERATOR = true;
    public static final boolean IS_CARDINAL_DENOMINATOR = false;
    /**
     * Denominators that have dedicated words. The half is also exempt from inflection and from the
     * added ' de'.
     */
    public static final long SPECIAL_DENOMINATOR_HALF = 2L;
    public static final long SPECIAL_DENOMINATOR_THIRD = 3L;
    public static final long SPECIAL_DENOMINATOR_FOURTH = 4L;
    /**
     * Maps each special denominator to its masculine singular word. getSmallFractionVerbalization
     * looks the denominator up here, and only the entries for 3 and 4 are then inflected. The map
     * is an anonymous subclass with an instance initializer, which is why it declares its own
     * serialVersionUID.
     */
    public static final HashMap<Long, String> SPECIAL_FRACTIONS = new HashMap<Long, String>() {
        /**
         * Constant SERIAL_VERSION_UID.
         */
        public static final long serialVersionUID = -5262685747948377261L;

        {
            put(2L, "demi");
            put(3L, "tiers");
            put(4L, "quart");
        }
    };
    public static final String HALF_WORD_MASCULINE = "demi";
    /**
     * Spoken before the fraction when the numerator carries a minus sign.
     */
    public static final String MINUS_WORD = "moins";
    public static final boolean SPELL_OUT_ONE = true;
    public static final boolean SPELL_OUT_ZERO = false;
    public static final GenderEuropean DEFAULT_GENDER = GenderEuropean.MASCULINE;
    public final FrenchVerbalizer verbalizer;
    public final LinguisticContextFetcher contextFetcher;
    public final FrenchInflector inflector;
    public final FrenchGenderAnnotator genderAnnotator;
    public final FrenchContractionProcessor frenchContractionProcessor;
    public final FrenchNumberSequenceVerbalizer frenchNumberSequenceVerbalizer;

    /**
     * Instantiates a new french fractional pattern applier.
     *
     * @param verbalizerArg the given verbalizer to bind the tool, as a french verbalizer
     * @param contextFetcherArg the given linguistic context fetcher wrapper
     * @param inflectorArg the given inflector
     * @param genderAnnotatorArg the given gender tagger
     * @param frenchContractionProcessorArg the given french contraction processor
     * @param frenchNumberSequenceVerbalizerArg the given french verbalizer for number sequence entity
     */
    public FrenchFractionalPatternApplier(final FrenchVerbalizer verbalizerArg,
        final LinguisticContextFetcher contextFetcherArg, final FrenchInflector inflectorArg,
        final FrenchGenderAnnotator genderAnnotatorArg,
        final FrenchContractionProcessor frenchContractionProcessorArg,
        final FrenchNumberSequenceVerbalizer frenchNumberSequenceVerbalizerArg) {
        // Each '\s?' around the slash allows at most one whitespace character, so '3 / 4' matches
        // but '3  /  4' does not. The group constants above index into this literal and must be
        // kept aligned with it if it changes. SIGN_GROUP is the minus. NUMERATOR_GROUP and
        // DENOMINATOR_GROUP are each side with its decimals. The *_INTEGER_GROUP and
        // *_FRACTIONAL_NUMBER_GROUP constants are the digits before and after the separator.
        super(String.format(Locale.ENGLISH, "%s"
                + "(([" + verbalizerArg.allCharactersReg() + "]+\\s+)?)"
                + "((-)?((\\d+)((" + verbalizerArg.floatingPointSymbolReg() + "(\\d+))?)))\\s?"
                + "\\/\\s?"
                + "((\\d+)((" + verbalizerArg.floatingPointSymbolReg() + "(\\d+))?))%s",
            verbalizerArg.standardPatternStart(), verbalizerArg.standardPatternEnd()), ENTITY_MATCHER_GROUP);
        init(String.format(Locale.ENGLISH, "%s"
                + "(([" + verbalizerArg.allCharactersReg() + "]+\\s+)?)"
                + "((-)?((\\d+)((" + verbalizerArg.floatingPointSymbolReg() + "(\\d+))?)))\\s?"
                + "\\/\\s?"
                + "((\\d+)((" + verbalizerArg.floatingPointSymbolReg() + "(\\d+))?))%s",
            verbalizerArg.standardPatternStart(), verbalizerArg.standardPatternEnd()), ENTITY_MATCHER_GROUP);

        this.verbalizer = verbalizerArg;
        this.contextFetcher =
            Objects.requireNonNull(contextFetcherArg, "contextFetcher should not be null");
        this.inflector = Objects.requireNonNull(inflectorArg, "inflector should not be null");
        this.genderAnnotator = genderAnnotatorArg;
        this.frenchContractionProcessor =
            Objects.requireNonNull(
                frenchContractionProcessorArg, "frenchContractionProcessor should not be null");
        this.frenchNumberSequenceVerbalizer =
            Objects.requireNonNull(
                frenchNumberSequenceVerbalizerArg, "frenchNumberSequenceVerbalizer should not be null");
    }

    /**
     * A fraction counts as standalone when nothing follows it or the next word has no ASCII
     * letter. A symbol such as '%', or a word made only of accented letters such as 'à', is
     * therefore treated as standalone.
     */
    private boolean isStandaloneFraction(final String nextWord) {

        return nextWord == null || !nextWord.matches(".*[a-zA-Z]+.*");
    }

    /**
     * ' de' is added only in noun context, never after a half, and only when the next word is
     * neither 'de' nor an elided 'd''. Example: '3/4 tasse' gets it, while '3/4 de tasse' and '1/2
     * litre' do not.
     */
    private boolean isDeNeeded(
        final String nextWord, final long denominator, final boolean isStandaloneFraction) {
        return !isStandaloneFraction
                && SPECIAL_DENOMINATOR_HALF != denominator
                && (nextWord != null && (!nextWord.startsWith("d'") && !DE.equals(nextWord)));
    }

    /**
     * Reads the numerator as a cardinal with the caller's meta, then appends the special
     * denominator word. For thirds and quarters, that word is inflected with a meta whose
     * grammatical number comes from the numerator. For 3/4, the inflector therefore receives
     * 'quart' with the number fromInteger(3) yields. For 1/2, 'demi' is used as stored.
     */
    private String getSmallFractionVerbalization(
        final long numerator, final long denominator, final FrenchMetaNumber info) {
        StringBuilder fractionVerbalization = new StringBuilder();
        String fractionDenumeratorWord;
        GramNumberEuropean gramNumber;

        final String numeratorWord = SPECIAL_FRACTIONS.get(denominator);
        gramNumber = GramNumberEuropean.fromInteger(numerator);
        final FrenchMetaNumber fractionInfo =
            new FrenchMetaNumber(gramNumber, DEFAULT_GENDER, true, SPELL_OUT_ONE, SPELL_OUT_ZERO, false, null);
        final String verbalizedNumerator =
            verbalizer.numberToWords().convert(numerator, info);
        fractionDenumeratorWord = numeratorWord;
        if (SPECIAL_DENOMINATOR_HALF != denominator) {
            fractionDenumeratorWord = inflector.getInflectedForm(numeratorWord, fractionInfo);
        }
        fractionVerbalization.append(verbalizedNumerator).append(" ").append(fractionDenumeratorWord);
        return fractionVerbalization.toString();
    }

    /**
     * Wraps each side in a composed number entity, made of the integer part plus the decimal
     * digits, or null when there are none. The standalone fractional entity then produces the
     * whole reading with the context meta.
     */
    private String getStandaloneFractionVerbalization(
        final String numeratorInteger,
        final String numeratorFractionalPart,
        final String denominatorInteger,
        final String denominatorFractionalPart,
        final FrenchMetaNumber info) {
        final FrenchComposedNumberEntity numeratorEntity =
            new FrenchComposedNumberEntity(
                numeratorInteger,
                numeratorFractionalPart,
                verbalizer,
                frenchNumberSequenceVerbalizer);
        final FrenchComposedNumberEntity denominatorEntity =
            new FrenchComposedNumberEntity(
                denominatorInteger,
                denominatorFractionalPart,
                verbalizer,
                frenchNumberSequenceVerbalizer);
        final FrenchStandAloneFractionalNumberEntity frenchStandAloneFractionalNumberEntity =
            new FrenchStandAloneFractionalNumberEntity(numeratorEntity, denominatorEntity);
        return frenchStandAloneFractionalNumberEntity.verbalize(info);
    }

    @Override
    public FrenchMetaNumber getContextMeta(TokenizedText tokenizedText, Matcher matcher) {
        // Only the integer parts are parsed, so a numerator with decimals takes its grammatical
        // number from the digits before the separator. Values beyond the long range throw
        // NumberFormatException.
        final Long numeratorValue = Long.valueOf(matcher.group(NUMERATOR_INTEGER_GROUP));
        final long denominatorValue = Long.parseLong(matcher.group(DENOMINATOR_INTEGER_GROUP));
        GramNumberEuropean gramNumber = GramNumberEuropean.fromInteger(numeratorValue);

        // The next word is looked up after the whole denominator. The article candidate is the
        // word just before the numerator's integer digits.
        final String nextWord = contextFetcher.fetchRightContextWord(tokenizedText, matcher, DENOMINATOR_GROUP, NEXT_WORD_OFFSET);
        final String entity = matcher.group(this.entityGroup());
        String foundWord = contextFetcher.fetchLeftContextWord(tokenizedText, matcher, entityGroup(), ARTICLE_OFFSET);

        /* The prerequisite for spelling out one is whether the fraction comes with an indefinite article. */
        boolean spellOutOne =
            foundWord == null
                || !INDEFINITE_ARTICLE_REGEX.matcher(foundWord.toLowerCase(Locale.ENGLISH)).matches();

        // The gender stays masculine except for halves. For a half, a following word that the
        // annotator can tag sets the gender.
        GenderEuropean denominatorGender = GenderEuropean.MASCULINE;
        if (denominatorValue == 2 && genderAnnotator.getTag(nextWord) != null) {
            denominatorGender = genderAnnotator.getTag(nextWord);
        }

        return new FrenchMetaNumber(
            gramNumber, denominatorGender, true, spellOutOne, false, ENDS_WITH, nextWord);
    }

    @Override
    public String replace(Matcher matcher, FrenchMetaNumber info) {
        String numeratorIntegerPart;
        String numeratorFractionalPart;
        String denominatorIntegerPart;
        String denominatorFractionalPart;
        String fractionVerbalization;
        String deSuffix = "";
        final String sign = matcher.group(SIGN_GROUP);
        final String numerator = matcher.group(NUMERATOR_GROUP);
        final String denominator = matcher.group(DENOMINATOR_GROUP);

        // A leading zero on either side, as in '03/4' or '1/05', returns the whole matched text
        // unchanged, preceding word included.
        if (numerator == null || denominator == null || numerator.startsWith("0") || denominator.startsWith("0")) {
            return matcher.group(0); //not a fraction
        }

        final String nextWord = info.getNextWord();
        final boolean numeratorHasFractionalPart = !StringUtils2.isEmpty(matcher.group(NUMERATOR_FRACTIONAL_PART_GROUP));
        final boolean denominatorHasFractionalPart = !StringUtils2.isEmpty(matcher.group(DENOMINATOR_FRACTIONAL_PART_GROUP));
        // Decimals on either side force the standalone path even when a noun follows. The other
        // branch parses the full numerator and denominator groups with parseLong, which accepts
        // digits only.
        boolean isStandaloneFraction = isStandaloneFraction(nextWord) || numeratorHasFractionalPart || denominatorHasFractionalPart;

        if (isStandaloneFraction) {
            numeratorIntegerPart = matcher.group(NUMERATOR_INTEGER_GROUP);
            denominatorIntegerPart = matcher.group(DENOMINATOR_INTEGER_GROUP);
            numeratorFractionalPart = numeratorHasFractionalPart ? matcher.group(NUMERATOR_FRACTIONAL_NUMBER_GROUP) : null;
            denominatorFractionalPart = denominatorHasFractionalPart ? matcher.group(DENOMINATOR_FRACTIONAL_NUMBER_GROUP) : null;
            fractionVerbalization =
                getStandaloneFractionVerbalization(
                    numeratorIntegerPart,
                    numeratorFractionalPart,
                    denominatorIntegerPart,
                    denominatorFractionalPart,
                    info);
        } else {
            // Example: '3/8 pouce' is not standalone and 8 has no special word. The numerator 3 is
            // read with the context meta, and 8 with a masculine meta whose grammatical number
            // follows the numerator; ' de' is then added.
            long numeratorGroupValue = Long.parseLong(matcher.group(NUMERATOR_GROUP));
            long denominatorGroupValue = Long.parseLong(matcher.group(DENOMINATOR_GROUP));
            if (SPECIAL_FRACTIONS.containsKey(denominatorGroupValue)) {
                fractionVerbalization = getSmallFractionVerbalization(numeratorGroupValue, denominatorGroupValue, info);
            } else {
                final GramNumberEuropean gramNumberNumeratorDenominatorCardinal =
                    GramNumberEuropean.fromInteger(numeratorGroupValue);
                final FrenchMetaNumber numeratorDenominatorCardinalMeta =
                    new FrenchMetaNumber(
                        gramNumberNumeratorDenominatorCardinal,
                        GenderEuropean.MASCULINE,
                        SPELL_OUT_ONE,
                        true,
                        false,
                        false);
                fractionVerbalization =
                    StringConcat.concat(
                        this.verbalizer.numberToWords().convert(numeratorGroupValue, info),
                        " ",
                        verbalizer.numberToWords().convert(denominatorGroupValue, numeratorDenominatorCardinalMeta));
            }
            // isStandaloneFraction is always false on this branch, so the result depends only on
            // the denominator and the next word.
            if (isDeNeeded(nextWord, denominatorGroupValue, isStandaloneFraction)) {
                deSuffix = " de";
            }
        }

        // The fraction text gets a leading space, and a minus sign puts ' moins' in front of it.
        // For '-1/4 heure' this gives ' moins ', then the reading of 1 with 'quart', then ' de'.
        String result = " " + fractionVerbalization + deSuffix;
        if (sign != null) {
            result = " " + MINUS_WORD + result;
        }

        // The preceding word captured by the pattern is put back in front. The contraction
        // processor then rewrites it together with the fraction reading.
        String optionalWordToContract = matcher.group(PREVIOUS_WORD_MATCHER_GROUP);
        if (optionalWordToContract != null) {
            TokenizedText text = new TokenizedText(optionalWordToContract + " " + result);
            result = frenchContractionProcessor.replace(text).text;
        }
        return result;
    }
}
