/*
 * One regex with sixteen capturing groups covers both the two-dimension and the three-dimension
 * forms. replace builds one CommonUnitEntity per dimension through createUnitEntity and joins the
 * spoken results with the verbalizer's per word between them.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import android.text.TextUtils;

import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.CommonUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Verbalizes two- or three-dimensional values with units separated by a resolution symbol (x or ×).
 */
public class ResolutionWithUnitPattern extends CommonUnitPattern {

    public static final String INTEGER_GROUP_REGEX = "(\\d+)";
    public static final String RESOLUTION_SYMBOLS_REGEX = "[Xx×]";

    /**
     * These are indices into the constructor's pattern. Groups 3, 8 and 14 wrap each optional
     * additive-plus-unit pair and are never read. The numbers hold only if the additive and unit
     * alternatives contain no capturing groups.
     */
    public static final int INTEGER_GROUP_1 = 1;
    public static final int FLOAT_GROUP_1 = 2;
    public static final int ADDITIVE_GROUP_1 = 4;
    public static final int UNIT_GROUP_1 = 5;
    public static final int INTEGER_GROUP_2 = 6;
    public static final int FLOAT_GROUP_2 = 7;
    public static final int ADDITIVE_GROUP_2 = 9;
    public static final int UNIT_GROUP_2 = 10;
    public static final int RESOLUTION_GROUP = 11;
    public static final int INTEGER_GROUP_3 = 12;
    public static final int FLOAT_GROUP_3 = 13;
    public static final int ADDITIVE_GROUP_3 = 15;
    public static final int UNIT_GROUP_3 = 16;

    public ResolutionWithUnitPattern(Verbalizer verbalizer) {
        super(verbalizer);

        // Matches one floating-point or digit-separator symbol and the digits after it, for
        // example ".5" in "1.5".
        String integereRegex = StringUtils.join("", "([", verbalizer.floatingPointSymbolReg(),
            verbalizer.digitSeparatorReg(), "]\\d+)");
        String additiveRegex = StringUtils.join("|", additivesSortedReg);
        String unitKeyRegex = StringUtils.join("|", universalUnitsSortedReg);

        // Only the first two numbers and the final additive-plus-unit are required. The second
        // resolution symbol and the third number may be missing.
        init(String.format(Locale.ENGLISH,
            "(?<=\\D|^)%s%s?\\s?((%s)?(%s))?\\s?%s\\s?%s%s?\\s?((%s)?(%s))?\\s?(%s)?\\s?%s?%s?\\s?((%s)?(%s))(?=\\D|$|\\b)",
            INTEGER_GROUP_REGEX, integereRegex, additiveRegex, unitKeyRegex,
            RESOLUTION_SYMBOLS_REGEX, INTEGER_GROUP_REGEX, integereRegex, additiveRegex, unitKeyRegex,
            RESOLUTION_SYMBOLS_REGEX, INTEGER_GROUP_REGEX, integereRegex, additiveRegex, unitKeyRegex));
    }

    private CommonUnitEntity createUnitEntity(Matcher matcher, int additiveGroupIndex, int unitKeyGroupIndex,
        int integerGroupIndex, int floatGroupIndex) {
        String integerParString = matcher
            .group(integerGroupIndex)
            .replaceAll(StringUtils.join("|", verbalizer.digitSeparatorReg(),
                verbalizer.floatingPointSymbolReg(), " "), "");
        // An empty integer becomes "0", so the entity always receives a number string.
        integerParString = TextUtils.isEmpty(integerParString) ? "0" : integerParString;
        // substring(1) drops the leading symbol matched by the fraction group, so ".5" becomes
        // "5".
        String floatParString = matcher.group(floatGroupIndex) == null
            ? "" : matcher.group(floatGroupIndex).substring(1);
        String adTilePart = matcher.group(additiveGroupIndex) == null ? "" : matcher.group(additiveGroupIndex);
        String unitKey = matcher.group(unitKeyGroupIndex) == null ? "" : matcher.group(unitKeyGroupIndex);
        return this.initializeUnitEntity(adTilePart, unitKey, integerParString, floatParString);
    }

    public CommonUnitEntity initializeUnitEntity(String additiveString, String unitKey,
        String integer, String floatingPart) {
        return new CommonUnitEntity(verbalizer, additiveString, "", unitKey, "", integer, floatingPart);
    }

    @Override
    public String replace(Matcher matcher, String patternString) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(patternString);

        CommonUnitEntity resolutionEntity1 = this.createUnitEntity(matcher, ADDITIVE_GROUP_1,
            UNIT_GROUP_1, INTEGER_GROUP_1, FLOAT_GROUP_1);

        CommonUnitEntity resolutionEntity2 = this.createUnitEntity(matcher, ADDITIVE_GROUP_2,
            UNIT_GROUP_2, INTEGER_GROUP_2, FLOAT_GROUP_2);

        // When there is no second x, the regex backtracks so that the trailing unit lands in
        // groups 15 and 16 instead of 9 and 10. If "px" is a unit, "1920x1080 px" gives 1920 with
        // an empty unit key, then 1080 with "px".
        boolean twoDimension = matcher.group(RESOLUTION_GROUP) == null;
        if (twoDimension) {
            resolutionEntity2 = this.createUnitEntity(matcher, ADDITIVE_GROUP_3,
                UNIT_GROUP_3, INTEGER_GROUP_2, FLOAT_GROUP_2);
            return StringUtils.join(" ", resolutionEntity1.verbalize(), verbalizer.perWord(),
                resolutionEntity2.verbalize());
        }

        CommonUnitEntity resolutionEntity3 = this.createUnitEntity(matcher, ADDITIVE_GROUP_3,
            UNIT_GROUP_3, INTEGER_GROUP_3, FLOAT_GROUP_3);

        return StringUtils.join(" ", resolutionEntity1.verbalize(), verbalizer.perWord(),
            resolutionEntity2.verbalize(), verbalizer.perWord(), resolutionEntity3.verbalize());
    }

}
