/*
 * Builds inflected forms of a Polish adjective from a dictionary lemma. inflect fills gaps in the
 * caller's features with the adjective's own gender, or with a guess from the lemma's last letter.
 * It returns the lemma unchanged for masculine nominative singular. Otherwise it picks the first
 * desinence matching gender, animacy, number, case and the regular declension, appends its affix
 * to the lemma minus its last letter, and passes the result through PhoneticDerivator. The
 * desinence list is static, so all adjectives read the list handed to the most recent constructor.
 */
package com.huawei.texttospeech.frontend.services.verbalizers.morphology.polish;

import com.huawei.hms.mlkit.tts.synthesis.StemBuilder;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.animity.AnimityEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;

import java.util.ArrayList;
import java.util.List;

/**
 * this class represents adjective
 *
 */
public final class Adjective implements Inflectable {

    public static final String AFFIX_E = "e";
    public static final String AFFIX_A = "a";
    public static final String AFFIX_Y = "y";
    public static final String AFFIX_O = "o";
    public static final String AFFIX_EGO = "ego";
    public static final String AFFIX_EMU = "emu";
    public static final String AFFIX_YCH = "ych";
    public static final String AFFIX_EJ = "ej";
    public static final String AFFIX_AN = "ą";
    public static final String AFFIX_YM = "ym";
    public static final String AFFIX_YMI = "ymi";


    public String lemma;
    public GenderEuropean gender;
    public AnimityEuropean animacy;
    public boolean isInflected;
    /**
     * Shared by every Adjective, and each constructor call replaces it, so it must be set before
     * any inflect call reads it.
     */
    public static List<Desinence> desinences;

    /**
     * creates adjective with given lemma, gender, animacy, inflection indicator and desinences
     *
     * @param lemma      adjective form
     * @param gender     adjective gender
     * @param animacy    adjective animacy
     * @param isInflected    this adjective can be inflected if this parameter is true
     * @param desinences list of all possible desinences for adjectives
     */

    public Adjective(String lemma, GenderEuropean gender, AnimityEuropean animacy, boolean isInflected, List<Desinence> desinences) {
        this.gender = gender;
        this.animacy = animacy;
        this.lemma = lemma;
        this.isInflected = isInflected;
        Adjective.desinences = desinences;
    }

    /**
     * @return declension type of the adjective, always regular
     */
    private DeclensionType getDeclensionType() {
        return DeclensionType.REGULAR;
    }

    /**
     * Assumes the lemma ends in a one-letter ending, so "nowy" gives "now"; an empty lemma throws.
     */
    private String getStem() {
        return lemma.substring(0, lemma.length() - 1);
    }

    /**
     * Looks only at the final character: "o" yields neuter, "a" feminine, and anything else
     * masculine, so "nowa" is feminine and "nowy" masculine; the lemma must be non-empty.
     */
    public static GenderEuropean guessGender(String lemma) {
        String lastChar = lemma.substring(lemma.length() - 1);
        GenderEuropean result;
        switch (lastChar) {
            case AFFIX_O:
                result = GenderEuropean.NEUTER;
                break;
            case AFFIX_A:
                result = GenderEuropean.FEMININE;
                break;
            default:
                result = GenderEuropean.MASCULINE;
        }
        return result;
    }

    @Override
    public GenderEuropean getGender(){
        return gender;
    }

    /**
     * @return word token's inflected form
     */
    @Override
    public String inflect(InflectionalFeatures features) {

        // Writes into the caller's features object, so the filled gender and animacy stay visible
        // after the call. Inanimate becomes the default animacy only when masculine came from this
        // adjective, not when the caller supplied the gender.
        if (features.getGender() == null && gender != null) {
            features.setGender(gender);
            if (features.getGender() == GenderEuropean.MASCULINE && features.getAnimacy() == null) {
                features.setAnimacy(AnimityEuropean.INANIM);
            }

        } else if (features.getGender() == null) {
            features.setGender(guessGender(lemma));
        }


        if (features.getGrammCase() == CaseEuropean.NOM &&
                features.getGender() == GenderEuropean.MASCULINE &&
                features.getNumber() == GramNumberEuropean.SINGULAR) {
            return lemma;
        }

        String stem = getStem();

        List<Desinence> genderAnimacyAndGramNumberSpecifiedDesinences = new ArrayList<>();
        // Comparisons use ==, so a null animacy in features matches only desinences whose animacy
        // is also null, as with feminine and neuter entries.
        for (Desinence desinence : desinences) {
            boolean matched =
                    desinence.getGender() == features.getGender() && desinence.getAnimacy() == features.getAnimacy() &&
                            desinence.getNumber() == features.getNumber();
            if (matched) {
                genderAnimacyAndGramNumberSpecifiedDesinences.add(desinence);
            }
        }
        List<Desinence> fullySpecifiedDesinences = new ArrayList<>();
        for (Desinence desinence : genderAnimacyAndGramNumberSpecifiedDesinences) {
            boolean matched = desinence.getGrammCase() == features.getGrammCase() &&
                    desinence.getDeclensionType() == getDeclensionType();

            if (matched) {
                fullySpecifiedDesinences.add(desinence);
            }
        }
        // When several desinences survive both filters, list order decides, and with none the
        // lemma is returned unchanged. For an affix "ego", "nowy" becomes "now" + "ego" before the
        // phonetic pass.
        if (fullySpecifiedDesinences.size() > 0) {
            final Desinence d = fullySpecifiedDesinences.get(0);
            String sw1 = StemBuilder.of(stem).append(d.getAffix()).toString();
            String sw = PhoneticDerivator.run(sw1, features);
            return sw;
        } else {
            return lemma;
        }

    }

    @Override
    public boolean shouldBeInflected() {
        return isInflected;
    }
}
