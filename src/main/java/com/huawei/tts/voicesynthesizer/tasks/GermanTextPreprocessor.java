/*
 * Extends the base preprocessing for German. After the shared cleanup, prenormalize passes the
 * text through four German pattern appliers and returns the result; normalize, postnormalize,
 * sentence splitting and phoneme mapping are the base ones unchanged.
 */
package com.huawei.tts.voicesynthesizer.tasks;

import com.huawei.texttospeech.frontend.services.normalizers.Normalizer;
import com.huawei.tts.voicesynthesizer.configuration.TextPreprocessorConfiguration;
import com.huawei.tts.voicesynthesizer.services.PhonemesExtractor;
import com.huawei.tts.voicesynthesizer.tasks.patterns.AbstractPatternApplier;
import com.huawei.tts.voicesynthesizer.tasks.patterns.german.EuaqlsSignInArithmeticExpressionPatternApplier;
import com.huawei.tts.voicesynthesizer.tasks.patterns.german.GreaterThanOrEqualSignInFormulaPatternApplier;
import com.huawei.tts.voicesynthesizer.tasks.patterns.german.LessThanOrEqualSignInFormulaPatternApplier;
import com.huawei.tts.voicesynthesizer.tasks.patterns.german.MultiplicationSignInAreaPatternApplier;

import java.util.Arrays;
import java.util.List;

public class GermanTextPreprocessor extends TextPreprocessorBase {

    public GermanTextPreprocessor(Normalizer textNormalizer,
                                  PhonemesExtractor phonemesExtractor,
                                  TextPreprocessorConfiguration configuration) {
        super(textNormalizer, phonemesExtractor, configuration);
    }

    @Override
    public String prenormalize(String textString) {
        // The base cleanup runs first, so the appliers see text with control characters removed
        // and whitespace turned into spaces, unless the base returned early on a one-letter word.
        textString = super.prenormalize(textString);
        // A new list is built on each call. Order matters, because each applier matches against
        // the text that the earlier ones rewrote.
        List<AbstractPatternApplier> abstractPatternAppliers = Arrays.asList(
                new MultiplicationSignInAreaPatternApplier(),
                new EuaqlsSignInArithmeticExpressionPatternApplier(),
                new LessThanOrEqualSignInFormulaPatternApplier(),
                new GreaterThanOrEqualSignInFormulaPatternApplier()
        );
        for (AbstractPatternApplier abstractPatternApplier : abstractPatternAppliers) {
            textString = abstractPatternApplier.replace(textString);
        }
        return textString;
    }

}
