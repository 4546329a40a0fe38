package com.huawei.texttospeech.frontend.services.verbalizers.unit;

import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.Objects;

/**
 * A unit entity whose integer part may be written in words, such as "drei". A word part is kept
 * verbatim and spoken as it stands.
 */
public class CommonWordUnitEntity extends CommonUnitEntity {

    /**
     * Initialization of a simple unit entity that has no denominator and no additives.
     * The integer part may be written in words.
     */
    public CommonWordUnitEntity(Verbalizer verbalizer, String unit, String integerPart, String floatPart) {
        super(verbalizer, unit, integerPart, floatPart);
    }

    /**
     * Initialization of a unit entity without denominator and additives, with the given unit type.
     * The integer part may be written in words.
     */
    public CommonWordUnitEntity(Verbalizer verbalizer, String unit, String integerPart, String floatPart, UnitType type) {
        super(verbalizer, unit, integerPart, floatPart, type);
    }

    /**
     * Initialization of a unit entity without a number part.
     */
    public CommonWordUnitEntity(Verbalizer verbalizer, String additiveNumeratorPart, String numeratorKey,
            String additiveDenominatorPart, String denominatorKey, UnitType type) {
        super(verbalizer, additiveNumeratorPart, numeratorKey, additiveDenominatorPart, denominatorKey, type);
    }

    /**
     * General construct for composed units.
     * The integer part may be written in words.
     */
    public CommonWordUnitEntity(Verbalizer verbalizer, String additiveNumeratorPart, String additiveDenominatorPart,
            String numeratorKey, String denominatorKey, String integerPart, String floatPart) {
        super(verbalizer, additiveNumeratorPart, additiveDenominatorPart, numeratorKey, denominatorKey,
                integerPart, floatPart);
    }

    /**
     * General construct for composed units with the given unit type.
     * The integer part may be written in words.
     */
    public CommonWordUnitEntity(Verbalizer verbalizer, String additiveNumeratorPart, String additiveDenominatorPart,
            String numeratorKey, String denominatorKey, String integerPart, String floatPart, UnitType type) {
        super(verbalizer, additiveNumeratorPart, additiveDenominatorPart, numeratorKey, denominatorKey,
                integerPart, floatPart, type);
    }

    @Override
    public String initIntegerPart(String integerPart) {
        Objects.requireNonNull(integerPart);
        if (!integerPart.matches("-?\\d*")) {
            hasWordIntegerPart = true;
        } else {
            hasWordIntegerPart = false;
        }
        return integerPart;
    }

    @Override
    public String verbalize() {
        if (integerPart == null) {
            return unitPart();
        } else {
            String integerPartSpelling = integerPart;
            if (!hasWordIntegerPart) {
                integerPartSpelling = numberPart();
            }
            return integerPartSpelling + " " + unitPart();
        }
    }
}
