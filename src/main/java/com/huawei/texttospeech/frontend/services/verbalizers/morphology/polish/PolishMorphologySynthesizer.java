/*
 * Produces inflected Polish word forms by two routes. setForm asks a LexemeFactory built on the
 * shared context for an Inflectable and hands it the number, case and, for masculine adjectives,
 * gender from a PolishMetaNumber. setFormByDeclinationType instead joins a stem to an ending
 * looked up by declination type, case and singular or plural. The constructor fills the ending
 * tables, which are static, so every new instance rebuilds them and all instances share them. The
 * context used by setForm is whatever setFrontendContext last stored.
 */
package com.huawei.texttospeech.frontend.services.verbalizers.morphology.polish;

import com.huawei.texttospeech.frontend.services.context.PolishFrontendContext;
import com.huawei.texttospeech.frontend.services.tokens.PolishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolishMorphologySynthesizer {

    public static final String ENDING_A = "a";

    public static final String ENDING_E = "e";

    public static final String ENDING_Y = "y";

    public static final String ENDING_A_NASAL = "ą";

    public static final String ENDING_E_NASAL = "ę";

    public static final String ENDING_IE = "ie";

    public static final String ENDING_EJ = "ej";

    public static final String ENDING_EGO = "ego";

    public static final String ENDING_EMU = "emu";

    public static final String ENDING_YM = "ym";

    public static final String ENDING_KI = "ki";

    public static final String ENDING_OM = "om";

    public static final String ENDING_EM = "em";

    public static final String ENDING_YMI = "ymi";

    public static final String ENDING_AMI = "ami";

    public static final String ENDING_ACH = "ach";

    public static final String ENDING_YCH = "ych";

    public static final String WORD_GODZINA = "godzina";

    public static final String WORD_MINUTA = "minuta";

    public static final String WORD_SEKUNDA = "sekunda";

    public static final String WORD_MILA = "mila";

    public static final String WORD_DOLAR = "dolar";

    public static final String WORD_EURO = "euro";

    public static final String WORD_PROCENT = "procent";

    public static final String WORD_GIGABAJT = "gigabajt";

    public static final String WORD_METR = "metr";

    public static final String WORD_CENTYMETR = "centymetr";

    public static final String WORD_ZLOTY = "złoty";

    /**
     * Values 3 to 5 are positions in mInflections of the masculine, feminine and neuter adjective
     * tables, matching the order of the add calls in the constructor.
     */
    public static final int ADJECTIVE_TYPE1 = 3;

    public static final int ADJECTIVE_TYPE2 = 4;

    public static final int ADJECTIVE_TYPE3 = 5;

    /**
     * Noun type values are also positions in mInflections: 0 is the first table, 1 and 2 the next
     * two, 6 and 7 the "el" and "ka" tables.
     */
    public static final int NOUN_TYPE_A = 1;

    public static final int NOUN_TYPE_O = 2;

    public static final int NOUN_TYPE_EL = 6;

    public static final int NOUN_TYPE_JKA = 7;

    public static final int NOUN_TYPE_ZERO = 0;

    /**
     * Not a table position; setFormByDeclinationType returns the word as it is for this type
     * before any lookup.
     */
    public static final int UNCHANGEABLE = -1;

    /**
     * Each ending array must hold this many entries, in the order NOM, GEN, DAT, ACC, INSTR, LOC
     * used by initDeclinationType.
     */
    public static final int NUMBER_OF_CASES = 6;

    /**
     * SINGULAR and PLURAL index the two-element arrays that initDeclinationType stores for each
     * case.
     */
    public static final int SINGULAR = 0;

    public static final int PLURAL = 1;

    public static final int TWO = 2;

    /**
     * An empty ending means the bare stem; type 0 keeps the whole word as its stem, so GEN plural
     * of "metr" is "metr" + "ów" = "metrów".
     */
    public static final String[] NOUN_DECLINATION_TYPE_SG0
        = new String[] {"","a","owi","","em","ie"};

    public static final String[] NOUN_DECLINATION_TYPE_PL0
        = new String[] {"y","ów","om","y","ami","ach"};

    public static final String[] NOUN_DECLINATION_TYPE_SG1
        = new String[] {"a","y","ie","ę","ą","ie"};

    public static final String[] NOUN_DECLINATION_TYPE_PL1
        = new String[] {"y","","om","y","ami","ach"};

    public static final String[] NOUN_DECLINATION_TYPE_SG2 = new String[] {"a","y","ie","ę","ą","ie"};

    public static final String[] NOUN_DECLINATION_TYPE_PL2
        = new String[] {"y","","om","y","ami","ach"};

    public static final String[] ADJ_DECLINATION_TYPE_SG_MASC
        = new String[] {"y","ego","emu","y","ym","ym"};

    public static final String[] ADJ_DECLINATION_TYPE_PL_MASC
        = new String[] {"e","ych","ym","e","ymi","ych"};

    public static final String[] ADJ_DECLINATION_TYPE_SG_FEM
        = new String[] {"a","ej","ej","ą","ą","ej"};

    public static final String[] ADJ_DECLINATION_TYPE_PL_FEM
        = new String[] {"e","ych","ym","e","ymi","ych"};

    public static final String[] ADJ_DECLINATION_TYPE_SG_NEUT
        = new String[] {"e","ego","emu","e","ym","ym"};

    public static final String[] ADJ_DECLINATION_TYPE_PL_NEUT
        = new String[] {"e","ych","ym","e","ymi","ych"};

    /**
     * Endings here repeat the "l" because getStem removes the last two characters for this type.
     */
    public static final String[] NOUN_DECLINATION_TYPE_SG_EL
        = new String[] {"el","la","lowi","la","lem","lu"};

    public static final String[] NOUN_DECLINATION_TYPE_PL_EL
        = new String[] {"le","li","lom","le","lami","lach"};

    /**
     * getStem removes the final two characters here too, so a word ending in "ka" gets "ek" in the
     * GEN plural.
     */
    public static final String[] NOUN_DECLINATION_TYPE_SG_JKA
        = new String[] {"ka","ki","ce","kę","ką","ce"};

    public static final String[] NOUN_DECLINATION_TYPE_PL_JKA
        = new String[] {"ki","ek","kom","ki","kami","kach"};

    /**
     * Static, so one context is shared by all instances and setForm calls.
     */
    public static PolishFrontendContext frontendContext;

    public static Map<String, Integer> mWordToDeclinationType;

    /**
     * List position equals declination type value; each map goes from case to {singular ending,
     * plural ending}.
     */
    public static List<Map<CaseEuropean, String[]>> mInflections;


    public PolishMorphologySynthesizer() {
        initializeDeclinationTypeTable();

        // The order of these adds fixes which index each type constant refers to; reordering them
        // would change every lookup.
        mInflections = new ArrayList<Map<CaseEuropean, String[]>>() {

            public static final long serialVersionUID = -44647422790116325L;

            {
                add(initDeclinationType(NOUN_DECLINATION_TYPE_SG0, NOUN_DECLINATION_TYPE_PL0));
                add(initDeclinationType(NOUN_DECLINATION_TYPE_SG1, NOUN_DECLINATION_TYPE_PL1));
                add(initDeclinationType(NOUN_DECLINATION_TYPE_SG2, NOUN_DECLINATION_TYPE_PL2));
                add(initDeclinationType(ADJ_DECLINATION_TYPE_SG_MASC, ADJ_DECLINATION_TYPE_PL_MASC));
                add(initDeclinationType(ADJ_DECLINATION_TYPE_SG_FEM, ADJ_DECLINATION_TYPE_PL_FEM));
                add(initDeclinationType(ADJ_DECLINATION_TYPE_SG_NEUT, ADJ_DECLINATION_TYPE_PL_NEUT));
                add(initDeclinationType(NOUN_DECLINATION_TYPE_SG_EL, NOUN_DECLINATION_TYPE_PL_EL));
                add(initDeclinationType(NOUN_DECLINATION_TYPE_SG_JKA, NOUN_DECLINATION_TYPE_PL_JKA));
            }
        };
    }

    /**
     * Type 0 keeps the word, the "el" and "ka" types drop two characters and the rest drop one, so
     * "złoty" becomes "złot". A word shorter than the cut makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String getStem(String word, int declinationType) {
        if (declinationType == NOUN_TYPE_ZERO) {
            return word;
        }
        if (declinationType == NOUN_TYPE_EL || declinationType == NOUN_TYPE_JKA) {
            return word.substring(0, word.length() - TWO);
        }
        return word.substring(0, word.length() - 1);
    }

    /**
     * Both arrays need at least six entries; the result maps each case to a pair whose index 0 is
     * singular and index 1 plural.
     */
    private Map<CaseEuropean, String[]> initDeclinationType(String[] sgEnding, String[] plEnding) {
        CaseEuropean[] caseMap
                = new CaseEuropean[] {CaseEuropean.NOM, CaseEuropean.GEN, CaseEuropean.DAT, CaseEuropean.ACC,
                    CaseEuropean.INSTR, CaseEuropean.LOC};
        HashMap<CaseEuropean, String[]> type = new HashMap<>();
        for (int i = 0; i < NUMBER_OF_CASES; i++) {
            type.put(caseMap[i], new String[] {sgEnding[i], plEnding[i]});
        }
        return type;
    }

    private void initializeDeclinationTypeTable() {
        mWordToDeclinationType = new HashMap<String, Integer>() {
            public static final long serialVersionUID = 2861118497812129844L;

            {
            put(WORD_GODZINA, NOUN_TYPE_A);
            put(WORD_MINUTA, NOUN_TYPE_A);
            put(WORD_SEKUNDA, NOUN_TYPE_A);
            put(WORD_MILA, NOUN_TYPE_A);
            put(WORD_DOLAR, NOUN_TYPE_ZERO);
            put(WORD_ZLOTY, ADJECTIVE_TYPE1);
            put(WORD_EURO, UNCHANGEABLE);
            put(WORD_PROCENT, UNCHANGEABLE);
            put(WORD_GIGABAJT, NOUN_TYPE_ZERO);
            put(WORD_METR, NOUN_TYPE_ZERO);
            put(WORD_CENTYMETR, NOUN_TYPE_ZERO);
            }
        };
    }

    /**
     * Creates inflected variants for Polish lexemes.
     *
     * @param word word to be inflected
     * @param forms forms of the word
     * @return inflected word
     */
    public String setForm(String word, PolishMetaNumber forms) {
        String inflectedForm = word;
        Inflectable infl = new LexemeFactory(frontendContext).createLexeme(word);
        // When the factory yields no lexeme the word comes back unchanged.
        if (infl == null) {
            return word;
        }
        if (!infl.shouldBeInflected()) {
            return inflectedForm;
        }
        InflectionalFeatures grammCategories = new InflectionalFeatures();
        grammCategories.setNumber(GramNumberEuropean.fromInteger(forms.getNumber()));
        grammCategories.setGrammCase(forms.getCase());
        // Gender from the meta is applied only to adjectives whose own gender is masculine; other
        // lexemes inflect with number and case alone.
        if (infl instanceof Adjective && ((Adjective) infl).getGender() == GenderEuropean.MASCULINE) {
                grammCategories.setGender(forms.gender());
           
        }
        inflectedForm = infl.inflect(grammCategories);
        return inflectedForm;
    }

    /**
     * Creates inflection for one word basing on given ending and singular plural
     *
     * @param word to inflect
     * @param declType declination type of the word
     * @param forms inflection information
     * @return inflected word
     */
    public String setFormByDeclinationType(String word, int declType, PolishMetaNumber forms) {
        // Nominative singular is the form given, so no lookup is needed.
        if (forms.getCase() == CaseEuropean.NOM && forms.getNumber() == 1) {
            return word;
        }
        if (declType == UNCHANGEABLE) {
            return word;
        }

        String inflectedForm;
        String stem = getStem(word, declType);

        int grammNumber = SINGULAR;
        // Every count other than 1, including 0, 2 and 5, picks the plural column. For "złoty",
        // type 3, number 2, ACC: stem "złot" + "e" = "złote".
        if (forms.getNumber() != 1) {
            grammNumber = PLURAL;
        }
        // declType must lie between 0 and 7 or the list get throws; a case outside the six mapped
        // ones returns null here and the index then throws NullPointerException.
        String ending = mInflections.get(declType).get(forms.getCase())[grammNumber];

        StringBuilder outputWord = new StringBuilder();
        inflectedForm = outputWord.append(stem).append(ending).toString();

        return inflectedForm;

    }

    /**
     * Writes the static field, so the change reaches every instance.
     */
    public void setFrontendContext(PolishFrontendContext context) {
        PolishMorphologySynthesizer.frontendContext = context;
    }
}
