/*
 * Matches numbers made of an integer part, the verbalizer's decimal separator and a fractional
 * part. It verbalizes them through GermanComposedNumberEntity with a fixed non-quantifying meta,
 * whatever the surrounding words are.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.german.pattern;

import com.huawei.hms.mlkit.tts.synthesis.PatternText;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.number.pattern.AbstractFloatingPointApplier;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.floatnumber.german.GermanComposedNumberEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;

import java.util.Objects;
import java.util.regex.Matcher;

/**
 * This class contains control data and methods for German floating point numbers
 */
public class GermanFloatingPointApplier
        extends AbstractFloatingPointApplier<GermanMetaNumber, GermanVerbalizer> {

    /**
     * These constants number the groups of the pattern built in the constructor. Group 1 wraps the
     * integer part plus the separator, group 2 holds the optional minus and the integer digits,
     * and group 3 holds the fractional digits.
     */
    public static final int ENTITY_MATCHER_GROUP = 1;
    public static final int INT_GROUP = 2;
    public static final int FLOAT_GROUP = 3;

    public static final GermanMetaNumber META = GermanVerbalizer.DEFAULT_NON_QUANTIFYING_NUMBER_META;

    public final GermanVerbalizer germanVerbalizer;
    public final GermanNumberSequenceVerbalizer germanNumberSequenceVerbalizer;

    public GermanFloatingPointApplier(
            GermanVerbalizer verbalizer, GermanNumberSequenceVerbalizer germanNumberSequenceVerbalizer) {

        // The integer part uses \d*, so it may be empty or only a minus sign, while the fractional
        // part needs at least one digit. With a comma separator, ",5" gives an empty INT_GROUP and
        // "5" as FLOAT_GROUP.
        super(verbalizer, PatternText
                .toPattern(verbalizer,
                    new StringBuilder()
                    .append(verbalizer.standardPatternStart())
                    .append("(")
                    .append("(-?\\d*)")
                    .append(verbalizer.floatingPointSymbolReg())
                    .append(")")
                    .append("(\\d+)")), ENTITY_MATCHER_GROUP);
        // Only the sequence verbalizer is checked here; both verbalizers are handed to every
        // GermanComposedNumberEntity created in replace.
        Objects.requireNonNull(germanNumberSequenceVerbalizer,
                "germanNumberSequenceVerbalizer should not be null");
        this.germanVerbalizer = verbalizer;
        this.germanNumberSequenceVerbalizer = germanNumberSequenceVerbalizer;
    }

    @Override
    public GermanMetaNumber getContextMeta(TokenizedText input, Matcher matcher) {
        return META;
    }

    /**
     * Uses META rather than the meta argument; the two agree because getContextMeta always returns
     * META.
     */
    @Override
    public String replace(Matcher matcher, GermanMetaNumber meta) {
        String intPart = matcher.group(INT_GROUP);
        String floatPart = matcher.group(FLOAT_GROUP);
        GermanComposedNumberEntity fpn = new GermanComposedNumberEntity(
                intPart, floatPart, germanVerbalizer, germanNumberSequenceVerbalizer);
        return fpn.verbalize(META);
    }
}
