/*
 * Verbalizes a word-like unit followed by "/" and a per-unit, with an optional signed integer or
 * decimal in front, as in "5,5 km/h". replace pulls the number parts out of the match.
 * initializeUnitEntity then builds either a number-free PER_DENOMINATORS entity or a numbered
 * entity.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.CommonUnitEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.UnitType;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Matcher;

public class PerUnitPatternApplier extends CommonUnitPattern {

    /**
     * Constructor PerUnitPatternApplier.
     *
     * @param verbalizer verbalizer
     */

    public PerUnitPatternApplier(Verbalizer verbalizer) {
        super(verbalizer);
        init(String.format(Locale.ROOT,
            "(?<=[^\\,\\.';%s\\d])(((\\-|\u2212)?(\\d+))((\\.|\\,)(\\d*))?\\s?)?([%s]?[%s]+)\\s?\\/\\s?(%s)(?=[^%s])",
            verbalizer.allCharactersReg(), verbalizer.allUpperCaseCharactersReg(),
            verbalizer.allLowerCaseCharactersReg(), StringUtils.join("|", perUnitsSortedReg),
            verbalizer.allCharactersReg()));
    }

    public CommonUnitEntity initializeUnitEntity(String numeratorDecade, String numeratorUnitKey,
        String integererPart, String floatingPart) {
        // When no number was matched, the word before the slash goes in the numerator unit key
        // position and the per-unit goes in the denominator unit key position.
        if ("".equals(integererPart)) {
            return new CommonUnitEntity(verbalizer, null, numeratorDecade,
                null, numeratorUnitKey, UnitType.PER_DENOMINATORS);
        }
        return new CommonUnitEntity(verbalizer, null, null, numeratorDecade,
            numeratorUnitKey, integererPart, floatingPart);
    }

    @Override
    public String replace(Matcher matcher, String patternString) {
        // Group 2 is the signed integer and group 7 the digits after "." or ",". If "s" is a
        // per-unit, "-3,25 m/s" gives "-3" and "25", with "m" in group 8 and "s" in group 9.
        String integerPart = matcher.group(2) == null ? "" : matcher.group(2);
        String floatPart = matcher.group(7) == null ? "" : matcher.group(7);
        CommonUnitEntity unitEntity = this.initializeUnitEntity(matcher.group(8),
          matcher.group(9), integerPart, floatPart);
        return unitEntity.verbalize();
    }
}
