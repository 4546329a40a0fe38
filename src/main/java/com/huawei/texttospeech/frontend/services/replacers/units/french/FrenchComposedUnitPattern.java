/*
 * Verbalizes French composed units, a number followed by a unit and an optional denominator, where
 * the match also takes in the word before the number. setPatternString builds the French regex,
 * and the group getters shift every inherited group index to fit it. initializeUnitEntity merges
 * an additive into its unit key when findComposed accepts the pair. replace runs the inherited
 * verbalization and then French contraction over the preceding word and the result.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.french;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.annotators.french.FrenchGenderAnnotator;
import com.huawei.texttospeech.frontend.services.replacers.postpreprocessing.french.FrenchContractionProcessor;
import com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns.ComposedUnitPattern;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.UnitType;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.french.FrenchUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class FrenchComposedUnitPattern extends ComposedUnitPattern {
    /**
     * Added to every inherited group index, because the French pattern puts the capturing groups
     * of previousWordPatternString, read here as group 1, ahead of the parts the base class reads.
     */
    public static final int GROUP_MATCHER_OFFSET = 2;
    public static final int PREVIOUS_WORD_MATCHER_GROUP = 1;

    public final FrenchVerbalizer frenchVerbalizer;
    public final FrenchGenderAnnotator annotator;
    public final FrenchContractionProcessor frenchContractionProcessor;

    /**
     * FrenchComposedUnitPattern.
     *
     * @param verbalizer    verbalizer
     * @param annotator     annotator
     * @param contractionProcessor contractionProcessor
     */
    public FrenchComposedUnitPattern(FrenchVerbalizer verbalizer, FrenchGenderAnnotator annotator,
        FrenchContractionProcessor contractionProcessor) {
        super(verbalizer);
        this.frenchVerbalizer = verbalizer;
        this.annotator = annotator;
        this.frenchContractionProcessor = contractionProcessor;
    }

    @Override
    public int getAdditiveDenominatorGroup() {
        return super.getAdditiveDenominatorGroup() + GROUP_MATCHER_OFFSET;
    }

    @Override
    public int getAdditiveNumeratorGroup() {
        return super.getAdditiveNumeratorGroup() + GROUP_MATCHER_OFFSET;
    }

    @Override
    public int getDenominatorUnitKeyGroup() {
        return super.getDenominatorUnitKeyGroup() + GROUP_MATCHER_OFFSET;
    }

    @Override
    public int getFloatGroup() {
        return super.getFloatGroup() + GROUP_MATCHER_OFFSET;
    }

    @Override
    public int getIntegerGroup() {
        return super.getIntegerGroup() + GROUP_MATCHER_OFFSET;
    }

    @Override
    public int getMinusGroup() {
        return super.getMinusGroup() + GROUP_MATCHER_OFFSET;
    }

    @Override
    public int getNumeratorUnitKeyGroup() {
        return super.getNumeratorUnitKeyGroup() + GROUP_MATCHER_OFFSET;
    }

    @Override
    public String replace(Matcher matcher, String patternString) {
        String replacedSurfaceForm = super.replace(matcher, patternString);
        // prepend the preceding word so that contractions with it can be applied
        String previousWordGroup = Objects.requireNonNull(matcher.group(PREVIOUS_WORD_MATCHER_GROUP));
        // The previous word is part of the match, not of a lookbehind, so returning without it
        // would delete it from the text. When it is empty there is nothing to keep, and
        // contraction is skipped.
        if (!previousWordGroup.equals("")) {
            TokenizedText tokenizedText = new TokenizedText(previousWordGroup + " " + replacedSurfaceForm);
            return this.frenchContractionProcessor.replace(tokenizedText).text;
        } else {
            return replacedSurfaceForm;
        }
    }

    @Override
    public void setPatternString() {
        FrenchVerbalizer tmpVerbalizer = (FrenchVerbalizer)this.verbalizer;
        // The lookbehind excludes commas, dots, apostrophes, semicolons, colons, digits, hyphens,
        // en dashes and the verbalizer's character set. Dots followed by exactly three digits are
        // thousand separators, and a comma starts the decimals. A dot with one or two digits is
        // also decimal, so "1.213.000,5" splits into "1.213.000" and ",5", while "3.5" splits into
        // "3" and ".5". The denominator follows "/" or the letter "p".
        thisPatternString = String.format(Locale.ROOT,
            "(?<=[^\\,\\.';:%s\\d-\u2013])" + tmpVerbalizer.previousWordPatternString()
                + "([-\u2212]\\s?)?" + "(\\d+((\\.\\d{3})+)?)"
                + "((\\,\\d*)|(\\.\\d{1,2}))?" + "\\s?" + "(%s)?(%s)\\.?"
                + "((\\s?[/p]\\s?)(%s)?(%s))?"
                + "(?=[^%s\\d_]|-)",
            this.verbalizer.allCharactersReg(),
            StringUtils.join("|", additivesSortedReg),
            StringUtils.join("|", universalUnitsSortedReg),
            StringUtils.join("|", additivesSortedReg),
            StringUtils.join("|", universalUnitsSortedReg),
            this.verbalizer.allCharactersReg());
    }

    @Override
    public FrenchUnitEntity initializeUnitEntity(String numeratorAdditive,
        String denominatorAdditive, String numeratorUnitKey, String denominatorUnitKey, String integer,
        String floatingPart) {
        // in french the composed units, like for instance "km/h" should be pronounced as one unit
        //e.g. "kilomètre par heure", so in this block we deal with such a case
        String newNumeratorAdditive = numeratorAdditive;
        String newNumeratorUnitKey = numeratorUnitKey;
        String newDenominatorAdditive = denominatorAdditive;
        String newDenominatorUnitKey = denominatorUnitKey;

        // The merge is tried only when the numerator key, and any denominator key, match the
        // verbalizer's word regex. For "km" split into additive "k" and unit "m", a true
        // findComposed makes the key "km" and clears the additive.
        if (numeratorUnitKey.matches(this.frenchVerbalizer.wordReg())
            && (denominatorUnitKey == null || denominatorUnitKey.matches(this.frenchVerbalizer.wordReg()))) {
            if (findComposed(numeratorAdditive, numeratorUnitKey)) {
                newNumeratorUnitKey = numeratorAdditive + numeratorUnitKey;
                newNumeratorAdditive = null;
            }
            if (findComposed(denominatorAdditive, denominatorUnitKey)) {
                newDenominatorUnitKey = denominatorAdditive + denominatorUnitKey;
                newDenominatorAdditive = null;
            }
        }
        return new FrenchUnitEntity(this.verbalizer, newNumeratorAdditive, newDenominatorAdditive, newNumeratorUnitKey,
            newDenominatorUnitKey, integer, floatingPart, this.annotator, UnitType.COMPOSED);
    }

}
