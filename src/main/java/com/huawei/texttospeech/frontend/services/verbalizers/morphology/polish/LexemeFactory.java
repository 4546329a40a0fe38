/*
 * Turns a lemma into an Inflectable by looking it up in the Polish morphological dictionary held
 * by the frontend context. Dictionary entries map attribute keys to values. The part-of-speech
 * value chooses a Noun or an Adjective, the declension-type value fixes gender and animacy, and
 * the inflection flag is copied through. Lemmas absent from the dictionary, or with any other part
 * of speech, become an UnknownWord.
 */
package com.huawei.texttospeech.frontend.services.verbalizers.morphology.polish;

import com.huawei.texttospeech.frontend.services.context.PolishFrontendContext;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.animity.AnimityEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;

import java.util.List;
import java.util.Map;

public class LexemeFactory {

    public static final String POS_KEY = "pos";
    public static final String SUBST_KEY = "subst";
    public static final String ADJ_KEY = "adj";
    public static final String FEM_KEY = "f";
    public static final String NEUT_KEY = "n";
    public static final String MASC_PERS_KEY = "m1";
    public static final String MASC_INAN_KEY = "m3";
    public static final String MASC_ANIM_KEY = "m2";
    public static final String DECLENSION_TYPE_KEY = "declensionType";
    public static final String IS_INFLECTED_KEY = "isInflected";
    public static final String ONE = "1";

    /**
     * Keyed by lemma; each value is that lemma's attribute map, read with the key constants above.
     */
    public Map<String, Map<String, String>> morphDict;
    /**
     * Keyed by word class; only the "noun" and "adjective" lists are read.
     */
    public Map<String, List<Desinence>> desinences;

    public LexemeFactory(PolishFrontendContext context) {
        morphDict = context.getMorphDict();
        desinences = context.getDesinences();
    }

    /**
     * Returns a new object on each call; nothing is cached.
     */
    public Inflectable createLexeme(String lemma) {
        Map<String, String> dictEntry = morphDict.get(lemma);
        List<Desinence> nounDesinences = desinences.get("noun");
        List<Desinence> adjectiveDesinences = desinences.get("adjective");

        if (dictEntry == null) return new UnknownWord(lemma);
        // Only the exact string "1" counts as inflectable; any other value gives false.
        boolean isInflected = dictEntry.get(IS_INFLECTED_KEY).equals("1");
        String pos = dictEntry.get(POS_KEY);
        switch (pos) {
            case SUBST_KEY:
                // Codes m1, m2 and m3 select masculine personal, animate and inanimate; f and n
                // select feminine and neuter with null animacy. Unrecognised codes fall back to
                // masculine inanimate.
                switch (dictEntry.get(DECLENSION_TYPE_KEY)) {
                    case MASC_PERS_KEY:
                        return new Noun(lemma, GenderEuropean.MASCULINE, AnimityEuropean.PERSON, isInflected, nounDesinences);
                    case MASC_ANIM_KEY:
                        return new Noun(lemma, GenderEuropean.MASCULINE, AnimityEuropean.ANIM, isInflected, nounDesinences);
                    case MASC_INAN_KEY:
                        return new Noun(lemma, GenderEuropean.MASCULINE, AnimityEuropean.INANIM, isInflected, nounDesinences);
                    case FEM_KEY:
                        return new Noun(lemma, GenderEuropean.FEMININE, null, isInflected, nounDesinences);
                    case NEUT_KEY:
                        return new Noun(lemma, GenderEuropean.NEUTER, null, isInflected, nounDesinences);
                    default:
                        return new Noun(lemma, GenderEuropean.MASCULINE, AnimityEuropean.INANIM, isInflected, nounDesinences);
                }
            case ADJ_KEY:
                // Same code mapping as for nouns, except that the fallback for an unrecognised
                // code is masculine animate rather than inanimate.
                switch (dictEntry.get(DECLENSION_TYPE_KEY)) {
                    case MASC_PERS_KEY:
                        return new Adjective(lemma, GenderEuropean.MASCULINE, AnimityEuropean.PERSON, isInflected, adjectiveDesinences);
                    case MASC_ANIM_KEY:
                        return new Adjective(lemma, GenderEuropean.MASCULINE, AnimityEuropean.ANIM, isInflected, adjectiveDesinences);
                    case MASC_INAN_KEY:
                        return new Adjective(lemma, GenderEuropean.MASCULINE, AnimityEuropean.INANIM, isInflected, adjectiveDesinences);
                    case FEM_KEY:
                        return new Adjective(lemma, GenderEuropean.FEMININE, null, isInflected, adjectiveDesinences);
                    case NEUT_KEY:
                        return new Adjective(lemma, GenderEuropean.NEUTER, null, isInflected, adjectiveDesinences);
                    default:
                        return new Adjective(lemma, GenderEuropean.MASCULINE, AnimityEuropean.ANIM, isInflected, adjectiveDesinences);
                }
            default:
                return new UnknownWord(lemma);
        }
    }
}
