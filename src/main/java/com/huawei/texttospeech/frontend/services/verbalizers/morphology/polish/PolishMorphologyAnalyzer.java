package com.huawei.texttospeech.frontend.services.verbalizers.morphology.polish;

import com.huawei.texttospeech.frontend.services.tokens.PolishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseEuropean;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Analyzes the context of words and numbers in Polish. It is based on finding
 * certain words in the context that determine the gender, case or number of the
 * number token.
 */
public class PolishMorphologyAnalyzer {

    /**
     * Status codes returned by getGenderOfWord. checkNextWord switches on them, so they must stay
     * distinct.
     */
    public static final int STATUS_MASCULINE = 0;

    public static final int STATUS_FEMININE = 1;

    public static final int STATUS_NEUTRAL = 2;

    public static final int STATUS_NOT_DETECTED = -1;

    public static final float WEIGHT_1 = 1.0f;

    public static final float WEIGHT_HALF = 0.5f;

    public static final float WEIGHT_ZERO = 0.0f;

    public static final int FOUR = 4;

    public static final int TWO = 2;

    public static final int PLURAL = 2;

    public static final int LEFT_CONTEXT_ID = 0;

    public static final int RIGHT_CONTEXT_ID = 1;

    public static final String WORD_NA = "na";

    public static final String WORD_W = "w";

    public static final String WORD_U = "u";

    public static final String WORD_OD = "od";

    public static final String WORD_DO = "do";

    public static final String WORD_WSROD = "wśród";

    public static final String WORD_KU = "ku";

    public static final String WORD_DZIEKI = "dzięki";

    public static final String WORD_Z = "z";

    public static final String WORD_ZE = "ze";

    public static final String WORD_ZA = "za";

    public static final String WORD_DLA = "dla";

    public static final String WORD_O = "o";

    public static final String WORD_OPROCH = "oprócz";

    public static final String WORD_WBREW = "wbrew";

    public static final String WORD_MEZCYZNA = "mężczyzna";

    public static final String WORD_OBOK = "obok";

    public static final String WORD_KOLO = "koło";

    public static final String WORD_PRZECIWKO = "przeciwko";

    public static final String WORD_BEZ = "bez";

    public static final String WORD_JEST = "jest";

    public static final String WORD_PODCHAS = "podczas";

    public static final String WORD_POD = "pod";

    public static final String WORD_PRZED = "przed";

    public static final String SUFFIX_SZE = "sze";

    public static final String ENDING_A = "a";

    public static final String ENDING_E = "e";

    public static final String ENDING_O = "o";

    /**
     * Used with String.matches, so the whole next word must be one of these endings, with an
     * optional leading hyphen. "-ty" and "go" match, but "tyle" does not.
     */
    public static final String ORDINAL_SUFFIXES
        = "-?(szy|gi|ci|ty|my|ny|sze|gie|cie|te|me|ne|sza|ga|cia|ta|ma|na|go)";

    // in case of these words after number, number is ordinal
    public static final Set<String> RIGHT_ORDINAL_TRIGGER_WORDS
        = new HashSet<>(Arrays.asList("wiek"));

    // in case of these words before number, number is ordinal
    public static final Set<String> LEFT_ORDINAL_TRIGGER_WORDS
        = new HashSet<>(Arrays.asList("napoleon", "henryk"));

    /**
     * Also matched against the whole word, so only a lone character from this set counts as
     * punctuation.
     */
    public static final String PUNCTUATION = "[.,()\\-]";

    // this dict is for the words that determine the gender of the number token
    @SuppressWarnings("serial")
    public Map<String, AbstractMap.SimpleEntry<GenderEuropean, Float>> mGenderTriggersRight = new HashMap<String, AbstractMap.SimpleEntry<GenderEuropean, Float>>() {
        {
            // Adds 1.0 on top of the 0.5 from the word's own ending. "mężczyzna" scores masculine
            // 1.5 because mGenderExceptions stops its "a" ending from counting as feminine.
            put(WORD_MEZCYZNA, new SimpleEntry<>(GenderEuropean.MASCULINE, WEIGHT_1));
            // Looked up as a whole word, not as an ending. Only a next word exactly "sze" scores
            // neuter 1.0, plus 0.5 from its "e" ending.
            put(SUFFIX_SZE, new SimpleEntry<>(GenderEuropean.NEUTER, WEIGHT_1));
        }
    };

    // this dict contains words that are exceptions to the general rules
    @SuppressWarnings("serial")
    public Map<String, GenderEuropean> mGenderExceptions = new HashMap<String, GenderEuropean>() {
        {
            // getGenderOfWord reports any value here other than MASCULINE as STATUS_FEMININE.
            put(WORD_MEZCYZNA, GenderEuropean.MASCULINE);
        }
    };

    // this dict contains words that determine the case of the number token
    @SuppressWarnings("serial")
    public Map<String, AbstractMap.SimpleEntry<CaseEuropean, Float>> mCaseTriggersLeft = new HashMap<String, AbstractMap.SimpleEntry<CaseEuropean, Float>>() {
        {
            // Every case used here must be preloaded in predictCase. checkPreviousWord adds to the
            // stored Float, and an absent key fails on unboxing.
            put(WORD_OD, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_DO, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_DLA, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_U, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_PODCHAS, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_OBOK, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_KOLO, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_WSROD, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_BEZ, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_OPROCH, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_Z, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));
            put(WORD_ZE, new SimpleEntry<>(CaseEuropean.GEN, WEIGHT_1));

            put(WORD_KU, new SimpleEntry<>(CaseEuropean.DAT, WEIGHT_1));
            put(WORD_DZIEKI, new SimpleEntry<>(CaseEuropean.DAT, WEIGHT_1));
            put(WORD_WBREW, new SimpleEntry<>(CaseEuropean.DAT, WEIGHT_1));
            put(WORD_PRZECIWKO, new SimpleEntry<>(CaseEuropean.DAT, WEIGHT_1));

            put(WORD_NA, new SimpleEntry<>(CaseEuropean.ACC, WEIGHT_1));
            put(WORD_ZA, new SimpleEntry<>(CaseEuropean.ACC, WEIGHT_1));
            // Half weight still beats the zero baseline, so "pod" alone yields ACC.
            put(WORD_POD, new SimpleEntry<>(CaseEuropean.ACC, WEIGHT_HALF));

            put(WORD_W, new SimpleEntry<>(CaseEuropean.LOC, WEIGHT_1));
            put(WORD_O, new SimpleEntry<>(CaseEuropean.LOC, WEIGHT_1));

            put(WORD_JEST, new SimpleEntry<>(CaseEuropean.NOM, WEIGHT_1));
            // An empty previous word scores NOM twice: 1.0 from the check in checkPreviousWord and
            // 1.0 from this entry.
            put("", new SimpleEntry<>(CaseEuropean.NOM, WEIGHT_1));

            put(WORD_PRZED, new SimpleEntry<>(CaseEuropean.INSTR, WEIGHT_1));
        }
    };

    /**
     * Only the first word of the right context counts. Every word, even an empty one, adds 0.5 to
     * exactly one gender through getGenderOfWord, so the shown getGenderOfWord never reaches the
     * default branch.
     */
    private void checkNextWord(HashMap<GenderEuropean, Float> genderDict, String[] nextWords) {
        String nextWord = "";
        if (nextWords != null) {
            nextWord = nextWords[0].toLowerCase(Locale.ENGLISH);
        }
        if (mGenderTriggersRight.containsKey(nextWord)) {
            GenderEuropean key = mGenderTriggersRight.get(nextWord).getKey();
            float value = mGenderTriggersRight.get(nextWord).getValue();
            // The key must already be in genderDict. predictGender preloads all three genders.
            genderDict.put(key, genderDict.get(key) + value);
        }
        int gender = getGenderOfWord(nextWord);
        switch (gender) {
            case STATUS_FEMININE:
                genderDict.put(GenderEuropean.FEMININE, genderDict.get(GenderEuropean.FEMININE) + WEIGHT_HALF);
                break;
            case STATUS_MASCULINE:
                genderDict.put(GenderEuropean.MASCULINE, genderDict.get(GenderEuropean.MASCULINE) + WEIGHT_HALF);
                break;
            case STATUS_NEUTRAL:
                genderDict.put(GenderEuropean.NEUTER, genderDict.get(GenderEuropean.NEUTER) + WEIGHT_HALF);
                break;
            default:
        }
    }

    /**
     * Only the last word of the left context counts. It is compared as is, so callers must pass
     * lowercase words, which getContext does.
     */
    private void checkPreviousWord(HashMap<CaseEuropean, Float> caseDict, String[] prevWords) {
        String prevWord = "";
        if (prevWords != null) {
            prevWord = prevWords[prevWords.length - 1];
        }
        // With no previous word, or only a lone punctuation mark, the number likely opens a
        // clause, so nominative gets a point.
        if (prevWord.equals("") || prevWord.matches(PUNCTUATION)) {
            caseDict.put(CaseEuropean.NOM, caseDict.get(CaseEuropean.NOM) + WEIGHT_1);
        }
        if (mCaseTriggersLeft.containsKey(prevWord)) {
            CaseEuropean key = mCaseTriggersLeft.get(prevWord).getKey();
            float value = mCaseTriggersLeft.get(prevWord).getValue();
            caseDict.put(key, caseDict.get(key) + value);
        }
    }

    /**
     * An empty side yields null rather than an empty array, and callers test for null. A
     * whitespace-only side is not empty here and yields one empty word. Locale.ENGLISH keeps
     * lowercasing independent of the default locale.
     */
    private String[][] getContext(String prevContext, String nextContext) {
        String[] prevWords = null;
        if (prevContext.length() > 0) {
            prevWords = prevContext.trim().toLowerCase(Locale.ENGLISH).split(" ");
        }

        String[] nextWords = null;
        if (nextContext.length() > 0) {
            nextWords = nextContext.trim().toLowerCase(Locale.ENGLISH).split(" ");
        }

        return new String[][] {prevWords, nextWords};
    }

    /**
     * Any one trigger suffices: "Henryk 8", "5 wiek" and "5 -ty" are all read as ordinal.
     */
    private boolean isOrdinal(String prevContext, String nextContext) {
        boolean isOrdinal = false;
        String[][] context = getContext(prevContext, nextContext);
        String[] prevWords = context[LEFT_CONTEXT_ID];
        String[] nextWords = context[RIGHT_CONTEXT_ID];

        String nextWord = "";
        if (nextWords != null) {
            nextWord = nextWords[0].toLowerCase(Locale.ENGLISH);
        }

        String prevWord = "";
        if (prevWords != null) {
            prevWord = prevWords[prevWords.length - 1];
        }

        if (nextWord.matches(ORDINAL_SUFFIXES) || RIGHT_ORDINAL_TRIGGER_WORDS.contains(nextWord)
            || LEFT_ORDINAL_TRIGGER_WORDS.contains(prevWord)) {
            isOrdinal = true;
        }
        return isOrdinal;
    }

    /**
     * Determines the gender of a word
     *
     * @param word the word to be examined
     * @return 0 for male, 1 for female, 2 for neuter
     */
    public int getGenderOfWord(String word) {
        // Exceptions are checked first so that "mężczyzna" is not taken as feminine for its "a"
        // ending.
        if (mGenderExceptions.containsKey(word)) {
            return mGenderExceptions.get(word) != GenderEuropean.MASCULINE
                ? STATUS_FEMININE : STATUS_MASCULINE;
        }
        // Only the last letter decides, and an empty word falls through to masculine.
        if (word.endsWith(ENDING_A)) {
            return STATUS_FEMININE;
        }
        if (word.endsWith(ENDING_O) || word.endsWith(ENDING_E)) {
            return STATUS_NEUTRAL;
        }
        return STATUS_MASCULINE;
    }

    /**
     * Predicts the most likely case of the number using the provided context. It adds
     * different weights for certain words e.g. adds extra 1 point for nominative if number is
     * the first word in a sentence.Then it returns the case with highest weight.
     *
     * @param prevWords list of previous words
     * @param nextWords list of next words
     * @param defaultValue predicted case by default
     * @return most likely case returned
     */
    public CaseEuropean predictCase(String[] prevWords, String[] nextWords, CaseEuropean defaultValue) {
        // All six cases start at zero so checkPreviousWord can add to any of them without a null
        // check.
        @SuppressWarnings("serial")
        HashMap<CaseEuropean, Float> caseDict = new HashMap<CaseEuropean, Float>() {
            {
                put(CaseEuropean.NOM, WEIGHT_ZERO);
                put(CaseEuropean.GEN, WEIGHT_ZERO);
                put(CaseEuropean.DAT, WEIGHT_ZERO);
                put(CaseEuropean.ACC, WEIGHT_ZERO);
                put(CaseEuropean.INSTR, WEIGHT_ZERO);
                put(CaseEuropean.LOC, WEIGHT_ZERO);
            }
        };

        checkPreviousWord(caseDict, prevWords);

        // Starting from zero with a strict comparison keeps defaultValue unless some case scored
        // above zero. Among equal scores, the first in HashMap iteration order wins. For example,
        // "do" gives GEN 1.0, "pod" gives ACC 0.5, and no previous word gives NOM 2.0.
        float max = WEIGHT_ZERO;
        CaseEuropean predictedValue = defaultValue;
        for (CaseEuropean val : caseDict.keySet()) {
            if (caseDict.get(val) > max) {
                max = caseDict.get(val);
                predictedValue = val;
            }
        }
        return predictedValue;
    }

    /**
     * Predicts the most probable gender of the number token for the provided context. It
     * adds different weights for certain words e.g. adds extra 1 point for masculine if number is
     * called as  "xyz mężczyzna".Then it returns the gender with highest weight.
     *
     * @param prevContext preious context of the number token
     * @param nextContext next context of the number token
     * @return the most probable gender for the token
     */
    public GenderEuropean predictGender(String prevContext, String nextContext) {
        String[][] context = getContext(prevContext, nextContext);
        String[] nextWords = context[RIGHT_CONTEXT_ID];

        @SuppressWarnings("serial")
        HashMap<GenderEuropean, Float> genderDict = new HashMap<GenderEuropean, Float>() {
            {
                put(GenderEuropean.MASCULINE, WEIGHT_ZERO);
                put(GenderEuropean.FEMININE, WEIGHT_ZERO);
                put(GenderEuropean.NEUTER, WEIGHT_ZERO);
            }
        };

        checkNextWord(genderDict, nextWords);

        // pick the max weight gender
        float max = WEIGHT_ZERO;
        // Masculine is only the fallback. checkNextWord always adds 0.5 somewhere, so the highest
        // score wins: "3 sze" gives NEUTER 1.5.
        GenderEuropean gender = GenderEuropean.MASCULINE;
        for (GenderEuropean val : genderDict.keySet()) {
            if (genderDict.get(val) > max) {
                max = genderDict.get(val);
                gender = val;
            }
        }
        return gender;
    }

    /**
     * Predicts meta information for dates and years like e.g. 1066.
     *
     * @param prevContext left context
     * @param nextContext right context
     * @return meta number with predicted case
     */
    public PolishMetaNumber predictMetaForDate(String prevContext, String nextContext) {
        String[][] context = getContext(prevContext, nextContext);
        String[] prevWords = context[LEFT_CONTEXT_ID];
        String[] nextWords = context[RIGHT_CONTEXT_ID];
        PolishMetaNumber meta = new PolishMetaNumber();

        // GEN applies only when a previous word exists that is neither punctuation nor a trigger,
        // as in "rok 1066". "w 1066" gives LOC, and a sentence-initial year gives NOM.
        meta.setCase(predictCase(prevWords, nextWords, CaseEuropean.GEN));
        return meta;
    }

    /**
     * Returns predicted meta information for numbers.
     *
     * @param prevContext left context
     * @param nextContext right context
     * @return meta number with predicted case, gender and cardinality
     */
    public PolishMetaNumber predictMetaForNumber(String prevContext, String nextContext) {
        String[][] context = getContext(prevContext, nextContext);
        String[] prevWords = context[LEFT_CONTEXT_ID];
        String[] nextWords = context[RIGHT_CONTEXT_ID];
        PolishMetaNumber meta = new PolishMetaNumber();
        
        meta.setCase(predictCase(prevWords, nextWords, CaseEuropean.NOM));
        meta.setGender(predictGender(prevContext, nextContext));
        meta.setCardinal(!isOrdinal(prevContext, nextContext));
        return meta;
    }

    /**
     * Returns meta information for time expressions.
     *
     * @param prevContext left context
     * @param nextContext right context
     * @return meta number with predicted case and always feminine gender (only hour is read-out)
     */
    public PolishMetaNumber predictMetaForTime(String prevContext, String nextContext) {
        String[][] context = getContext(prevContext, nextContext);
        String[] prevWords = context[LEFT_CONTEXT_ID];
        String[] nextWords = context[RIGHT_CONTEXT_ID];
        PolishMetaNumber meta = new PolishMetaNumber();
        meta.setCase(predictCase(prevWords, nextWords, CaseEuropean.NOM));
        // Gender is fixed here, not predicted from context.
        meta.setGender(GenderEuropean.FEMININE);
        return meta;
    }
    
    /**
     * Rules to predict if number should be read as ordinal.
     *
     * @param nexPrevContext left context
     * @param nextContext right context
     * @return true if the number should be read as ordinal
     */
    public boolean predictOrdinal(String nexPrevContext, String nextContext) {
        return isOrdinal(nexPrevContext, nextContext);
    }
    
    /**
     * Predicts the  plurality of the unit form based on the unit value and case
     *
     * @param number number appears in the unit form
     * @param currentCase current case of the unit form
     * @return predicted number and the case for the unit form as a meta feature
     *     for the unit form.
     */
    public PolishMetaNumber predictUnitFormByNumber(long number, CaseEuropean currentCase) {
        PolishMetaNumber polishMetaForUnitForm = new PolishMetaNumber();
        // Zero takes the plural form. It is stored as 2 because setFormByDeclinationType treats
        // any number other than 1 as plural.
        if (number == 0L) {
            polishMetaForUnitForm.setNumber(2);
        } else {
            // The cast keeps only the low 32 bits, so values outside int range wrap.
            polishMetaForUnitForm.setNumber((int)number);
        }
        polishMetaForUnitForm.setCase(currentCase);
        // Only nominative and accusative change, and not for 1 or -1. Values 2 to 4 take ACC and
        // all others take GEN: 3 gives ACC, while 5 and 0 give GEN. Negatives other than -1 also
        // get GEN, since the range test uses the signed value.
        if (Math.abs(number) != 1L
            && (currentCase == CaseEuropean.NOM || currentCase == CaseEuropean.ACC)) {
            if (number >= 2L && number <= FOUR) {
                polishMetaForUnitForm.setCase(CaseEuropean.ACC);
            } else {
                polishMetaForUnitForm.setCase(CaseEuropean.GEN);
            }
        }
        return polishMetaForUnitForm;
    }
}
