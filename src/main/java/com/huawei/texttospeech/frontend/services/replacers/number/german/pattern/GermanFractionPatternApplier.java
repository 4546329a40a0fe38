/*
 * Verbalizes non-negative fractions written as digits/digits. Its meta comes from the inherited
 * getContextMeta, which reads the numerator from the whole match ("3/4" gives 3), takes the next
 * word's gender only when that numerator is 1, and checks the neighbouring words. replace then
 * either reads a large round denominator with "pro" or builds a fractional entity from both parts.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.german.pattern;

import com.huawei.texttospeech.frontend.services.annotators.german.GermanGenderAnnotator;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.replacers.number.german.GermanPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.floatnumber.german.GermanComposedNumberEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.number.fractional.german.GermanFractionalNumberEntityWithMeta;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;

import java.util.regex.Matcher;

/**
 * This class contains control data and methods for German fractions
 */
public class GermanFractionPatternApplier extends GermanPatternApplierWithMeta {

    public GermanVerbalizer verbalizer;
    /**
     * Group 0 makes the whole "n/d" text the replaced entity, and it is also the string the parent
     * splits on "/" to get the numerator.
     */
    public static final int ENTITY_MATCHER_GROUP = 0;
    public static final int NUMERATOR_GROUP = 1;
    public static final int DENOMINATOR_GROUP = 2;
    public GermanNumberSequenceVerbalizer germanNumberSequenceVerbalizer;

    public GermanFractionPatternApplier(
            GermanVerbalizer verbalizer,
            GermanNumberSequenceVerbalizer numberSequenceVerbalizer,
            LinguisticContextFetcher fetcher,
            GermanGenderAnnotator genderAnnotator) {
        // only tackles non-negative fraction mit zähler/nenner Format
        super(verbalizer, "(\\d+)/(\\d+)", ENTITY_MATCHER_GROUP, fetcher,genderAnnotator);

        this.verbalizer = verbalizer;
        this.germanNumberSequenceVerbalizer = numberSequenceVerbalizer;
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber meta) {
        String n1 = matcher.group(NUMERATOR_GROUP);
        String n2 = matcher.group(DENOMINATOR_GROUP);
        Long denominatorInt = Long.parseLong(n2);
        // Denominators from 10000 to 1000000 that are multiples of 1000 take this path. "5/20000"
        // becomes "5 pro 20000", with the digits left for later appliers, while "5/10500" and
        // "5/2000" fall through. A denominator too long for a long makes parseLong throw
        // NumberFormatException.
        if (denominatorInt >= 10000 && denominatorInt % 1000 == 0 && denominatorInt <= 1000000) {
            // large round denominators are read with "pro"
            return matcher.group(ENTITY_MATCHER_GROUP).replace("/", " pro ");
        }
        // Numerator and denominator are built as separate composed-number entities, and the
        // fractional entity combines them with the context meta inferred for this match.
        GermanComposedNumberEntity numerator = new GermanComposedNumberEntity(
                n1, verbalizer, germanNumberSequenceVerbalizer);
        GermanComposedNumberEntity denominator = new GermanComposedNumberEntity(
                n2, verbalizer, germanNumberSequenceVerbalizer);
        GermanFractionalNumberEntityWithMeta fc = new GermanFractionalNumberEntityWithMeta(
                numerator, denominator);

        return fc.verbalize(meta);
    }
}
