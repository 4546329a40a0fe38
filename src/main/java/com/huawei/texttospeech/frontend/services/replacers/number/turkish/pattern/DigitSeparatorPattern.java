/*
 * Speaks Turkish numbers written with thousands separators, which may have a decimal part and an
 * apostrophe suffix. The constructor builds the regex from character classes supplied by the
 * verbalizer. replace removes the separators and passes the whole part, the decimal part and the
 * suffix to verbalizeInteger or verbalizeFloat.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.turkish.pattern;

import com.huawei.hms.mlkit.tts.synthesis.TextBuilder;
import com.huawei.texttospeech.frontend.services.tokens.TurkishMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.TurkishVerbalizer;

import java.util.Objects;
import java.util.regex.Matcher;

public class DigitSeparatorPattern extends AbstractTurkishNumberPatternApplier {
    /**
     * Constructor for base class
     *
     * @param verbalizer verbalizer for replace
     */
    public DigitSeparatorPattern(final TurkishVerbalizer verbalizer) {
        super(verbalizer);
        final String end = verbalizer.standardPatternEnd();
        // The lookbehind rejects a letter, digit, underscore, dot, comma, colon, semicolon or
        // slash just before the number, so digits inside words, longer numbers and date-like forms
        // are skipped.
        final String prefix = TextBuilder.of("(?<=[^").append(verbalizer.allCharactersReg()).append("\\d_.,:;/])")
                .toString();
        final String suffix = TextBuilder.of("([’'][").append(verbalizer.allLowerCaseCharactersReg()).append("]+)?")
                .toString();
        init(prefix + "([1-9][0-9]{0,2}(" + verbalizer.digitSeparatorReg() + "\\d{3})+)(?:"
                + verbalizer.floatingPointSymbolReg() + "(\\d+))?" + suffix + end);
    }

    @Override
    public String replace(final Matcher matcher, final String text) {
        final String decimalPart = matcher.group(3);
        final String wholePart = Objects.requireNonNull(matcher.group(1)).replaceAll(verbalizer.digitSeparatorReg(), "");
        // Group 4 starts with the apostrophe; substring(1) keeps only the letters as the word
        // ending.
        final String wordEnding = matcher.group(4) != null ? Objects.requireNonNull(matcher.group(4)).substring(1) : "";

        final TurkishMetaNumber defaultTurkishNumberMeta = new TurkishMetaNumber(true);
        if (decimalPart == null) {
            return verbalizer.verbalizeInteger(wholePart, defaultTurkishNumberMeta, wordEnding);
        } else {
            return verbalizer.verbalizeFloat(wholePart, decimalPart, defaultTurkishNumberMeta, wordEnding);
        }
    }
}
