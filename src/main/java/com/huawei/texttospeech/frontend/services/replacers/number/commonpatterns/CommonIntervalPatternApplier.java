package com.huawei.texttospeech.frontend.services.replacers.number.commonpatterns;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * The main goal of CommonIntervalPatternApplier is to process interval expressions.
 * Internal interval expression is any integer or floating part expression.
 *
 */
public class CommonIntervalPatternApplier<TVerbalizer extends Verbalizer, TMeta extends TokenMetaNumber>
    extends AbstractPatternApplier {
    /**
     * Group 1 is the opening bracket and group 6 the closing one. A capturing group inside the
     * verbalizer's start or end pattern would shift these numbers.
     */
    public static final int LEFT_INTEGER_PART_GROUP = 2;
    public static final int LEFT_FLOAT_PART_GROUP = 3;
    public static final int RIGHT_INTEGER_PART_GROUP = 4;
    public static final int RIGHT_FLOAT_PART_GROUP = 5;

    public final TMeta meta;

    /**
     * Constructor of CommonIntervalPatternApplier
     *
     * @param verbalizer number to words converter
     * @param meta       special data for number to words converter
     */
    public CommonIntervalPatternApplier(TVerbalizer verbalizer, TMeta meta) {
        super(verbalizer);
        this.meta = meta;

        String start = verbalizer.standardPatternStart();
        String end = verbalizer.standardPatternEnd();
        // Example: "[1.5, 3)" gives groups "[", "1", "5", "3", none, ")". A float group holds only the
        // digits after its leading character, and the two brackets need not be of the same kind.
        init(String.format(Locale.ENGLISH, "%s([\\[(])(-?\\d+)(?:.(\\d+))?\\s?,\\s?(-?\\d+)(?:.(\\d+))?([\\])])%s", start, end));
        // Note: . works as symbol and punctuation
    }

    /**
     * This method passes group of values to verbalizer to perform real conversion.
     *
     * @param matched  original string matched by pattern
     * @param original original string
     * @return converted string
     */
    @Override
    public String replace(Matcher matched, String original) {
        // original is not used below but must still be non-null.
        Objects.requireNonNull(matched);
        Objects.requireNonNull(original);
        String intervalStartIntegerPart = Utils.matcherGetOrDefault(matched, LEFT_INTEGER_PART_GROUP, Utils.ORIGIN_STR, "");
        String intervalStartFloatingPart = Utils.matcherGetOrDefault(matched, LEFT_FLOAT_PART_GROUP, Utils.ORIGIN_STR, "");
        // Both ends of the interval use the same meta.
        String leftPart = verbalizer.verbalizeFloat(intervalStartIntegerPart, intervalStartFloatingPart, meta);
        String intervalEndIntegerPart = Utils.matcherGetOrDefault(matched, RIGHT_INTEGER_PART_GROUP, Utils.ORIGIN_STR, "");
        String intervalEndFloatingPart = Utils.matcherGetOrDefault(matched, RIGHT_FLOAT_PART_GROUP, Utils.ORIGIN_STR, "");
        String rightPart = verbalizer.verbalizeFloat(intervalEndIntegerPart, intervalEndFloatingPart, meta);
        // The brackets are not spoken, so "[1, 2]" and "(1, 2)" produce the same words.
        return StringUtils.join(" ", verbalizer.fromWord(), leftPart, verbalizer.toWord(), rightPart);
    }
}
