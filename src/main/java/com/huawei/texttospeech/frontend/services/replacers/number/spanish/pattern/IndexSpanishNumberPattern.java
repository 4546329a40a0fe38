/*
 * Rewrites the digits after a "código postal" label as a digit sequence while keeping the label.
 * The label may start with a capital or lower-case C, may drop the accent and may carry a colon.
 * The constructor wraps the regex in the verbalizer's standard start and end patterns. replace
 * swaps only the captured run of five to seven digits for the sequence verbalizer's output.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.spanish.pattern;

import com.huawei.texttospeech.frontend.services.entities.numbersequence.CommonNumberSequenceEntity;
import com.huawei.texttospeech.frontend.services.entities.numbersequence.EndOrBeginning;
import com.huawei.texttospeech.frontend.services.tokens.SpanishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.SpanishVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.spanish.SpanishNumberSequenceVerbalizer;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Regex pattern for expanding postal numbers.
 */
public class IndexSpanishNumberPattern extends AbstractSpanishNumberPatternApplier {
    /**
     * Group 2 holds the whole digit run. Group 1 is the optional colon and group 3 only the last
     * digit.
     */
    public static final int NUMBER_GROUP = 2;
    public static final SpanishMetaNumber DEFAULT_META = new SpanishMetaNumber(true, GenderEuropean.NEUTER);
    public final SpanishNumberSequenceVerbalizer sequenceVerbalizer;

    /**
     * Spanish number pattern for expanding postal numbers constructor.
     *
     * @param verbalizer                      Spanish verbalizer
     * @param spanishNumberSequenceVerbalizer verbalizer of the digit sequence
     */
    public IndexSpanishNumberPattern(SpanishVerbalizer verbalizer,
                                    SpanishNumberSequenceVerbalizer spanishNumberSequenceVerbalizer) {
        super(verbalizer);
        Objects.requireNonNull(spanishNumberSequenceVerbalizer,"spanishNumberSequenceVerbalizer");
        this.sequenceVerbalizer = spanishNumberSequenceVerbalizer;
        init(String.format(Locale.ROOT, "%s[Cc][óo]digo postal(\\s?:)?\\s((\\d){5,7})%s",
                verbalizer.standardPatternStart(), verbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String numberSequence = matcher.group(NUMBER_GROUP);
        // The whole run is passed with grouping size 1 counted from the beginning.
        String verbNumerical = sequenceVerbalizer.verbalize(
                CommonNumberSequenceEntity.createEntityFromString(numberSequence, 1, EndOrBeginning.BEGINNING),
                DEFAULT_META);

        // Only the digit run is replaced, so the label, the colon and any text taken by the
        // standard start and end stay as written.
        return matcher.group(0).replace(matcher.group(2), verbNumerical);
    }
}
