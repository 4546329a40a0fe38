/*
 * Applies the German time rules by passing one TokenizedText through a fixed list of five pattern
 * appliers, built once in the constructor. Each applier gets the same object in turn, so whatever
 * one rewrites is what the next one sees. The list order therefore decides which rule handles
 * overlapping text first. The inherited time pipeline is left empty because replace walks this
 * list instead.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.german;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.replacers.time.AbstractTimeReplacer;
import com.huawei.texttospeech.frontend.services.replacers.time.commonpatterns.AbstractTimePatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * German time entity replacer
 * Runs its pattern appliers over the input text in order
 */
public class GermanTimeReplacer extends AbstractTimeReplacer<GermanVerbalizer> {
    /**
     * List of Pattern and apply inner replacers
     */
    public List<AbstractPatternApplierWithMeta<GermanMetaNumber>> patternAppliers;

    public GermanTimeReplacer(GermanVerbalizer verbalizer, LinguisticContextFetcher contextFetcher) {
        super(verbalizer);
        this.patternAppliers = new ArrayList<>();

        // The timer and clock-time appliers are added before the hour and minute duration
        // appliers, so they run first on the text.
        this.patternAppliers.add(new GermanTimerForDurationPatternApplier(verbalizer, contextFetcher));
        this.patternAppliers.add(new GermanTimePatternApplier(verbalizer, contextFetcher));
        this.patternAppliers.add(new GermanTimeDurationHoursPatternApplier(verbalizer));
        this.patternAppliers.add(new GermanTimeDurationMinutesPatternApplier(verbalizer));
        this.patternAppliers.add(new GermanTimeDurationInMinutesPatternApplier(verbalizer));
    }

    @Override
    public List<AbstractTimePatternApplier> initializeTimeReplacePipeline() {
        // Empty because replace below never uses the inherited pipeline.
        return Collections.emptyList();
    }

    @Override
    public TokenizedText replace(TokenizedText input) {
        for (AbstractPatternApplierWithMeta<GermanMetaNumber> entityReplacer : patternAppliers) {
            entityReplacer.apply(input);
        }
        // Returns the same instance that came in, changed in place by the appliers.
        return input;
    }
}
