/*
 * Builds inflected forms of a Polish noun. The stem is derived from the lemma by gender, and the
 * declension type is read from the stem's final letters. inflect returns the lemma for nominative
 * singular. Otherwise it narrows the desinence list to entries matching the noun's gender, the
 * requested number and case, the noun's animacy and that declension type. The first match of stem
 * affixation type is appended to the stem and passed through PhoneticDerivator; in every other
 * case the lemma comes back unchanged.
 */
package com.huawei.texttospeech.frontend.services.verbalizers.morphology.polish;

import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.animity.AnimityEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;

import java.util.ArrayList;
import java.util.List;

/**
 * this class represents polish noun
 *
 */
public class Noun implements Inflectable {

    public static final String STEM_SOFT_STEM_ALVEOPALATAL_PATTERN = ".*(?:sz)$";
    public static final String STEM_SOFT_STEM_C_DZ_PATTERN = ".*(?:c|dz)$";
    public static final String STEM_CONSONANT_AND_SOFT_CONSONANT_PATTERN = ".*[bcćdfghjklłmnńprsśtwzźż][cćjńśźż]$";
    public static final String STEM_SOFT_STEM_S_PATTERN = ".+s$";
    public static final String STEM_SOFT_STEM_PATTERN = ".*[cćjńśźż]$";
    /**
     * Captures the final ń, n or m after "ie", so the replacement keeps that letter and drops the
     * vowel pair.
     */
    public static final String STEM_IEN_PATTERN = "ie([ńnm])$";
    public static final String STEM_IEN_REPLACEMENT = "$1";
    public static final String STEM_EL_PATTERN = "el$";
    public static final String STEM_EL_REPLACEMENT = "l";


    public final GenderEuropean gender;
    public final AnimityEuropean animacy;
    public String lemma;
    /**
     * Starts as singular; inflect takes the number from its features argument, not from this
     * field.
     */
    public GramNumberEuropean gramNumber;
    public boolean isInflected;
    public List<Desinence> desinences;


    /**
     * creates a noun with given lemma, grammatical gender, animacy, inflection indicator and list of possible desinences
     * gramNumber of the noun is initially set to singular
     *
     * @param lemma           noun form
     * @param grammaticalGender grammatical gender
     * @param animacy         animacy
     * @param isInflected         this noun can be inflected if this parameter is true
     * @param desinences      list of all possible desinences
     */
    public Noun(String lemma, GenderEuropean grammaticalGender, AnimityEuropean animacy, boolean isInflected, List<Desinence> desinences) {
        this.lemma = lemma;
        this.gender = grammaticalGender;
        this.animacy = animacy;
        this.gramNumber = GramNumberEuropean.SINGULAR;
        this.isInflected = isInflected;
        this.desinences = desinences;
    }

    /**
     * determines the declension type from the gender and the ending of the stem
     *
     * @return declension type of the noun
     */
    private DeclensionType getDeclensionType() {
        // Checks run in this order and the first hit wins, which matters where patterns overlap: a
        // masculine stem "koc" matches both the c/dz and the general soft-stem patterns but gets
        // SOFT_STEM_C_DZ. Feminine nouns can only reach CONSONANT_AND_SOFT_CONSONANT or REGULAR,
        // and neuter nouns always get REGULAR.
        if (gender == GenderEuropean.FEMININE && getStem().matches(STEM_CONSONANT_AND_SOFT_CONSONANT_PATTERN)) {
            return DeclensionType.CONSONANT_AND_SOFT_CONSONANT;
        }
        if (gender == GenderEuropean.MASCULINE && getStem().matches(STEM_SOFT_STEM_S_PATTERN)) {
            return DeclensionType.SOFT_STEM_S;
        }
        if (gender == GenderEuropean.MASCULINE && getStem().matches(STEM_SOFT_STEM_C_DZ_PATTERN)) {
            return DeclensionType.SOFT_STEM_C_DZ;
        }
        if (gender == GenderEuropean.MASCULINE && getStem().matches(STEM_SOFT_STEM_ALVEOPALATAL_PATTERN)) {
            return DeclensionType.SOFT_STEM_ALVEOPALATAL;
        }
        if (gender == GenderEuropean.MASCULINE && getStem().matches(STEM_SOFT_STEM_PATTERN)) {
            return DeclensionType.SOFT_STEM;
        }
        return DeclensionType.REGULAR;
    }

    /**
     * @return word token's deterministic form without desinence
     */
    private String getStem() {
        // gender must be non-null, since switching on a null enum throws.
        switch (gender) {
            case MASCULINE:
                // Masculine lemmas keep their ending; only an "ie" before a final ń, n or m and a
                // final "el" are shortened, so "kamień" gives "kamń".
                return lemma.replaceAll(STEM_IEN_PATTERN, STEM_IEN_REPLACEMENT)
                		.replaceAll(STEM_EL_PATTERN, STEM_EL_REPLACEMENT);
            case FEMININE:
            case NEUTER:
                // Feminine and neuter lemmas lose their last letter, so "okno" gives "okn"; an
                // empty lemma would throw.
                return lemma.substring(0, lemma.length() - 1);
            default:
                return lemma;
        }
    }

    @Override
    public GenderEuropean getGender() {
        return gender;
    }

    public GramNumberEuropean getGramNumber() {
        return gramNumber;
    }

    public void setGramNumber(GramNumberEuropean gramNumber) {
        this.gramNumber = gramNumber;
    }

    /**
     * This method obtains the desinence depending on features like case, gender and gram
     * number
     *
     * @return word token's inflected form
     */
    @Override
    public String inflect(InflectionalFeatures features) {
        // Applies to every gender, unlike the adjective, which keeps this shortcut for masculine
        // only.
        if (features.getGrammCase() == CaseEuropean.NOM &&
                features.getNumber() == GramNumberEuropean.SINGULAR) {
            return lemma;
        }
        String stem = getStem();
        List<Desinence> genderAndGramNumberSpecifiedDesinences = new ArrayList<>();
        for (Desinence desinence : desinences) {
            // Gender comes from the noun itself, not from the features, so a caller cannot request
            // another gender here.
            boolean matched = desinence.getGender() == gender &&
                    desinence.getNumber() == features.getNumber() &&
                    desinence.getGrammCase() == features.getGrammCase();
            if (matched) {
                genderAndGramNumberSpecifiedDesinences.add(desinence);
            }
        }
        List<Desinence> fullySpecifiedDesinences = new ArrayList<>();
        for (Desinence desinence : genderAndGramNumberSpecifiedDesinences) {
            // getDeclensionType is re-evaluated for each candidate. With ==, a null animacy
            // matches only desinences with null animacy, as with feminine and neuter nouns.
            boolean matched = desinence.getAnimacy() == animacy &&
                    desinence.getDeclensionType() == getDeclensionType();
            if (matched) {
                fullySpecifiedDesinences.add(desinence);
            }
        }
        if (fullySpecifiedDesinences.size() > 0) {
            final Desinence desinence = fullySpecifiedDesinences.get(0);
            // Desinences of any other affixation type yield the unchanged lemma. The caller's
            // features receive the noun's gender before the phonetic pass and keep it after the
            // method returns.
            if (desinence != null && desinence.getAffixationType() == AffixationType.STEM) {
                features.setGender(gender);
                return PhoneticDerivator.run(stem + desinence.getAffix(), features);
            } else {
                return lemma;
            }
        } else {
            return lemma;
        }
    }

    @Override
    public boolean shouldBeInflected() {
        return isInflected;
    }
}
