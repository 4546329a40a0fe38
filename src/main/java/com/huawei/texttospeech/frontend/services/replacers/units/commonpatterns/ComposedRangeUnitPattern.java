/*
 * Replaces a numeric range such as "1,5-3 km" with spoken text. The range is two signed integers,
 * each with an optional comma or dot fraction, joined by a hyphen or en dash, then one shared
 * optional additive and unit and an optional "/" or "p" second unit. replace builds one
 * CommonUnitEntity per endpoint from the same unit groups, and RangeEntity verbalizes the pair.
 * Unlike ComposedUnitPattern, there is no findComposed merge of additive and unit.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import com.huawei.texttospeech.frontend.services.entities.range.RangeEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.CommonUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * A common architecture for units pattern that works with numeric ranges,
 * for example: "1-3 km"
 */
public class ComposedRangeUnitPattern extends CommonUnitPattern {
    /**
     * Groups: 1 and 4 are the endpoint integers with their sign, 3 and 6 their fraction digits, 7
     * and 8 the additive and unit, 11 and 12 the denominator additive and unit. These numbers hold
     * only while standardPatternStart and the inserted alternatives add no capturing groups. For
     * "1,5-3 km", group 1 is "1", 3 is "5", 4 is "3" and 8 is "km".
     */
    public static final String MAIN_PATTERN_STRING =
            "%s([–\\-+]?\\d+)([,.](\\d+))?\\s?[–-]\\s?([–\\-+]?\\d+)([,.](\\d+))?"
                    + "\\s*(%s)?(%s)\\.?((\\s?[/p]\\s?)(" + "%s)?(%s)" + ")?%s";

    public static final int ADDITIVE_NUMERATOR_GROUP = 7;

    public static final int ADDITIVE_DENOMINATOR_GROUP = 11;

    public static final int NUMERATOR_GROUP = 8;

    public static final int DENOMINATOR_GROUP = 12;

    public static final int FIRST_INTEGER_GROUP = 1;

    public static final int FIRST_FLOAT_GROUP = 3;

    public static final int SECOND_INTEGER_GROUP = 4;

    public static final int SECOND_FLOAT_GROUP = 6;

    /**
     * Filled by setPatternString and read by the constructor for init, so it must be set before
     * init runs.
     */
    public String thisPatternString;

    public ComposedRangeUnitPattern(Verbalizer verbalizer) {
        super(verbalizer);
        setPatternString();
        init(thisPatternString);
    }

    public int getAdditiveNumeratorGroup() {
        return ADDITIVE_NUMERATOR_GROUP;
    }

    public int getNumeratorGroup() {
        return NUMERATOR_GROUP;
    }

    public int getAdditiveDenominatorGroup() {
        return ADDITIVE_DENOMINATOR_GROUP;
    }

    public int getDenominatorGroup() {
        return DENOMINATOR_GROUP;
    }

    public int getFirstIntegerGroup() {
        return FIRST_INTEGER_GROUP;
    }

    public int getFirstFloatGroup() {
        return FIRST_FLOAT_GROUP;
    }

    public int getSecondIntegerGroup() {
        return SECOND_INTEGER_GROUP;
    }

    public int getSecondFloatGroup() {
        return SECOND_FLOAT_GROUP;
    }

    public CommonUnitEntity initializeUnitEntity(String additiveNumerator, String additiveDenominator, String numerator,
                                                 String denominator, String integer, String floatPart) {
        return new CommonUnitEntity(verbalizer, additiveNumerator, additiveDenominator, numerator, denominator, integer,
                floatPart);
    }

    @Override
    public String replace(Matcher matcher, String text) {
        // An en dash used as a sign is turned into a hyphen, so "–2" reaches the entity as "-2". A
        // missing fraction is passed as null.
        CommonUnitEntity firstVerbalizerEntity = initializeUnitEntity(matcher.group(getAdditiveNumeratorGroup()),
                matcher.group(getAdditiveDenominatorGroup()), matcher.group(getNumeratorGroup()),
                matcher.group(getDenominatorGroup()), matcher.group(getFirstIntegerGroup()).replace("–", "-"),
                matcher.group(getFirstFloatGroup()) == null || matcher.group(getFirstFloatGroup()).equals("")
                        ? null : matcher.group(getFirstFloatGroup()));
        // The second endpoint uses the same unit groups as the first, so both ends share one unit.
        // For example, "1,5-3 km" yields the entities (1, 5, km) and (3, null, km).
        CommonUnitEntity secondVerbalizerEntity = initializeUnitEntity(matcher.group(getAdditiveNumeratorGroup()),
                matcher.group(getAdditiveDenominatorGroup()), matcher.group(getNumeratorGroup()),
                matcher.group(getDenominatorGroup()), matcher.group(getSecondIntegerGroup()).replace("–", "-"),
                matcher.group(getSecondFloatGroup()) != null && !matcher.group(getSecondFloatGroup()).equals("")
                        ? matcher.group(getSecondFloatGroup()) : null);
        return new RangeEntity<>(firstVerbalizerEntity, secondVerbalizerEntity).verbalize();
    }

    public void setPatternString() {
        // The six arguments fill the six %s in order: pattern start, additive and unit for the
        // numerator, additive and unit for the denominator, then pattern end.
        thisPatternString = String.format(Locale.ROOT, MAIN_PATTERN_STRING, verbalizer.standardPatternStart(),
                StringUtils.join("|", additivesSortedReg), StringUtils.join("|", universalUnitsSortedReg),
                StringUtils.join("|", additivesSortedReg), StringUtils.join("|", universalUnitsSortedReg),
                verbalizer.standardPatternEnd());
    }
}
