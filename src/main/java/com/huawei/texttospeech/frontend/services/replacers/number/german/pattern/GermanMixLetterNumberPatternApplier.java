/*
 * Spells out a matched run of letters, digits, "*" and "#" piece by piece, for whatever pattern
 * and entity group the caller supplies. getContextMeta always returns DEFAULT_META, ignoring the
 * surrounding words, and replace hands the whole match to replaceLetterNumbers, which scans it
 * once from left to right.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.german.pattern;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number2words.GermanNumberToWordsWithSequence;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Entity replacer for sequences mixing letters, digits and the symbols "*" and "#".
 */
public class GermanMixLetterNumberPatternApplier
        extends AbstractPatternApplierWithMeta<GermanMetaNumber> {

    public static final char STAR = '*';
    public static final char POUND = '#';
    public static final GermanMetaNumber DEFAULT_META = new GermanMetaNumber(true, false);

    public final GermanVerbalizer verbalizer;
    public final GermanNumberSequenceVerbalizer germanNumberSequenceVerbalizer;

    public GermanMixLetterNumberPatternApplier(String pattern, int entityGroup,
                                               GermanVerbalizer verbalizer,
                                               GermanNumberSequenceVerbalizer germanNumberSequenceVerbalizer) {
        super(pattern, entityGroup);
        init(pattern, entityGroup);
        this.verbalizer = verbalizer;
        this.germanNumberSequenceVerbalizer = germanNumberSequenceVerbalizer;
    }

    /**
     * Each symbol becomes its German word followed by a comma, each letter becomes its uppercase
     * entry from the phonemes dictionary, and each maximal digit run becomes one number. Any other
     * character, spaces included, is dropped. For "A12#" the result is the entry for "A", then 12
     * verbalized as a whole, then "Raute, ". An empty match yields an empty string.
     */
    private String replaceLetterNumbers(String input, GermanMetaNumber meta) {
        if (input.isEmpty()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        while (i < input.length()) {
            if (input.charAt(i) == STAR) {
                stringBuilder.append("Sternchen");
                stringBuilder.append(", ");
                i++;
            } else if (input.charAt(i) == POUND) {
                stringBuilder.append("Raute");
                stringBuilder.append(", ");
                i++;
            } else if (Character.isLetter(input.charAt(i))) {
                stringBuilder.append(" ");
                // Uppercasing with Locale.ENGLISH keeps the lookup key independent of the default
                // locale. Character.isLetter also accepts letters such as "ß", which this
                // uppercases to the two-character key "SS".
                stringBuilder.append(verbalizer.context().phonemesDict().get(
                        Character.toString(input.charAt(i)).toUpperCase(Locale.ENGLISH)));
                stringBuilder.append(" ");
                i++;
            } else if (Character.isDigit(input.charAt(i))) {
                // j advances to the end of the digit run, so "123" is verbalized as one number
                // rather than three digits, and i then jumps past the whole run.
                int j = i + 1;
                while (j < input.length() && Character.isDigit(input.charAt(j))) {
                    j++;
                }
                String number = input.substring(i, j);
                GermanNumberToWordsWithSequence numberWithoutSuffix =
                        new GermanNumberToWordsWithSequence(number, verbalizer, germanNumberSequenceVerbalizer);
                stringBuilder.append(" ");
                stringBuilder.append(numberWithoutSuffix.verbalize(meta));
                stringBuilder.append(" ");
                i = j;
            } else {
                i++;
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public GermanMetaNumber getContextMeta(TokenizedText input, Matcher matcher) {
        return DEFAULT_META;
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber meta) {
        // Uses group 0, so the whole match is verbalized even when the entity group given to the
        // constructor is narrower.
        return replaceLetterNumbers(matcher.group(0), meta);
    }

}
