/*
 * Chooses Italian definite and indefinite articles for the words that follow numbers, and merges a
 * preceding preposition with the chosen article into its articulated form. getDefiniteArticle
 * picks il, la, l', le or gli from number and gender, then looks the preposition up in
 * PREPOSITION_MAP to get forms such as del or nell'. ARTICLE_SET, which holds the values of that
 * map, lets it skip the article when an articulated preposition already precedes.
 * getIndefiniteArticle reads the text after the first matcher group to pick uno, un, una or un'.
 * All tables are built once in the static initializer; ARTICLE_SET and ARTICLE_REJECTION_WORDS are
 * wrapped unmodifiable, while PREPOSITION_MAP and ARTICLE_SET_TEMP are plain mutable collections.
 */
package com.huawei.texttospeech.frontend.services.grammar.italian;

import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.utils.FileUtils;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class ItalianArticleSynthesizer {
    public static final String AR_IL = "il";

    public static final String AR_LO = "lo";

    public static final String AR_L = "l'";

    public static final String AR_LA = "la";

    public static final String AR_I = "i";

    public static final String AR_GLI = "gli";

    public static final String AR_LE = "le";

    public static final String ALLO = "allo";

    public static final String ALL = "all'";

    public static final String ALLA = "alla";

    public static final String ALLE = "alle";

    public static final String AGLI = "agli";

    public static final String AI = "ai";

    public static final String AL = "al";

    public static final String DELLO = "dello";

    public static final String DELL = "dell'";

    public static final String DELLA = "della";

    public static final String DEI = "dei";

    public static final String DELLE = "delle";

    public static final String DEL = "del";

    public static final String DEGLI = "degli";

    public static final String DALLO = "dallo";

    public static final String DALL = "dall'";

    public static final String DALLA = "dalla";

    public static final String DAI = "dai";

    public static final String DALLE = "dalle";

    public static final String DAL = "dal";

    public static final String DAGLI = "dagli";

    public static final String NELLO = "nello";

    public static final String NELL = "nell'";

    public static final String NELLA = "nella";

    public static final String NEI = "nei";

    public static final String NELLE = "nelle";

    public static final String NEL = "nel";

    public static final String NEGLI = "negli";

    public static final String SULLO = "sullo";

    public static final String SULL = "sull'";

    public static final String SULLA = "sulla";

    public static final String SUI = "sui";

    public static final String SULLE = "sulle";

    public static final String SUL = "sul";

    public static final String SUGLI = "sugli";

    public static final String PR_DI = "di";

    public static final String PR_DA = "da";

    public static final String PR_A = "a";

    public static final String PR_IN = "in";

    public static final String PR_SU = "su";

    public static final String UNA_WORD = "una";

    public static final String UN_WORD = "un";

    public static final String UNA_CONTRACTED_WORD = "un'";

    public static final String UNO_WORD = "uno";

    /**
     * Only lowercase vowels, plain and accented, are listed, so an uppercase first letter such as
     * 'A' fails the indexOf checks and is treated like a consonant.
     */
    public static final String VOWELS = "aeiouéèùàìò";

    /**
     * Applied with String.matches, so the whole word must fit: a word that starts with y, x, z,
     * gn, ng, ps, pn, divis, or s plus one of the listed consonants, and has at least one more
     * character, takes uno; e.g. "zaino" and "studente" match, "sole" does not.
     */
    public static final String UNO_EXCEPTIONS_REG = "(y|x|z|gn|ng|ps|pn|s[bcdfgklmnprtv]|divis).+";

    /**
     * Words of this length or shorter, including an empty word, take uno in getIndefiniteArticle.
     */
    public static final int MIN_LENGTH = 2;

    /**
     * Group 1 captures il, l', lo, la, le, i, gli, dal or al in either initial case, optionally
     * followed by one whitespace character.
     */
    public static final String ARTICLE_REG = "(?:([Ii]l|[Ll]['oae]|[Ii]|[Gg]li|[Dd]al|[Aa]l)(?:\\s?))";

    /**
     * Group 1 captures di, da, a, in or su; unlike ARTICLE_REG, at least one whitespace character
     * must follow.
     */
    public static final String PREPOSITION_REG = "(?:([Dd]i|[Dd]a|[Aa]|[Ii]n|[Ss]u)(?:\\s+))";

    static {
        // The outer key is the lowercase preposition, the inner key is the bare article and the
        // value is the articulated form; e.g. the entry for "in" then "l'" gives "nell'".
        PREPOSITION_MAP = new HashMap<String, Map<String, String>>() {
            public static final long serialVersionUID = -3413533430630374293L;

            {
                final Map<String, String> prepDi = new HashMap<>();
                prepDi.put(AR_IL, DEL);
                prepDi.put(AR_LO, DELLO);
                prepDi.put(AR_L, DELL);
                prepDi.put(AR_LA, DELLA);
                prepDi.put(AR_I, DEI);
                prepDi.put(AR_GLI, DEGLI);
                prepDi.put(AR_LE, DELLE);

                put(PR_DI, prepDi);

                final Map<String, String> prepA = new HashMap<>();
                prepA.put(AR_IL, AL);
                prepA.put(AR_LO, ALLO);
                prepA.put(AR_L, ALL);
                prepA.put(AR_LA, ALLA);
                prepA.put(AR_I, AI);
                prepA.put(AR_GLI, AGLI);
                prepA.put(AR_LE, ALLE);

                put(PR_A, prepA);

                final Map<String, String> prepDa = new HashMap<>();
                prepDa.put(AR_IL, DAL);
                prepDa.put(AR_LO, DALLO);
                prepDa.put(AR_L, DALL);
                prepDa.put(AR_LA, DALLA);
                prepDa.put(AR_I, DAI);
                prepDa.put(AR_GLI, DAGLI);
                prepDa.put(AR_LE, DALLE);

                put(PR_DA, prepDa);

                final Map<String, String> prepIn = new HashMap<>();
                prepIn.put(AR_IL, NEL);
                prepIn.put(AR_LO, NELLO);
                prepIn.put(AR_L, NELL);
                prepIn.put(AR_LA, NELLA);
                prepIn.put(AR_I, NEI);
                prepIn.put(AR_GLI, NEGLI);
                prepIn.put(AR_LE, NELLE);

                put(PR_IN, prepIn);

                final Map<String, String> prepSu = new HashMap<>();
                prepSu.put(AR_IL, SUL);
                prepSu.put(AR_LO, SULLO);
                prepSu.put(AR_L, SULL);
                prepSu.put(AR_LA, SULLA);
                prepSu.put(AR_I, SUI);
                prepSu.put(AR_GLI, SUGLI);
                prepSu.put(AR_LE, SULLE);

                put(PR_SU, prepSu);
            }
        };

        // Holds all 35 articulated prepositions and none of the bare articles, so isArticle is
        // true for del or nell' but false for il or la.
        ARTICLE_SET_TEMP = new HashSet<>(Arrays.asList(DEL, DELLO, DELL, DELLA, DEI,
                DEGLI, DELLE,
                AL, ALLO, ALL, ALLA, AI, AGLI, ALLE,
                DAL, DALLO, DALL, DALLA, DAI, DAGLI, DALLE,
                NEL, NELLO, NELL, NELLA, NEI, NEGLI, NELLE,
                SUL, SULLO, SULL, SULLA, SUI, SUGLI, SULLE));
        // Read through the class name because the field is declared below this initializer; a
        // simple-name read here would be an illegal forward reference, while plain assignments are
        // allowed.
        ARTICLE_SET = Collections.unmodifiableSet(ItalianArticleSynthesizer.ARTICLE_SET_TEMP);

        ARTICLE_REJECTION_WORDS = Collections.unmodifiableSet(new HashSet<String>() {
            public static final long serialVersionUID = -7730507127797326788L;

            {
                add("anno");
                add("orario");
                add("ora");
                add("tempo");
                add("secolo");
                add("millennio");
                add("scolastico");
            }
        });
    }

    public static final Map<String, Map<String, String>> PREPOSITION_MAP;

    public static final Set<String> ARTICLE_SET_TEMP;

    public static final Set<String> ARTICLE_SET;

    public static final Set<String> ARTICLE_REJECTION_WORDS;

    /**
     * Returns the article text to insert, with a trailing space unless it ends in an apostrophe,
     * so that an elided form joins the next word. article is the preposition found before the
     * number and may be empty. A non-empty lastInternalArticle replaces the computed article only
     * when article is empty. When the number is 1, nextWord must be non-empty, because its first
     * character is read.
     */
    public String getDefiniteArticle(String article, String lastInternalArticle, ItalianMetaNumber metaNumber, String previousWord, String nextWord) {
        // An articulated preposition already stands before the word, so adding another article
        // would double it.
        if (isArticle(previousWord)) {
            return "";
        }
        String resArticle;

        // In the singular, elision before a lowercase vowel wins over gender, e.g. "ora" gives l'.
        // The plural branch yields only le or gli, so lo and i are never produced here.
        if (metaNumber.getNumber().intValue() == 1) {
            if (VOWELS.indexOf(nextWord.charAt(0)) != -1) {
                resArticle = AR_L;
            } else if (metaNumber.gender() == GenderEuropean.FEMININE) {
                resArticle = AR_LA;
            } else {
                resArticle = AR_IL;
            }
        } else {
            if (metaNumber.gender() == GenderEuropean.FEMININE) {
                resArticle = AR_LE;
            } else {
                resArticle = AR_GLI;
            }
        }

        // Only when no earlier article is carried over is article treated as a preposition to
        // merge.
        if (lastInternalArticle.isEmpty()) {

            if (!article.isEmpty()) {

                final boolean isAnyCapital = Character.isUpperCase(article.charAt(0));
                // An unknown preposition gives an empty inner map, so the lookup below yields ""
                // and a single space is what goes on to the capitalization step.
                final Map<String, String> lowerCasePrepDict = FileUtils.getOrDefault(PREPOSITION_MAP,
                        article.toLowerCase(Locale.ENGLISH),
                        Collections.<String, String>emptyMap());

                String internalResArticle = FileUtils.getOrDefault(lowerCasePrepDict, resArticle, "");
                // Example: with article "Di", a masculine singular number and next word "libro",
                // il becomes "del", then "del ", and capitalize is applied because "D" is
                // uppercase; with "a" before "ora" the result is "all'" with no space.
                if (!isContracted(internalResArticle)) {
                    internalResArticle = StringUtils.join("", internalResArticle, " ");
                }
                if (isAnyCapital) {
                    return StringUtils.capitalize(internalResArticle);
                }
                return internalResArticle;
            }
        } else if (article.isEmpty()) {
            resArticle = lastInternalArticle;
        }
        if (isContracted(resArticle)) {
            return resArticle;
        }
        return StringUtils.join("", resArticle, " ");
    }

    /**
     * numberWithMeasuresMatcher must have matched namesToBe with group 1 taking part, since both
     * helpers cut the text at end(1). Any gender whose ordinal is not 1 takes uno or un, e.g.
     * "zaino" gives uno and "libro" gives un; ordinal 1 takes una or un'.
     */
    public String getIndefiniteArticle(Matcher numberWithMeasuresMatcher, String namesToBe, ItalianMetaNumber metaNumber) {
        final String nextWord = this.getNextWord(numberWithMeasuresMatcher, namesToBe);
        final String lastSymbol = this.getNextSymbol(numberWithMeasuresMatcher, namesToBe);

        if (metaNumber.gender().ordinal() != 1) {
            if (nextWord.length() <= MIN_LENGTH || nextWord.matches(UNO_EXCEPTIONS_REG)) {
                return UNO_WORD;
            }
            return UN_WORD;
        }
        // Uses the raw first character after group 1, without lowercasing, so "Ora" gives una; if
        // only whitespace follows, lastSymbol is empty and charAt(0) throws.
        if (VOWELS.indexOf(lastSymbol.charAt(0)) == -1) {
            return UNA_WORD;
        }
        return UNA_CONTRACTED_WORD;
    }

    public boolean isArticle(String word) {
        // Lowercased with the Italian locale, so "Nell'" counts as well.
        return ARTICLE_SET.contains(word.toLowerCase(Locale.ITALIAN));
    }

    /**
     * Returns true as soon as any argument is a rejection word, ignoring case; with no arguments
     * it returns false, and a null argument throws on toLowerCase.
     */
    public boolean isArticleRejected(String ... rejectionWords) {
        for (String rejectWord : rejectionWords) {
            if (ARTICLE_REJECTION_WORDS.contains(rejectWord.toLowerCase(Locale.ITALIAN))) {
                return true;
            }
        }
        return false;
    }

    public String getArticleReg() {
        return ARTICLE_REG;
    }

    public String getPrepositionReg() {
        return PREPOSITION_REG;
    }


    /**
     * Returns the first non-blank character after group 1, or "" when only whitespace follows.
     */
    private String getNextSymbol(Matcher numberWithMeasuresMatcher, String numberAndMeasures) {
        final String prefix = numberAndMeasures.substring(numberWithMeasuresMatcher.end(1)).trim();
        if (prefix.length() > 0) {
            return prefix.substring(0, 1);
        }
        return "";
    }

    /**
     * Returns the first word after group 1, lowercased with commas dropped; e.g. a remainder "
     * Zaini, rossi" becomes "zaini rossi" and yields "zaini". The second trim keeps the first
     * split token from being empty.
     */
    private String getNextWord(Matcher numberWithMeasuresMatcher, String numberAndMeasures) {
        final String prefix = numberAndMeasures.substring(numberWithMeasuresMatcher.end(1)).trim();
        String word = "";

        final String wordWithoutComma = prefix.replaceAll(",", "");
        if (wordWithoutComma.length() > 0) {
            final String[] split = wordWithoutComma.trim().toLowerCase(Locale.ENGLISH).split(" ");

            if (split.length > 0) {
                word = split[0];
            }
        }
        return word;
    }

    /**
     * Only a trailing apostrophe counts, e.g. "dell'" is contracted but "della" is not.
     */
    public static boolean isContracted(String article) {
        return article.endsWith("'");
    }
}
