package com.huawei.texttospeech.frontend.services.replacers.postpreprocessing.french;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.grammar.french.FrenchInflector;
import com.huawei.texttospeech.frontend.services.replacers.Replacer;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Converts short words such as singular definite articles to their abbreviated form, where they are
 * required by grammar for example le avion-> l'avion The contracting words are
 * listed as WORDS_TO_CONTRACT.
 */
public class FrenchContractionProcessor implements Replacer {
    /**
     * These letters are tested against text already lowercased with Locale.ENGLISH, so capital
     * vowels are covered. Plain 'y' and 'h' are kept apart because they need the extra checks in
     * wordStartsWithVowelSound.
     */
    public static final String FRENCH_VOWEL_SOUND_LETTERS = "aàâeéèêëiîïoôöœuúùûüÿ";
    public static final String H_LETTER = "h";
    public static final char H_LETTER_NONCAPITAL = 'h';
    public static final String Y_LETTER = "y";
    public static final char Y_LETTER_NONCAPITAL = 'y';
    public static final String APOSTROPHE = "'";


    /**
     * All entries are lowercase, because matching runs on a lowercased copy of the text.
     */
    public static final List<String> WORDS_TO_CONTRACT = Arrays.asList("de", "le", "la", "te", "me", "que");
    /**
     * These are compared with the inflector's normal form of the following word, not with the raw
     * text.
     */
    public static final Set<String> NO_CONTRACTION_GOVERNED_WORDS = new HashSet<>(Arrays.asList("onze", "huit","hibou", "hauteur"));

    /**
     * Group 2 is the contracting word plus its trailing whitespace, and group 3 is the word alone.
     */
    public static final Integer CONTRACTED_WORD_MATCHER_GROUP = 2;
    /**
     * Group 4 is the following word, already lowercase because it comes from the lowercased copy.
     */
    public static final Integer GOVERNED_WORD_MATCHER_GROUP = 4;

    public final String allCharactersRegex;
    public final Pattern lastLetterAndWhitespace;
    public final Pattern contractionCandidateRegex;

    public final FrenchInflector inflector;

    /**
     * Constructor
     * @param verbalizer verbalizer of the language
     * @param inflector language-specific inflector
     */
    public FrenchContractionProcessor(Verbalizer verbalizer, FrenchInflector inflector) {
        Objects.requireNonNull(verbalizer);
        Objects.requireNonNull(inflector);

        this.inflector = inflector;

        this.allCharactersRegex = verbalizer.allCharactersReg();
        // This matches one letter and the whitespace after it at the end only. For example "le "
        // becomes "l'" and "que  " becomes "qu'".
        this.lastLetterAndWhitespace = Pattern.compile("[" + allCharactersRegex + "]" + "\\s+$");

        // This yields "((de|le|la|te|me|que)\s+)", which forms groups 2 and 3 of the full pattern.
        String wordsToContract = "((" + StringUtils.join("|", WORDS_TO_CONTRACT) + ")\\s+)";
        String allCharactersInBrackets = "[" + allCharactersRegex + "]";
        /* the pattern is:
         * a character that is neither a letter nor a hyphen, or the start of the text
         * a group of (
         * a group of (
         * contracting words. the group consists of the word itself, and trailing whitespace.
         * )
         * a group of (
         * a letter having an abbreviation, y or h, followed by more letters.
         * Only a continuous sequence of more letters is allowed.
         * )
         * )
         * a character that is not a letter, or the end of the text, after the group
        */
        contractionCandidateRegex = Pattern.compile("(?<=[^" + allCharactersRegex +"\\-]|^)(" +
                wordsToContract + "(" +
                "[" + FRENCH_VOWEL_SOUND_LETTERS + Y_LETTER + H_LETTER + "]" +
                allCharactersInBrackets + "+))(?=[^" + allCharactersRegex + "]|$)");
    }

    /** Makes contraction by replacing the last letter and the trailing whitespace with an apostrophe.
     * @param fullForm full form of the contracted word followed by whitespace
     * @return the result of the contraction
     */
    private String contract(String fullForm) {
        String contractedForm = lastLetterAndWhitespace.matcher(fullForm).replaceFirst(APOSTROPHE);
        return contractedForm;
    }

    @Override
    public TokenizedText replace(TokenizedText input) {
        // Offsets found in this lowercased copy are applied to input.text. This relies on
        // lowercasing keeping every index in place.
        Matcher contractionCandidateMatcher = contractionCandidateRegex.matcher(input.text.toLowerCase(Locale.ENGLISH));

        while (contractionCandidateMatcher.find()) {
            String governedWord = contractionCandidateMatcher.group(GOVERNED_WORD_MATCHER_GROUP);
            String governedWrodOnlyletters = inflector.getNormalForm(governedWord);
            if (NO_CONTRACTION_GOVERNED_WORDS.contains(governedWrodOnlyletters)) {
                continue;
            }
            if (wordStartsWithVowelSound(governedWord)) {
                int startForReplacing =
                        contractionCandidateMatcher.start(CONTRACTED_WORD_MATCHER_GROUP);
                int endForReplacing =
                        contractionCandidateMatcher.end(CONTRACTED_WORD_MATCHER_GROUP);
                String wrd = contractionCandidateMatcher.group(CONTRACTED_WORD_MATCHER_GROUP);
                String contractedWord = contract(wrd);
                // Each contraction shortens the text by at least one character, for example "le
                // avion" (8) becomes "l'avion" (7). That makes the matcher's offsets stale, so
                // matching restarts from the beginning. A contracted pair has no whitespace left,
                // so it cannot match again.
                input.text = new StringBuilder(input.text).replace(
                        startForReplacing, endForReplacing, contractedWord).toString();
                contractionCandidateMatcher =
                        contractionCandidateRegex.matcher(input.text.toLowerCase(Locale.ENGLISH));
            }
        }
        return input;
    }

    /**Checks if the word starts with a vowel sound */
    public boolean wordStartsWithVowelSound(String word) {
        if (word.isEmpty()) {
            return false;
        }
        String wordLower = word.toLowerCase(Locale.ENGLISH);
        char firstLetter = wordLower.charAt(0);
        if (FRENCH_VOWEL_SOUND_LETTERS.indexOf(firstLetter) > -1) {
            return true;
        }
        if (wordLower.length() <= 1) {
            return false;
        }
        if (firstLetter == Y_LETTER_NONCAPITAL) {
            return !wordStartsWithVowelSound(wordLower.substring(1));
        }
        if (firstLetter == H_LETTER_NONCAPITAL) {
            return true;
        }
        return false;
    }
}
