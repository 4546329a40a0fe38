/*
 * Speaks short arithmetic expressions with three operands and two operators, such as 2+3=5, in
 * Spanish. SYMBOLS_TO_REPLACE is used in two ways: its keys form the operator alternation of the
 * match regex, and replace runs each key as a regex over the matched text, putting in its Spanish
 * word.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.spanish.pattern;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.verbalizers.SpanishVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

public class SpanishSimpleEquationPatternApplier extends AbstractPatternApplier {
    public static final String PLUS = " más ";
    public static final String MINUS = " menos ";
    public static final String MULTIPLIE = " por ";
    public static final String DIVISE = " dividido por ";
    public static final String EQUALS = " son ";

    /**
     * The keys are regex fragments, which is why plus and asterisk are escaped. Operators that are
     * already spoken map to themselves, so text such as 2 más 3 son 5 also matches and comes out
     * unchanged.
     */
    public static final Map<String, String> SYMBOLS_TO_REPLACE;

    static {
        SYMBOLS_TO_REPLACE = new TreeMap<String, String>();
        SYMBOLS_TO_REPLACE.put("\\+", PLUS);
        SYMBOLS_TO_REPLACE.put(" - ", MINUS);
        SYMBOLS_TO_REPLACE.put(MINUS, MINUS);
        SYMBOLS_TO_REPLACE.put("\\*", MULTIPLIE);
        SYMBOLS_TO_REPLACE.put(MULTIPLIE, MULTIPLIE);
        SYMBOLS_TO_REPLACE.put("x", MULTIPLIE);
        SYMBOLS_TO_REPLACE.put("×", MULTIPLIE);
        SYMBOLS_TO_REPLACE.put("/", DIVISE);
        SYMBOLS_TO_REPLACE.put(":", DIVISE);
        SYMBOLS_TO_REPLACE.put(DIVISE, DIVISE);
        SYMBOLS_TO_REPLACE.put("÷", DIVISE);
        SYMBOLS_TO_REPLACE.put("=", EQUALS);
    }

    /**
     * Constructor for base class
     *
     * @param verbalizer verbalizer for replace
     */
    public SpanishSimpleEquationPatternApplier(final SpanishVerbalizer verbalizer) {
        super(verbalizer);
        final String symbols = StringUtils.join("|", SYMBOLS_TO_REPLACE.keySet());

        // Each operand is a run of digits or a single word character, with at most one space on
        // each side of an operator.
        init(String.format(Locale.ENGLISH, "%s(\\d+|\\w)\\s?(%s)\\s?(\\d+|\\w)\\s?(%s)\\s?(\\d+|\\w)%s",
                verbalizer.standardPatternStart(), symbols, symbols, verbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(final Matcher matcher, final String text) {
        String match = matcher.group(0);

        // Example: the operands 2+3=5 become 2 más 3 son 5 once the plus key and the equals key
        // have been applied.
        for (String replace : SYMBOLS_TO_REPLACE.keySet()) {
            String replacement = SYMBOLS_TO_REPLACE.get(replace);
            if (replacement != null) {
                match = match.replaceAll(replace, replacement);
            }
        }

        return match;
    }
}
