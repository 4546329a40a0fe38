/*
 * Folds rare French letters into common ones by running a fixed sequence of whole-text
 * substitutions over input.text and returning the same TokenizedText. The order of the passes
 * matters because each later pass sees the output of the earlier ones.
 */
package com.huawei.texttospeech.frontend.services.replacers.postpreprocessing.french;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.Replacer;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.Objects;
import java.util.regex.Pattern;

/** This class substitutes rarely-used letters of French orthography with more common equivalents.*/
public class FrenchRareLetterReplacer implements Replacer {
    public static final String Y_TREMA = "ÿ";
    public static final String I_TREMA = "ï";
    public static final String U_TREMA = "ü";
    public static final String UE_WITH_TREMA_ON_U = "üe";
    public static final String U_WITHOUT_DIACRITICS = "u";
    public static final String AE = "æ";
    public static final String E_CLOSED = "é";
    public static final String E_TREMA = "ë";
    public static final String E_OPEN = "è";
    public static final String OE = "œ";
    public static final String OE_SPLIT = "oe";

    /**
     * Case-insensitive: matches u or ü followed by ë, so "aiguë" becomes "aigüe". The replacement
     * is always lowercase "üe", even for an upper-case match.
     */
    public static final Pattern MOVE_TREMA_PATTERN =
            Pattern.compile("((" + U_WITHOUT_DIACRITICS + "|"+ U_TREMA + ")" + E_TREMA +")", Pattern.CASE_INSENSITIVE);
    public static final Pattern E_TREMA_PATTERN = Pattern.compile(E_TREMA, Pattern.CASE_INSENSITIVE);

    public final String allCharactersRegex;
    public final String endWordRegex;
    public final Pattern etremaEndPositionPattern;

    /**
    * Constructor
    * @param verbalizer verbalizer of the language
    */
    public FrenchRareLetterReplacer(Verbalizer verbalizer) {
        Objects.requireNonNull(verbalizer);
        this.allCharactersRegex = verbalizer.allCharactersReg();
        // This is only a lookahead, so the ë itself is all that gets consumed. The ë counts as
        // word-final before a non-letter, whitespace, a plural s or the end of text.
        this.endWordRegex = "(?=[^" + allCharactersRegex + "]|\\s+|s|$)";
        this.etremaEndPositionPattern =
                Pattern.compile("(" + E_TREMA + ")" + endWordRegex, Pattern.CASE_INSENSITIVE);
    }

    @Override
    public TokenizedText replace(TokenizedText input) {
        input.text = input.text.replaceAll(Y_TREMA, I_TREMA);
        input.text = input.text.replaceAll(AE, E_CLOSED);
        input.text = input.text.replaceAll(OE, OE_SPLIT);
        // Runs before the word-final pass so the ë of "aiguë" moves onto the u instead of being
        // turned into é.
        input.text = MOVE_TREMA_PATTERN.matcher(input.text).replaceAll(UE_WITH_TREMA_ON_U);
        input.text = etremaEndPositionPattern.matcher(input.text).replaceAll(E_CLOSED);
        // Any ë left at this point is inside a word, so "Noël" becomes "Noèl".
        input.text = E_TREMA_PATTERN.matcher(input.text).replaceAll(E_OPEN);
        return input;
    }
}
