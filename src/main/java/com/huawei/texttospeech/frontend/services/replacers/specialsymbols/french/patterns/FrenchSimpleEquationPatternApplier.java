/*
 * Turns short arithmetic or comparison expressions in French text, such as 2+3=5, into spoken
 * French words. The constructor builds one regular expression whose operator alternatives are the
 * keys of the shared static symbol table, so that table drives both matching and replacement.
 * replace() takes the whole match and leaves chains of slashes untouched. Otherwise it rewrites
 * every operator key into its word with a leading comma pause, then spells out brackets and the
 * letter y.
 */
package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.french.patterns;

import com.huawei.texttospeech.frontend.services.annotators.french.FrenchNounMetaAnnotator;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrenchSimpleEquationPatternApplier extends AbstractFrenchSpecialSymbolPatternApplier {
    /**
     * Prefixed to each operator word so the spoken output pauses before every operator, e.g. "-"
     * becomes " ,  moins ".
     */
    public static final String PAUSATION_MARK = " , ";

    public static final String PLUS_PRONUNCIATION = PAUSATION_MARK + " plusse ";

    public static final String PLUS_IN_TEXT = " plus ";

    public static final String MINUS = " moins ";

    public static final String MULTIPLIE = " fois ";

    public static final String DIVISE = " divisé par ";

    public static final String EQUALS = " égale ";

    public static final String LESS = " est inférieur à ";

    public static final String MORE = " est supérieur à ";

    public static final String LESS_OR_EQUALS = " est inférieur ou égal à ";

    public static final String MORE_OR_EQUALS = " est supérieur ou égal à ";

    public static final String OPENING_BRACKET_WORD = " parenthèse ouvrante ";

    public static final String CLOSING_BRACKET_WORD = " parenthèse fermante ";

    public static final String ESCAPE = "\\";

    /**
     * Keys are regex fragments, hence the escaped + and *, and serve both as pattern alternatives
     * and as replaceAll targets; word keys keep their surrounding spaces and map back to the same
     * word with a pause added.
     */
    public static final Map<String, String> SYMBOLS_TO_REPLACE = new TreeMap<>();

    public final String equalityInequalitySymbols;

    // Matches chained slashes (a/b/c) outside of comparisons; such text is left unchanged
    public final Pattern severalSlashesPattern;

    static {
        SYMBOLS_TO_REPLACE.put(ESCAPE + "+", PLUS_PRONUNCIATION);
        SYMBOLS_TO_REPLACE.put(PLUS_IN_TEXT, PLUS_PRONUNCIATION);
        SYMBOLS_TO_REPLACE.put("-", PAUSATION_MARK + MINUS);
        SYMBOLS_TO_REPLACE.put(" moins ", PAUSATION_MARK + MINUS);
        SYMBOLS_TO_REPLACE.put(ESCAPE + "*", PAUSATION_MARK + MULTIPLIE);
        SYMBOLS_TO_REPLACE.put(" fois ", PAUSATION_MARK + MULTIPLIE);
        SYMBOLS_TO_REPLACE.put("×", PAUSATION_MARK + MULTIPLIE);
        SYMBOLS_TO_REPLACE.put("/", PAUSATION_MARK + DIVISE);
        SYMBOLS_TO_REPLACE.put(" divisé par ", PAUSATION_MARK + DIVISE);
        SYMBOLS_TO_REPLACE.put("÷", PAUSATION_MARK + DIVISE);
        SYMBOLS_TO_REPLACE.put("=", PAUSATION_MARK + EQUALS);
        SYMBOLS_TO_REPLACE.put("<", PAUSATION_MARK + LESS);
        SYMBOLS_TO_REPLACE.put(" est inférieur à ", PAUSATION_MARK + LESS);
        SYMBOLS_TO_REPLACE.put(">", PAUSATION_MARK + MORE);
        SYMBOLS_TO_REPLACE.put(" est supérieur à ", PAUSATION_MARK + MORE);
        SYMBOLS_TO_REPLACE.put("≤", PAUSATION_MARK + LESS_OR_EQUALS);
        SYMBOLS_TO_REPLACE.put(" est inférieur ou égal à ", PAUSATION_MARK + LESS_OR_EQUALS);
        SYMBOLS_TO_REPLACE.put("≥", PAUSATION_MARK + MORE_OR_EQUALS);
        SYMBOLS_TO_REPLACE.put(" est supérieur ou égal à ", PAUSATION_MARK + MORE_OR_EQUALS);
    }

    /**
     * Constructs FrenchSimpleEquationPatternApplier with pattern [(symbol*) (symbol*) (symbol*)...]*
     * It stands for symbols related words in text between common words.
     *
     * @param verbalizer common verbalizer
     * @param annotator  French annotator
     */
    public FrenchSimpleEquationPatternApplier(FrenchVerbalizer verbalizer, FrenchNounMetaAnnotator annotator) {
        super(verbalizer, annotator);
        this.equalityInequalitySymbols = "=<>≤≥";
        // Each side of a slash is a run without =, <, >, ≤ or ≥, so 1/2/3 = x is caught while 1/2
        // = 3/4 is not, because the = splits its two slashes.
        this.severalSlashesPattern = Pattern.compile("[^" + equalityInequalitySymbols + "]+/(([^"
                + equalityInequalitySymbols + "]+)/)+");

        String allSymbols = StringUtils.join("|", SYMBOLS_TO_REPLACE.keySet());
        // Needs at least two operators joining three operands, each a number with an optional . or
        // , decimal part or one word character: 2+3=5 matches, a lone 2+3 does not.
        String finalPattern = String.format(
                Locale.ENGLISH,
                "%s"
                        + "(\\s?\\(*\\s?(\\d+([.,]\\d+)?|\\w)(\\s?(%s)\\s?\\(*\\s?(\\d+([.,]\\d+)?|\\w)"
                        + "\\s?\\)*\\s?((%s)\\s?(\\d+([.,]\\d+)?|\\w)\\s?\\)*\\s?)+)+)"
                        + "%s",
                verbalizer.standardPatternStart(),
                allSymbols,
                allSymbols,
                verbalizer.standardPatternEnd()
        );
        init(finalPattern);
    }

    @Override
    public String replace(Matcher matcher, String simpleSequence) {
        String textVerbalisation = matcher.group(0);
        Matcher mat = severalSlashesPattern.matcher(textVerbalisation);
        if (mat.find()) {
            return textVerbalisation;
        }

        // TreeMap order puts the space-led word keys before the bare symbols, so words inserted
        // for a symbol are never matched again by a word key; 2+3=5 becomes 2+3 ,  égale 5, then 2
        // ,  plusse 3 ,  égale 5.
        for (String symbol : SYMBOLS_TO_REPLACE.keySet()) {
            String pronunciation = SYMBOLS_TO_REPLACE.get(symbol);
            if (pronunciation != null) {
                textVerbalisation = textVerbalisation.replaceAll(symbol, pronunciation);
            }
        }

        textVerbalisation = (textVerbalisation.replaceAll("\\(",
                PAUSATION_MARK + OPENING_BRACKET_WORD + PAUSATION_MARK))
                .replaceAll("\\)", PAUSATION_MARK + CLOSING_BRACKET_WORD + PAUSATION_MARK);

        // Every lowercase y, such as a variable y, is read as y grecque; uppercase Y stays as is.
        textVerbalisation = textVerbalisation.replaceAll("y", "y grecque");

        return textVerbalisation;
    }
}
