/*
 * Uses the shared base pipeline unchanged, with its Spanish configuration: nothing is overridden,
 * so postnormalize returns its input and every other step comes from TextPreprocessorBase.
 */
package com.huawei.tts.voicesynthesizer.tasks;

import com.huawei.texttospeech.frontend.services.normalizers.Normalizer;
import com.huawei.tts.voicesynthesizer.configuration.TextPreprocessorConfiguration;
import com.huawei.tts.voicesynthesizer.services.PhonemesExtractor;

public class SpanishTextPreprocessor extends TextPreprocessorBase {

    public SpanishTextPreprocessor(Normalizer textNormalizer,
                                   PhonemesExtractor phonemesExtractor,
                                   TextPreprocessorConfiguration configuration) {
        super(textNormalizer, phonemesExtractor, configuration);
    }
}
