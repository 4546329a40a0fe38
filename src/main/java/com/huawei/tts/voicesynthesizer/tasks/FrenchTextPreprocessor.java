/*
 * Adds a French ending rule after normalization: text that does not end in . ! ? ; or , gets " ."
 * appended, so "bonjour" becomes "bonjour .".
 */
package com.huawei.tts.voicesynthesizer.tasks;

import com.huawei.texttospeech.frontend.services.normalizers.Normalizer;
import com.huawei.tts.voicesynthesizer.configuration.TextPreprocessorConfiguration;
import com.huawei.tts.voicesynthesizer.services.PhonemesExtractor;

import java.util.regex.Pattern;

public class FrenchTextPreprocessor extends TextPreprocessorBase {

    public final static Pattern END_PUNCTUATION_PATTERN = Pattern.compile("[.!?;,]");

    public FrenchTextPreprocessor(Normalizer textNormalizer,
                                  PhonemesExtractor phonemesExtractor,
                                  TextPreprocessorConfiguration configuration) {
        super(textNormalizer, phonemesExtractor, configuration);
    }

    @Override
    public String postnormalize(String textString) {
        textString = super.postnormalize(textString);
        // Empty text is returned at once, because taking its last character would index -1.
        if (textString.isEmpty())
            return textString;
        String lastSymbol = textString.substring(textString.length() - 1);
        return END_PUNCTUATION_PATTERN.matcher(lastSymbol).matches() ? textString : textString + " .";
    }

}
