/*
 * Verbalizes a unit with no number in front of it. The unit is either a simple unit, or an
 * optional additive plus a unit with an optional denominator after "/" or "p". The constructor
 * asks getExceptionList and initializeExceptionGroup for their values before building the pattern.
 * replace leaves lone ASCII letters and exception-list matches unchanged and maps everything else
 * to a CommonUnitEntity of type SIMPLE or COMPOSED.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.CommonUnitEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.UnitType;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class NumberlessUnitPattern extends CommonUnitPattern {

    /**
     * In the constructor's pattern, group 1 wraps both alternatives, 2 is the simple unit, 3 the
     * composed form and 6 the "/" or "p" denominator part. These indices hold only while the
     * exception group adds no capturing groups of its own.
     */
    public static final int NUMERATOR_ADDITIVE_GROUP = 4;
    public static final int NUMERATOR_UNIT_GROUP = 5;
    public static final int NUMERATOR_SIMPLE_UNIT_GROUP = 2;

    public static final int DENOMINATOR_ADDITIVE_GROUP = 7;
    public static final int DENOMINATOR_UNIT_GROUP = 8;

    public final List<String> exceptionList;
    public final String exceptionGroup;

    public NumberlessUnitPattern(Verbalizer verbalizer) {
        super(verbalizer);
        // Both hooks run inside the constructor, so an override cannot use fields that its own
        // subclass assigns, because those are still unset at that point.
        this.exceptionList = this.getExceptionList();
        this.exceptionGroup = this.initializeExceptionGroup();

        // Each lookaround needs one real character next to the unit that is not in
        // verbalizer.allCharactersReg(), so a match cannot start at the very beginning of the
        // input. The end also rejects digits, "-" and "/".
        this.init(String.format(Locale.ROOT,
            "(?<=[^%s'])%s((%s)|((%s)?(%s)([/p](%s)?(%s))?))(?=[^%s0-9-/])",
            verbalizer.allCharactersReg(), this.exceptionGroup,
            StringUtils.join("|", simpleUnitsSortedReg), StringUtils.join("|", additivesSortedReg),
            StringUtils.join("|", universalUnitsSortedReg), StringUtils.join("|", additivesSortedReg),
            StringUtils.join("|", universalUnitsSortedReg), verbalizer.allCharactersReg()));
    }

    public List<String> getExceptionList() {
        return new ArrayList<>();
    }

    public String initializeExceptionGroup() {
        return "";
    }

    public CommonUnitEntity initializeUnitEntity(String numeratorAdditive,
        String numeratorUnitKey, String denominatorAdditive, String denominatorUnitKey, UnitType unitType) {
        return new CommonUnitEntity(verbalizer, numeratorAdditive, numeratorUnitKey, denominatorAdditive,
            denominatorUnitKey, unitType);
    }

    @Override
    public String replace(Matcher matcher, String patternString) {
        String exceptionRegex = String.format(Locale.ENGLISH, "(%s(\\/%s)?)",
            "(" + StringUtils.join("|", this.exceptionList) + ")",
            "(" + StringUtils.join("|", this.exceptionList) + ")");
        // A lone letter such as "m" is returned as it is, and so is a match whose whole text,
        // exception group included, is one exception entry or two entries joined by "/".
        if (matcher.group().matches("[A-Za-z]") || matcher.group().matches(exceptionRegex)) {
            return matcher.group();
        } else {
            String numAdditive;
            String numUnitKey;
            String denAdditive;
            String denUnitKey;
            UnitType unitType;
            if (matcher.group(NUMERATOR_SIMPLE_UNIT_GROUP) != null
                    && !matcher.group(NUMERATOR_SIMPLE_UNIT_GROUP).isEmpty()) {
                unitType = UnitType.SIMPLE;
                numAdditive = null;
                denAdditive = null;
                denUnitKey = null;
                numUnitKey = matcher.group(NUMERATOR_SIMPLE_UNIT_GROUP);
            } else {
                unitType = UnitType.COMPOSED;
                numAdditive = matcher.group(NUMERATOR_ADDITIVE_GROUP);
                numUnitKey = matcher.group(NUMERATOR_UNIT_GROUP);
                denAdditive = matcher.group(DENOMINATOR_ADDITIVE_GROUP);
                denUnitKey = matcher.group(DENOMINATOR_UNIT_GROUP);
            }

            CommonUnitEntity unitEntity = this.initializeUnitEntity(
                numAdditive, numUnitKey, denAdditive, denUnitKey, unitType);
            // The padding spaces keep the spoken words apart from the neighbouring characters,
            // which the zero-width lookarounds left in the text.
            return " " + unitEntity.verbalize() + " ";
        }
    }
}
