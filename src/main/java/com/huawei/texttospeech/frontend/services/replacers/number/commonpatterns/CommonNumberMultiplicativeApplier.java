package com.huawei.texttospeech.frontend.services.replacers.number.commonpatterns;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Collections;
import java.util.Objects;

public class CommonNumberMultiplicativeApplier extends AbstractItalianNumberPatternApplier {
    // (?<=[^\.\,\:\;\d])(-?\d+)([.,]\d+)?(?<multiplier>[Kk])
    public CommonNumberMultiplicativeApplier(Verbalizer verbalizer) {
        super(verbalizer);
        // Both verbalizer symbols are placed inside one character class, so each must be valid
        // there. MULTIPLIER_GROUP is static and is set before this constructor runs, even though
        // it is declared below.
        init("(?<=[^\\.\\,\\:\\;\\d])(-?\\d+)([" + verbalizer.floatingPointSymbolReg() + verbalizer.digitSeparatorReg()
            + "]\\d+)?" + MULTIPLIER_GROUP);
        // Note: . works as symbol and punctuation
    }

    /**
     * These hold per-match working values, so one instance must not handle two matches at the same
     * time.
     */
    public String integerPart;
    public String floatPart;

    public static final int FLOAT_LENGTH = 3;
    public static final int INTEGER_PART_GROUP = 1;
    public static final int FLOAT_PART_GROUP = 2;
    public static final String MULTIPLIER = "[Kk]";
    public static final String MULTIPLIER_NAME = "multiplier";
    public static final String MULTIPLIER_GROUP = Utils.namedGroupRegex(MULTIPLIER_NAME, MULTIPLIER);

    /**
     * This method is used to apply multiplier effect to original number.
     * If original float part has less than 3 digits, we complete with 0.
     * Otherwise we retain remaining digits to form new float part.
     */
    private void applyMultiplier() {
        // Float digits beyond three stay after the point, e.g. "2" with "34567" becomes "2345" and
        // "67".
        if (floatPart.length() > FLOAT_LENGTH) {
            integerPart = StringUtils.join("", integerPart, floatPart.substring(0, FLOAT_LENGTH));
            floatPart = floatPart.substring(FLOAT_LENGTH);
        } else {
            // Otherwise zeros pad the float digits to three and no float part remains, e.g. "1"
            // with "5" becomes "1500", and "3" with "" becomes "3000".
            integerPart = StringUtils.join("", integerPart, floatPart,
                StringUtils.join("", Collections.nCopies(FLOAT_LENGTH - floatPart.length(), "0")));
            floatPart = "";
        }
    }

    /**
     * This method passed groups from matched original string to private method to apply multiplier effect to it.
     *
     * @param matched  original string matched by pattern
     * @param original original string
     * @return converted string with multiplier effect
     */
    @Override
    public String replace(Matcher matched, String original) {
        Objects.requireNonNull(matched);
        integerPart = Utils.matcherGetOrDefault(matched, INTEGER_PART_GROUP, Utils.ORIGIN_STR, "");
        floatPart = Utils.matcherGetOrDefault(matched, FLOAT_PART_GROUP, Utils.FIRST_STR, "");
        applyMultiplier();
        // The result is still digits, not words. The point symbol is put back only when float
        // digits remain.
        return floatPart.isEmpty() ? integerPart : StringUtils.join(verbalizer.floatingPointSymbolReg(), integerPart,
            floatPart);
    }

    @Override
    public String replace(java.util.regex.Matcher matched, String original) {
        // Same steps as the method above, for java.util.regex matches.
        Objects.requireNonNull(matched);
        integerPart = Utils.matcherGetOrDefault(matched, INTEGER_PART_GROUP, Utils.ORIGIN_STR, "");
        floatPart = Utils.matcherGetOrDefault(matched, FLOAT_PART_GROUP, Utils.FIRST_STR, "");
        applyMultiplier();
        return floatPart.isEmpty() ? integerPart : StringUtils.join(verbalizer.floatingPointSymbolReg(), integerPart,
            floatPart);
    }
}
