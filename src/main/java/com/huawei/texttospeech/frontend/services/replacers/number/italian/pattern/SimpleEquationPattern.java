/*
 * Verbalizes short equations of two or three operands, each a digit run or one lowercase letter,
 * joined by operator symbols, such as "2+3=5" or "x^2". The static maps supply the regex
 * alternatives and their Italian words. replace first turns a caret followed by 2 or 3 into a
 * power word, then rewrites each operator still found in the match through SYMBOLS_TO_REPLACE.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.utils.FileUtils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleEquationPattern extends AbstractItalianNumberPatternApplier {
    /**
     * EQUATION_PARTS_PATTERN captures, so group 1 is the first operand, group 2 the first operator
     * and group 3 the second operand; groups 4 and 5 hold the optional second operator and third
     * operand.
     */
    public static final int OBJECT_GROUP = 1;
    public static final int ACTION_GROUP = 2;
    public static final int POWER_GROUP = 3;
    public static final String POWER = "^";
    public static final String POWER_2 = " al quadrato ";
    public static final String POWER_3 = " al cubo ";
    public static final String PLUS = " pi\u00f9 ";
    public static final String MINUS = " meno ";
    public static final String MULTIPLY = " per ";
    public static final String DIVIDE = " diviso ";
    public static final String EQUALS = " \u00e8 uguale a ";
    public static final String APPROXIMATELY_EQUALS = " \u00e8 quasi uguale a ";
    public static final String ORDINAL_SUFFIX = "o";
    public static final String EQUATION_PARTS_PATTERN = "(\\d+|[a-z])";

    /**
     * Keys are regex fragments, escaped where the symbol is a metacharacter, because they serve as
     * alternatives in the constructor's regex and as patterns in replace. As TreeMap keys they
     * come out in string order, so " diviso ", " meno " and " per " come first, in both the
     * alternation and the replacement loop.
     */
    public static final Map<String, String> SYMBOLS_TO_REPLACE = new TreeMap<>();
    public static final Map<String, String> POWER_REPLACE = new TreeMap<>();

    static {
        SYMBOLS_TO_REPLACE.put("\\+", PLUS);
        SYMBOLS_TO_REPLACE.put("-", MINUS);
        SYMBOLS_TO_REPLACE.put(MINUS, MINUS);
        SYMBOLS_TO_REPLACE.put("\\*", MULTIPLY);
        SYMBOLS_TO_REPLACE.put(MULTIPLY, MULTIPLY);
        SYMBOLS_TO_REPLACE.put("\u00d7", MULTIPLY);
        SYMBOLS_TO_REPLACE.put("\u0445", MULTIPLY);
        SYMBOLS_TO_REPLACE.put("/", DIVIDE);
        SYMBOLS_TO_REPLACE.put(DIVIDE, DIVIDE);
        SYMBOLS_TO_REPLACE.put("\u00f7", DIVIDE);
        SYMBOLS_TO_REPLACE.put(":", DIVIDE);
        SYMBOLS_TO_REPLACE.put("=", EQUALS);
        SYMBOLS_TO_REPLACE.put("\u2248", APPROXIMATELY_EQUALS);
        // The caret maps to itself, so a power other than 2 or 3 keeps its "^" in the output.
        SYMBOLS_TO_REPLACE.put("\\^", POWER);
        POWER_REPLACE.put("2", POWER_2);
        POWER_REPLACE.put("3", POWER_3);
    }

    /**
     * Constructor
     * @param verbalizer - verbalizer for the words
     */
    public SimpleEquationPattern(final ItalianVerbalizer verbalizer) {
        super(verbalizer);
        final String symbols = StringUtils.join("|", SYMBOLS_TO_REPLACE.keySet());
        final String regex = String.format(Locale.ENGLISH,
            "%s%s\\s?(%s)\\s?%s\\s?(%s)?\\s?%s?%s",
            verbalizer.standardPatternStart(),
            EQUATION_PARTS_PATTERN,
            symbols,
            EQUATION_PARTS_PATTERN,
            symbols,
            EQUATION_PARTS_PATTERN,
            verbalizer.standardPatternEnd());
        init(regex);
    }

    @Override
    public String replace(final Matcher m, final String origin) {
        Objects.requireNonNull(m);
        final String object = m.group(OBJECT_GROUP) != null ? m.group(OBJECT_GROUP) : "";
        if (object.isEmpty()) {
            return m.group();
        }
        final String action = m.group(ACTION_GROUP) != null ? m.group(ACTION_GROUP) : "";
        final String power = m.group(POWER_GROUP) != null ? m.group(POWER_GROUP) : "";
        // A first operand divided by the letter "o", as in "1/o", is left as written.
        if (action.equals("/") && power.equals(ORDINAL_SUFFIX)) {
            return m.group();
        }
        String replaceOrigin = m.group();
        if (action.equals(POWER)) {
            String addition =
                FileUtils.getOrDefault(POWER_REPLACE, power, "");
            if (!addition.isEmpty()) {
                final StringBuilder result = new StringBuilder(m.group());
                // start and end index the whole origin, so they are shifted by the start of the
                // match. The span from group 2 through group 3 (the caret and the
                // exponent) becomes the word.
                result.replace(m.start(2) - m.start(), m.end(3) - m.start(), addition);
                replaceOrigin = result.toString();
            }
        }
        // Each key's regex runs over the whole text, so all its occurrences are replaced at once;
        // no replacement word contains a key, so a later key never rewrites an earlier word. For
        // "2*3=6": "2 per 3 è uguale a 6".
        for (String key : SYMBOLS_TO_REPLACE.keySet()) {
            final String replacement =
                FileUtils.getOrDefault(SYMBOLS_TO_REPLACE, key, "");
            if (Pattern.compile(key).matcher(replaceOrigin).find()) {
                if (!replacement.isEmpty()) {
                    replaceOrigin = replaceOrigin.replaceAll(key, replacement);
                }
            }
        }
        return replaceOrigin;
    }

}
