/*
 * Replaces an integer set off by hyphens or colons, between two characters of the allCharactersReg
 * class, with its spoken form padded by spaces, and drops both delimiters.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.hms.mlkit.tts.synthesis.TextBuilder;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * HyfensPattern
 *
 */
public class HyfensPattern extends AbstractItalianNumberPatternApplier {
    public static final int NUMBER_GROUP = 2;

    /**
     * HyfensPattern
     *
     * @param verbalizer verbalizer
     */
    public HyfensPattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(String.format(Locale.ROOT, "(?<=[%s])(-|:)(\\d+)(-|:)(?=[%s])", this.verbalizer.allCharactersReg(),
            this.verbalizer.allCharactersReg()));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        // The lookarounds leave the neighbours unmatched, so a-12-b becomes a, a space, the words
        // for 12, a space and b.
        return TextBuilder.withText(" ").append(((ItalianVerbalizer) verbalizer)
                .verbalizeInteger(matcher.group(NUMBER_GROUP), new ItalianMetaNumber())).append(" ").toString();
    }
}
