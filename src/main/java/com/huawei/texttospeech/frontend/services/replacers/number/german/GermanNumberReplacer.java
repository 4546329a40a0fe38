/*
 * Builds an ordered chain of German number pattern appliers and runs it over a tokenized text. The
 * constructor creates every applier from the shared verbalizer, sequence verbalizer, context
 * fetcher and gender annotator. It adds them in a fixed order: separator and slash handling first,
 * then the fixed-format appliers, then ranges, fractions, ordinals and decimals, and finally
 * cardinals and a catch-all. replace passes one TokenizedText through each applier in that order,
 * so every applier sees the text as the earlier ones left it.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.german;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.annotators.german.GermanGenderAnnotator;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.replacers.number.CommonNumberReplacer;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanAnschlagMonthSlashDayPatternApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanBoeingPatternApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanCardinalNumberPatternApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanFloatingPointApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanFractionPatternApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanIrregularNumberPatternApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanNumberRangePatternApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanNumberSequenceApplierWithVerbalization;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanOrdinalAfterAmPatternApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanOrdinalPatternApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanPostcodePatternApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.GermanSlashExceptionsPatternApplier;
import com.huawei.texttospeech.frontend.services.replacers.number.german.pattern.PhoneCallGermanNumberPattern;
import com.huawei.texttospeech.frontend.services.replacers.number.pattern.CommonDigitSeparatorApplier;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.definiteness.DefinitenessGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains language specific control data for German
 */
public class GermanNumberReplacer extends CommonNumberReplacer<GermanVerbalizer> {
    /**
     * Cardinal meta (singular, masculine, nominative, definite) with the final flag true; only the
     * digit-separator applier below is built with it.
     */
    public static final GermanMetaNumber META_CARDINAL_QUANTIFYING = new GermanMetaNumber(
            true,
            GramNumberEuropean.SINGULAR,
            GenderEuropean.MASCULINE,
            CaseGerman.NOMINATIV,
            DefinitenessGerman.DEFINITE,
            true);

    /**
     * Identical to META_CARDINAL_QUANTIFYING except that the final flag is false; the clock-time
     * and titled-exceptions appliers use it.
     */
    public static final GermanMetaNumber META_CARDINAL_NON_QUANTIFYING = new GermanMetaNumber(
            true,
            GramNumberEuropean.SINGULAR,
            GenderEuropean.MASCULINE,
            CaseGerman.NOMINATIV,
            DefinitenessGerman.DEFINITE,
            false);

    /**
     * Appliers in the order replace runs them. An applier's position decides which one rewrites a
     * piece of text first, so inserting or reordering entries changes the output.
     */
    public List<AbstractPatternApplierWithMeta<GermanMetaNumber>> patternAppliers;

    public GermanNumberReplacer(
            GermanVerbalizer verbalizer,
            LinguisticContextFetcher fetcher,
            GermanGenderAnnotator genderAnnotator,
            GermanNumberSequenceVerbalizer sequenceVerbalizer) {
        super(verbalizer);

        patternAppliers = new ArrayList<>();
        // The separator applier takes its pattern from verbalizer.digitSeparatorReg() and runs
        // first, so every later applier sees the text after it.
        patternAppliers.add(
                new CommonDigitSeparatorApplier(verbalizer.digitSeparatorReg(), META_CARDINAL_QUANTIFYING));

        patternAppliers.add(new GermanSlashExceptionsPatternApplier(verbalizer));

        // clockTimeApplier and titledExceptionsApplier are the same class built twice, differing
        // only in the first two arguments (":" with " zu ", and "x" with " mal "). Both are
        // created here but added to the list only after the phone-call and postcode appliers.
        AbstractPatternApplierWithMeta<GermanMetaNumber> clockTimeApplier =
                new GermanNumberSequenceApplierWithVerbalization(
                ":", " zu ", META_CARDINAL_NON_QUANTIFYING, verbalizer, "", "", true, sequenceVerbalizer);

        AbstractPatternApplierWithMeta<GermanMetaNumber> titledExceptionsApplier =
                new GermanNumberSequenceApplierWithVerbalization(
                "x", " mal ", META_CARDINAL_NON_QUANTIFYING, verbalizer, "", "", true, sequenceVerbalizer);

        // Pre-processing
        patternAppliers.add(new GermanAnschlagMonthSlashDayPatternApplier(verbalizer));
        patternAppliers.add(new PhoneCallGermanNumberPattern(sequenceVerbalizer));
        patternAppliers.add(new GermanPostcodePatternApplier(sequenceVerbalizer));
        patternAppliers.add(clockTimeApplier);
        patternAppliers.add(new GermanBoeingPatternApplier(verbalizer, sequenceVerbalizer));
        patternAppliers.add(titledExceptionsApplier);

        // Basic Patterns
        patternAppliers.add(new GermanNumberRangePatternApplier(verbalizer, sequenceVerbalizer, fetcher, genderAnnotator));
        patternAppliers.add(new GermanFractionPatternApplier(verbalizer, sequenceVerbalizer, fetcher, genderAnnotator));
        patternAppliers.add(new GermanOrdinalPatternApplier(verbalizer));
        patternAppliers.add(new GermanOrdinalAfterAmPatternApplier(verbalizer));
        patternAppliers.add(new GermanFloatingPointApplier(verbalizer, sequenceVerbalizer));

        //Post-Processing
        patternAppliers.add(new GermanCardinalNumberPatternApplier(verbalizer, fetcher, genderAnnotator, sequenceVerbalizer));
        // catches the rest
        patternAppliers.add(new GermanIrregularNumberPatternApplier(verbalizer, sequenceVerbalizer));
    }

    /**
     * Runs each applier once, in list order, against the same input and returns that very object.
     * Only what apply does to input carries into the result.
     */
    @Override
    public TokenizedText replace(TokenizedText input) {
        for (AbstractPatternApplierWithMeta<GermanMetaNumber> applier : patternAppliers) {
            applier.apply(input);
        }
        return input;
    }
}
