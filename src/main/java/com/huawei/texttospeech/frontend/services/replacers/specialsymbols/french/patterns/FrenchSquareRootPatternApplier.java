/*
 * Reads a square-root sign placed directly before a number or a single word character, such as
 * √16, as French words. The constructor builds the match pattern from the keys of the static
 * symbol table, and replace() rewrites those same keys in the matched text, so √16 becomes "
 * racine carrée de 16".
 */
package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.french.patterns;

import com.huawei.texttospeech.frontend.services.annotators.french.FrenchNounMetaAnnotator;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

public class FrenchSquareRootPatternApplier extends AbstractFrenchSpecialSymbolPatternApplier {

    public static final String SQUARE_ROOT = " racine carrée de ";

    public static final Map<String, String> SYMBOLS_TO_REPLACE = new TreeMap<>();

    static {
        // A key added here extends both the match pattern and the replacement, and is read as a
        // regular expression in both places.
        SYMBOLS_TO_REPLACE.put("√", SQUARE_ROOT);
    }

    /**
     * Constructs FrenchSquareRootPatternApplier with pattern [SEP|^](SYMBOL)(\d|LETTER)[$]
     *
     * @param verbalizer common verbalizer.
     * @param annotator  French annotator
     */
    public FrenchSquareRootPatternApplier(FrenchVerbalizer verbalizer, FrenchNounMetaAnnotator annotator) {
        super(verbalizer, annotator);
        String allSymbols = StringUtils.join("|", SYMBOLS_TO_REPLACE.keySet());
        // Nothing may stand between the sign and its operand, so "√ 16" with a space does not
        // match.
        String pattern = String.format(
                Locale.ENGLISH,
                "%s"
                        + "(%s)"
                        + "(\\d+|\\w)"
                        + "%s",
                verbalizer.standardPatternStart(),
                allSymbols,
                verbalizer.standardPatternEnd()
        );
        init(pattern);
    }

    @Override
    public String replace(Matcher matcher, String fractionSequence) {

        String textVerbalisation = matcher.group(0);

        // Only the sign is rewritten; the operand is kept exactly as written.
        for (String symbol : SYMBOLS_TO_REPLACE.keySet()) {
            String pronunciation = SYMBOLS_TO_REPLACE.get(symbol);
            if (pronunciation != null) {
                textVerbalisation = textVerbalisation.replaceAll(symbol, pronunciation);
            }
        }
        return textVerbalisation;
    }
}
