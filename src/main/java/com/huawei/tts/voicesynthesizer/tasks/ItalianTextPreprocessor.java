/*
 * Uses the shared base pipeline unchanged, with its Italian configuration: nothing is overridden,
 * so postnormalize returns its input and every other step comes from TextPreprocessorBase.
 */
package com.huawei.tts.voicesynthesizer.tasks;

import com.huawei.texttospeech.frontend.services.normalizers.Normalizer;
import com.huawei.tts.voicesynthesizer.configuration.TextPreprocessorConfiguration;
import com.huawei.tts.voicesynthesizer.services.PhonemesExtractor;

public class ItalianTextPreprocessor extends TextPreprocessorBase {

    public ItalianTextPreprocessor(Normalizer textNormalizer,
                                   PhonemesExtractor phonemesExtractor,
                                   TextPreprocessorConfiguration configuration) {
        super(textNormalizer, phonemesExtractor, configuration);
    }
}
