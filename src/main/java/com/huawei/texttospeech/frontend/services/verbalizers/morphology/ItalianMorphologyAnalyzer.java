/*
 * Guesses, for a number in Italian text, whether it should be read as an ordinal and which
 * grammatical gender it takes, using only the surrounding words. predictMeta and predictOrdinal
 * split the left and right text on spaces. isOrdinal looks for trigger words next to the number
 * and vetoes on reject words or month names. For gender, the last left word and the first right
 * word add weights to masculine and feminine scores, and the highest score wins. A right word that
 * is not a trigger still votes through the ending-based guess of getGenderOfWord. The methods read
 * but never modify the instance maps.
 */
package com.huawei.texttospeech.frontend.services.verbalizers.morphology;

import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Italian Morphology analyzer for some grammatical analysis. See instance methods.
 */
public class ItalianMorphologyAnalyzer {

    /** Word endings and some exceptional nouns used for gender guessing */
    public static final String ENDING_O = "o";
    public static final String ENDING_A = "a";
    public static final String ENDING_E = "e";
    public static final String ENDING_ORE = "ore";
    public static final String ENDING_I = "i";
    public static final String ENDING_ISTA = "ista";
    public static final String DIAMANTE = "diamante";
    public static final String CENTESIMO = "centesimo";

    /** Left-context words that hint at gender or ordinal use */
    public static final String LA = "la";
    public static final String IL = "il";
    public static final String LUIGI = "luigi";
    public static final String ELISABETTA = "elisabetta";


    /** Exceptions for correct natural gender handling. */
    public static final String SISTEMA = "sistema";
    public static final String PROBLEMA = "problema";
    public static final String PROGRAMMA = "programma";
    public static final String INFERMIERE = "infermiere";
    public static final String STUDENTE = "studente";
    public static final String LUIGI2 = "Luigi";
    public static final String ELISABETTA2 = "Elisabetta";
    public static final String DIVISO = "diviso";

    /**
     * Context
     */
    public static final String DEL = "del";
    public static final String DAL = "dal";
    public static final String NEL = "nel";
    public static final String SUL = "sul";
    public static final String DELLA = "della";
    public static final String ALLA = "alla";
    public static final String DALLA = "dalla";
    public static final String NELLA = "nella";
    public static final String SULLA = "sulla";
    public static final String AL = "al";

    /**
     * Ordinals
     */
    public static final String ORDINAL_SUFFIX1 = "º";
    public static final String ORDINAL_SUFFIX2 = "ª";

    /**
     * Basic weights
     */
    public static final float WEIGHT_HALF = 0.5f;
    /**
     * A left article or preposition counts 1, an ordinal suffix on the right counts 2, and an
     * ending-based guess from the next word counts only half.
     */
    public static final float WEIGHT_1 = 1.0f;
    public static final float WEIGHT_2 = 2.0f;
    public static final float WEIGHT_ZERO = 0f;

    /**
     * Indexes of the left and right context
     */
    public static final int LEFT_CONTEXT_ID = 0;
    public static final int RIGHT_CONTEXT_ID = 1;

    /**
     * NEUTER also means "no decision": getGenderOfWord returns it when nothing matches, and the
     * scoring ignores it.
     */
    public static final GenderEuropean DEFAULT_GENDER = GenderEuropean.NEUTER;

    /**
     * These words are matched case-sensitively without lowercasing, hence both "la" and "La". The
     * left set is checked against the last left word, the right set against the first right word.
     */
    public static final Set<String> LEFT_ORDINAL_TRIGGER_WORDS = new HashSet<>(Arrays.asList(LA, IL, "La", "Il", LUIGI2, ELISABETTA2));
    public static final Set<String> RIGHT_ORDINAL_TRIGGER_WORDS = new HashSet<>(Arrays.asList(ORDINAL_SUFFIX2, ORDINAL_SUFFIX1,
            "secolo", "esimo", "mo", "/o"));
    /**
     * Any of these as the first right word cancels an ordinal reading even when a left trigger
     * matched; "il 2 anno" stays cardinal.
     */
    public static final Set<String> RIGHT_ORDINAL_REJECT_WORDS = new HashSet<>(Arrays.asList("anno", "è", "con"));

    /**
     * Lowercase and compared exactly; a month name anywhere in the right context rules out an
     * ordinal.
     */
    public static final Set<String> MONTH_NAMES = new HashSet<>(Arrays.asList(
            "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno",
            "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre"));

    /**
     * getGenderOfWord never gives a gender to words of this length or shorter.
     */
    public static final int MIN_WORD_LENGTH = 2;

    // context words with impact on gender decision -> <GenderEuropean, weight)
    public Map<String, AbstractMap.SimpleEntry<GenderEuropean, Float>> genderTriggersLeft =
            new HashMap<String, AbstractMap.SimpleEntry<GenderEuropean, Float>>() {{
                // GenderEuropean.MASCULINE
                put(DEL, new SimpleEntry<>(GenderEuropean.MASCULINE, WEIGHT_1));
                // Keys are lowercase because checkPreviousWord lowercases the word before lookup.
                // Every entry maps to MASCULINE or FEMININE, the only keys the score map is seeded
                // with.
                put(AL, new SimpleEntry<>(GenderEuropean.MASCULINE, WEIGHT_1));
                put(DAL, new SimpleEntry<>(GenderEuropean.MASCULINE, WEIGHT_1));
                put(NEL, new SimpleEntry<>(GenderEuropean.MASCULINE, WEIGHT_1));
                put(SUL, new SimpleEntry<>(GenderEuropean.MASCULINE, WEIGHT_1));
                put(IL, new SimpleEntry<>(GenderEuropean.MASCULINE, WEIGHT_1));

                // GenderEuropean.FEMININE
                put(DELLA, new SimpleEntry<>(GenderEuropean.FEMININE, WEIGHT_1));
                put(ALLA, new SimpleEntry<>(GenderEuropean.FEMININE, WEIGHT_1));
                put(DALLA, new SimpleEntry<>(GenderEuropean.FEMININE, WEIGHT_1));
                put(NELLA, new SimpleEntry<>(GenderEuropean.FEMININE, WEIGHT_1));
                put(SULLA, new SimpleEntry<>(GenderEuropean.FEMININE, WEIGHT_1));
                put(LA, new SimpleEntry<>(GenderEuropean.FEMININE, WEIGHT_1));

                // first names
                put(LUIGI, new SimpleEntry<>(GenderEuropean.MASCULINE, WEIGHT_1));
                put(ELISABETTA, new SimpleEntry<>(GenderEuropean.FEMININE, WEIGHT_1));
            }};

    /**
     * Checked against the first right word before the ending-based guess. Weight 2 lets a suffix
     * outweigh one left trigger: "della 1 º" scores FEMININE 1 and MASCULINE 2, giving MASCULINE.
     */
    public Map<String, AbstractMap.SimpleEntry<GenderEuropean, Float>> genderTriggersRight =
            new HashMap<String, AbstractMap.SimpleEntry<GenderEuropean, Float>>() {{
                // ordinal suffixes
                put(ORDINAL_SUFFIX1, new SimpleEntry<>(GenderEuropean.MASCULINE, WEIGHT_2));
                put(ORDINAL_SUFFIX2, new SimpleEntry<>(GenderEuropean.FEMININE, WEIGHT_2));
            }};

    /**
     * Exceptional nouns to differentiate the gender
     */
    public Map<String, GenderEuropean> genderExceptions = new HashMap<String, GenderEuropean>() {{
        // Exceptions are consulted before the ending rules, so "sistema" is MASCULINE although it
        // ends in "a". Keys are matched exactly, since getGenderOfWord does no lowercasing.
        put(SISTEMA, GenderEuropean.MASCULINE);
        put(PROBLEMA, GenderEuropean.MASCULINE);
        put(PROGRAMMA, GenderEuropean.MASCULINE);
        put(INFERMIERE, GenderEuropean.MASCULINE);
        put(STUDENTE, GenderEuropean.MASCULINE);
        put(LUIGI2, GenderEuropean.MASCULINE);
        put(DIAMANTE, GenderEuropean.MASCULINE);
        put(ELISABETTA2, GenderEuropean.MASCULINE);
        put(ENDING_A, GenderEuropean.NEUTER);
        put(DIVISO, GenderEuropean.NEUTER);
        put(CENTESIMO, GenderEuropean.MASCULINE);
    }};

    /**
     * Adds the weight of the last word of the left context to the gender scores.
     */
    private void checkPreviousWord(HashMap<GenderEuropean, Float> scores, String[][] context) {
        // A null left context means there was no previous text, and the empty string then matches
        // no trigger.
        String checkWord = context[LEFT_CONTEXT_ID] != null
                ? context[LEFT_CONTEXT_ID][context[LEFT_CONTEXT_ID].length - 1]
                : "";
        checkWord = checkWord.toLowerCase(Locale.ENGLISH);

        if (genderTriggersLeft.containsKey(checkWord)) {
            GenderEuropean g = genderTriggersLeft.get(checkWord).getKey();
            float weight = genderTriggersLeft.get(checkWord).getValue();
            // scores.get(g) is never null here because g is always MASCULINE or FEMININE, and
            // predictGenderFromContext seeds both.
            scores.put(g, scores.get(g) + weight);
        }
    }

    /**
     * Adds the weight of the first word of the right context to the gender scores.
     */
    private void checkNextWord(HashMap<GenderEuropean, Float> scores, String[][] context) {
        String checkWord = context[RIGHT_CONTEXT_ID] != null
                ? context[RIGHT_CONTEXT_ID][0]
                : "";
        checkWord = checkWord.toLowerCase(Locale.ENGLISH);
        if (genderTriggersRight.containsKey(checkWord)) {
            GenderEuropean g = genderTriggersRight.get(checkWord).getKey();
            float weight = genderTriggersRight.get(checkWord).getValue();
            scores.put(g, scores.get(g) + weight);
        } else {
            // A non-trigger word still votes by its ending. NEUTER results are skipped, which also
            // keeps scores.get from hitting a key the map was not seeded with.
            GenderEuropean gender = getGenderOfWord(checkWord);
            if (gender != DEFAULT_GENDER)
                scores.put(gender, scores.get(gender) + WEIGHT_HALF);
        }
    }

    private String[][] getContext(String previousText, String nextText) {
        // Empty text gives null, which the checks treat as no context. Whitespace-only text trims
        // to "" and splits into one empty word, and repeated spaces produce empty words between
        // the real ones.
        String[] leftContext = previousText.length() > 0 ? previousText.trim().split(" ") : null;
        String[] rightContext = nextText.length() > 0 ? nextText.trim().split(" ") : null;
        return new String[][] {leftContext, rightContext};
    }

    private boolean isOrdinal(String[] lc, String[] rc) {
        String leftWord = "", rightWord = "";
        // Only the first right word and the last left word are looked up here. The arrays are
        // never empty, because split always returns at least one element.
        rightWord = rc != null ? rc[0] : "";
        leftWord = lc != null ? lc[lc.length -1] : "";
        boolean isMonthName = false;
        if(rc != null && rc.length > 0) {
            for(String word : rc) {
                isMonthName = isMonthName || ItalianMorphologyAnalyzer.MONTH_NAMES.contains(word);
            }
        }
        // With "il" before the number and "maggio" after it, the month veto keeps it cardinal;
        // with "il" before and "secolo" after, it is ordinal.
        return (RIGHT_ORDINAL_TRIGGER_WORDS.contains(rightWord) || LEFT_ORDINAL_TRIGGER_WORDS.contains(leftWord)) &&
                !RIGHT_ORDINAL_REJECT_WORDS.contains(rightWord) && !isMonthName;
    }

    private GenderEuropean predictGenderFromContext(String[] lc, String[] rc) {
        HashMap<GenderEuropean, Float> scores = new HashMap<GenderEuropean, Float>() {
            {
                put(GenderEuropean.MASCULINE, WEIGHT_ZERO);
                put(GenderEuropean.FEMININE, WEIGHT_ZERO);
            }
        };
        checkPreviousWord(scores, new String[][] {lc,rc});
        checkNextWord(scores, new String[][] {lc,rc});

        GenderEuropean g = GenderEuropean.MASCULINE;
        float high = WEIGHT_ZERO;
        // The highest strictly positive score wins, and a tie keeps whichever gender the map
        // iterates first. For "il 3 case", MASCULINE gets 1 from "il" and FEMININE gets 0.5 from
        // the ending of "case", so the result is MASCULINE. All-zero scores fall through to
        // NEUTER.
        for (GenderEuropean key : scores.keySet()) {
            if (scores.get(key) > high) {
                high = scores.get(key);
                g = key;
            }
        }
        if (high == 0f)
            g = GenderEuropean.NEUTER;
        return g;
    }

    /**
     * Returns the natural gender by simple ending-based checking. This function takes in account exceptions.
     *
     * @param word The word to predict the gender of it
     * @return One of three GenderEuropean Values
     */
    public GenderEuropean getGenderOfWord(String word) {
        // Checks run in order. Words of at most two characters, or starting with a non-letter,
        // give NEUTER; then exact exceptions apply. Last come endings: -a (but not -ista), -e (but
        // not -ore) or -i give FEMININE, and -o or -ore give MASCULINE. Examples: "casa" is
        // FEMININE, "dottore" is MASCULINE and "pianista" is NEUTER.
        if (word.length() <= MIN_WORD_LENGTH)
            return DEFAULT_GENDER;
        // Tokens such as "%" or "12" stop here with NEUTER, before the exception and ending rules
        // are reached.
        if (!Character.isAlphabetic(word.charAt(0)))
            return DEFAULT_GENDER;
        // first, check this word as exception
        if (genderExceptions.containsKey(word))
            return genderExceptions.get(word);
        // then, assume default gender by common ending
        if ((word.endsWith(ENDING_A) && !word.endsWith(ENDING_ISTA))
                || (word.endsWith(ENDING_E) && !word.endsWith(ENDING_ORE) || word.endsWith(ENDING_I)))
            return GenderEuropean.FEMININE;
        else if (word.endsWith(ENDING_O) || word.endsWith(ENDING_ORE))
            return GenderEuropean.MASCULINE;
        else
            return DEFAULT_GENDER;
    }

    /**
     * Predicts gender and cardinal or ordinal form of a number by looking up left and/or right context words.
     *
     * @param previousText
     *            The left context
     * @param nextText
     *            The right context
     * @return ItalianMetaNumber
     */
    public ItalianMetaNumber predictMeta(String previousText, String nextText) {
        // One split of the context feeds both decisions, so the ordinal and gender predictions
        // look at the same words.
        String[][] context = getContext(previousText, nextText);
        String[] lc = context[0];
        String[] rc = context[1];
        ItalianMetaNumber res = new ItalianMetaNumber();
        // The meta is marked non-cardinal only when isOrdinal holds; otherwise its cardinal
        // setting is left as constructed.
        if (isOrdinal(lc, rc))
            res.setCardinal(false);
        res.setGender(predictGenderFromContext(lc, rc));

        return res;
    }

    /**
     * Uses the same split and ordinal rule as predictMeta, without the gender scoring.
     */
    public boolean predictOrdinal(String previousText, String nextText) {
        String[][] context = getContext(previousText, nextText);
        return isOrdinal(context[0], context[1]);
    }

}
