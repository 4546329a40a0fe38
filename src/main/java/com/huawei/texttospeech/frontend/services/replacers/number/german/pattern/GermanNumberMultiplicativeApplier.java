/*
 * Turns a number with a K or k suffix, such as "2,5k", into the digit string of that value times a
 * thousand by shifting fraction digits rather than doing arithmetic. Each replace overload loads
 * the match groups into the shared integerPart and floatPart fields, applyMultiplier rewrites them
 * in place, and the result is built from them, so one instance handles one match at a time.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.german.pattern;

import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.StringFunction;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Collections;
import java.util.Objects;
import java.util.regex.Matcher;

public class GermanNumberMultiplicativeApplier extends AbsGermanNumberMultiplicativeApplier<GermanMetaNumber> {

    public static final int INTEGER_PART_GROUP = 1;
    public static final int FLOAT_PART_GROUP = 2;
    public static final int FLOAT_LENGTH = 3;
    public static final String MULTIPLIER_NAME = "multiplier";
    public static final String MULTIPLIER = "[Kk]";
    public static final String MULTIPLIER_GROUP = Utils.namedGroupRegex(MULTIPLIER_NAME, MULTIPLIER);

    public String integerPart;

    public String floatPart;

    public final GermanVerbalizer verbalizer;

    public GermanNumberMultiplicativeApplier(GermanVerbalizer verbalizer) {
        // The lookbehind needs one preceding character that is not a digit or one of . , : ; so no
        // match can start at the input's first character.
        super("(?<=[^\\.\\,\\:\\;\\d])" + "(-?\\d+)" + "([" + verbalizer.floatingPointSymbolReg() + verbalizer.digitSeparatorReg() + "]\\d+)?" + MULTIPLIER_GROUP,
            0, GermanVerbalizer.DEFAULT_QUANTIFYING_NUMBER_META);
        this.verbalizer = verbalizer;
    }

    // Multiplies by a thousand: moves three fraction digits into the integer part, padding with zeros if needed.
    private void applyMultiplier() {
        // Example: "1,2345k" gives integerPart "1234" and floatPart "5".
        if (floatPart.length() > FLOAT_LENGTH) {
            integerPart = StringUtils.join("", integerPart, floatPart.substring(0, FLOAT_LENGTH));
            floatPart = floatPart.substring(FLOAT_LENGTH);
        } else {
            // Example: "2,5k" gives "2" + "5" + "00" = "2500", and "3k" gives "3000".
            integerPart = StringUtils.join("",
                integerPart,
                floatPart,
                StringUtils.join("", Collections.nCopies(FLOAT_LENGTH - floatPart.length(), "0")));
            floatPart = "";
        }
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber meta) {
        Objects.requireNonNull(matcher);
        integerPart = Utils.matcherGetOrDefault(matcher, INTEGER_PART_GROUP, Utils.ORIGIN_STR, "");
        // Drops the separator character and keeps only the fraction digits; an absent group gives
        // "".
        floatPart = Utils.matcherGetOrDefault(matcher, FLOAT_PART_GROUP,
            (StringFunction<String>) arg -> arg.substring(1), "");
        applyMultiplier();
        // A leftover fraction is joined back on, using the verbalizer's floating point symbol
        // string as the separator.
        return floatPart.isEmpty()
            ? integerPart
            : StringUtils.join(verbalizer.floatingPointSymbolReg(), integerPart, floatPart);
    }

    /**
     * Same steps as the overload above.
     */
    @Override
    public String replace(com.huawei.texttospeech.frontend.services.utils.regex.Matcher matcher, GermanMetaNumber meta) {
        Objects.requireNonNull(matcher);
        integerPart = Utils.matcherGetOrDefault(matcher, INTEGER_PART_GROUP, Utils.ORIGIN_STR, "");
        floatPart = Utils.matcherGetOrDefault(matcher, FLOAT_PART_GROUP,
            (StringFunction<String>) arg -> arg.substring(1), "");
        applyMultiplier();
        return floatPart.isEmpty()
                ? integerPart
                : StringUtils.join(verbalizer.floatingPointSymbolReg(), integerPart, floatPart);
    }
}
