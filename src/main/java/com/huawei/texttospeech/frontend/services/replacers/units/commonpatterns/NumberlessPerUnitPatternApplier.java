/*
 * Verbalizes a slash followed by a per-unit when no number stands before it. The constructor
 * builds the pattern from the inherited perUnitsSortedReg alternatives and the verbalizer's
 * standard pattern end, and replace passes the captured unit to a CommonUnitEntity of type
 * PER_DENOMINATORS.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.CommonUnitEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.UnitType;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Matcher;

public class NumberlessPerUnitPatternApplier extends CommonUnitPattern {

    public static final int UNIT_NAME_GROUP = 1;

    /**
     * Constructor NumberlessPerUnitPatternApplier.
     *
     * @param verbalizer verbalizer
     */
    public NumberlessPerUnitPatternApplier(Verbalizer verbalizer) {
        super(verbalizer);
        init(String.format(Locale.ROOT, "\\/\\s?(%s)%s",
            StringUtils.join("|", perUnitsSortedReg), verbalizer.standardPatternEnd()));
    }

    public CommonUnitEntity initializeUnitEntity(String unitName) {
        // The unit name goes in the denominator unit key position, the fifth argument; the
        // additives and the numerator key are null because nothing is matched before the slash.
        return new CommonUnitEntity(verbalizer, null, null, null, unitName, UnitType.PER_DENOMINATORS);
    }

    @Override
    public String replace(Matcher matcher, String patternString) {
        CommonUnitEntity unitEntity = this.initializeUnitEntity(matcher.group(UNIT_NAME_GROUP));
        return unitEntity.verbalize();
    }
}
