/*
 * Verbalizes a number followed by a unit, or a unit alone, for simple units and for composed
 * numerator-per-denominator units. Constructors normalize the integer and fractional digit
 * strings, derive the numeric value, and ask the verbalizer for the number meta that matches the
 * unit's first dictionary form. verbalize then joins the number words with the singular or plural
 * numerator form and, if a denominator is present, the per word and the denominator form. Unit
 * forms and additive prefixes come from the context's units dictionary, keyed by unit type name,
 * and unknown unit keys are spoken as written. initIntegerPart is overridable and runs first, so a
 * subclass can flag integer parts written in words before the value is parsed.
 */
package com.huawei.texttospeech.frontend.services.verbalizers.unit;

import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.SelfVerbalizedEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class CommonUnitEntity implements SelfVerbalizedEntity {
    /**
     * Key of the units-dictionary section that holds additive prefixes; only the first form of an
     * entry is used.
     */
    public static final String ADDITIVE = "additives";
    public static final String COMPOSED = "COMPOSED";
    public static final String SIMPLE = "SIMPLE";
    public static final String PER_DENOMINATORS = "PER_DENOMINATORS";
    public static final int DIGITS_GROUP_LENGTH = 1;

    public final Verbalizer verbalizer;
    /**
     * Long.MAX_VALUE marks an integer part that could not be parsed, for example an empty,
     * overlong or word part. numberPart then reads it as a sequence.
     */
    public long integerPartNumber;
    public final String integerPart;
    public final String floatPart;
    /**
     * Set by initIntegerPart before parseIntegerPart reads it. The base version always sets false.
     * It has no field initializer, so a value set by a subclass override during super construction
     * is kept.
     */
    public boolean hasWordIntegerPart;
    /**
     * Integer part plus fraction: "12" and "5" give 12 + 5/10 = 12.5.
     */
    public double number;
    public UnitType type;
    public final int digitsAfterPoint;
    public final String additiveNumeratorPart;
    public final String additiveDenominatorPart;
    public final String numeratorKey;
    public final String denominatorKey;
    /**
     * Computed from numeratorKey and type; assigning type later does not refresh it unless
     * initializeNumberMeta is called again.
     */
    public TokenMetaNumber numberMeta;

    /**
     * Initialization of a simple unit entity that has no denominator and no additives.
     */
    public CommonUnitEntity(Verbalizer verbalizer, String unit, String integerPart, String floatPart) {
        this.verbalizer = Objects.requireNonNull(verbalizer);
        // initIntegerPart must run before initNumber, which parses the integer part and reads
        // hasWordIntegerPart.
        this.integerPart = initIntegerPart(integerPart);
        this.floatPart = initFloatPart(floatPart);
        this.number = initNumber();
        this.numeratorKey = unit;
        this.denominatorKey = null;
        this.type = UnitType.SIMPLE;
        // Counts the digits kept after cleaning; any non-zero count makes the unit plural and the
        // number a float, even for "1" and "0".
        this.digitsAfterPoint = this.floatPart.length();
        this.parseIntegerPart();
        this.additiveNumeratorPart = null;
        this.additiveDenominatorPart = null;
        // Computed last, once numeratorKey and type are set, since both select the dictionary form
        // it is based on.
        this.numberMeta = initializeNumberMeta();
    }

    /**
     * Initialization of a unit entity without denominator and additives, with the given unit type.
     */
    public CommonUnitEntity(Verbalizer verbalizer, String unit,
            String integerPart, String floatPart, UnitType type) {
        this(verbalizer, unit, integerPart, floatPart);
        this.type = type;
        // Recomputed because the delegated constructor derived it from the SIMPLE section of the
        // dictionary.
        this.numberMeta = initializeNumberMeta();
    }

    /**
     * Initialization of a unit entity without a number part.
     */
    public CommonUnitEntity(Verbalizer verbalizer, String additiveNumeratorPart, String numeratorKey,
            String additiveDenominatorPart, String denominatorKey, UnitType type) {
        this.verbalizer = Objects.requireNonNull(verbalizer);
        // A null integer part makes verbalize return only the unit words.
        this.integerPart = null;
        this.floatPart = null;
        this.number = 0.0;
        this.numeratorKey = numeratorKey;
        this.denominatorKey = denominatorKey;
        this.additiveNumeratorPart = additiveNumeratorPart;
        this.additiveDenominatorPart = additiveDenominatorPart;
        this.type = type;
        this.digitsAfterPoint = 0;
        this.integerPartNumber = 0;
        this.numberMeta = initializeNumberMeta();
    }

    /**
     * General construct for composed units.
     */
    public CommonUnitEntity(Verbalizer verbalizer, String additiveNumeratorPart, String additiveDenominatorPart,
            String numeratorKey, String denominatorKey, String integerPart, String floatPart) {
        this.verbalizer = Objects.requireNonNull(verbalizer);
        this.integerPart = initIntegerPart(integerPart);
        this.floatPart = initFloatPart(floatPart);
        this.number = initNumber();
        this.numeratorKey = numeratorKey;
        this.denominatorKey = denominatorKey;
        this.type = UnitType.COMPOSED;
        this.digitsAfterPoint = this.floatPart.length();
        this.parseIntegerPart();
        this.additiveNumeratorPart = additiveNumeratorPart;
        this.additiveDenominatorPart = additiveDenominatorPart;

        // Both keys null is rejected, but only after the fields are set.
        if (numeratorKey == null && denominatorKey == null) {
            throw new IllegalArgumentException("Unit should have numerator part or denominator part");
        }

        this.numberMeta = initializeNumberMeta();
    }

    /**
     * General construct for composed units with the given unit type.
     */
    public CommonUnitEntity(Verbalizer verbalizer, String additiveNumeratorPart, String additiveDenominatorPart,
            String numeratorKey, String denominatorKey, String integerPart, String floatPart, UnitType type) {
        this(verbalizer, additiveNumeratorPart, additiveDenominatorPart, numeratorKey, denominatorKey, integerPart,
                floatPart);
        this.type = type;
        // Recomputed because the delegated constructor used the COMPOSED section.
        this.numberMeta = initializeNumberMeta();
    }

    private void parseIntegerPart() {
        if (!hasWordIntegerPart) {
            try {
                integerPartNumber = Long.parseLong(integerPart);
            } catch (IllegalArgumentException ex) {
                // NumberFormatException is an IllegalArgumentException, so empty or out-of-range
                // digit strings end up here.
                integerPartNumber = Long.MAX_VALUE;
            }
        } else {
            integerPartNumber = Long.MAX_VALUE;
        }
    }

    public TokenMetaNumber initializeNumberMeta() {
        String wordForm = getWordFormFromDict(numeratorKey, type.name());
        return verbalizer.numberMetaOf(wordForm);
    }

    public String unitPart() {
        return numeratorPart() + denominatorPart();
    }

    public String numeratorPart() {
        if (numeratorKey == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        result.append(additiveNumeratorPart());
        Map<String, List<String>> dictByType = verbalizer.context().unitsDict().get(type.name());
        List<String> list = dictByType.get(numeratorKey);
        if (list == null) {
            result.append(numeratorKey);
        } else if (isNumeratorSingular()) {
            result.append(list.get(0));
        } else {
            result.append(list.get(1));
        }
        return result.toString();
    }

    public boolean isNumeratorSingular() {
        return (this.number == 1 || this.number == -1) && this.digitsAfterPoint == 0;
    }

    public String numberPart() {
        if (this.digitsAfterPoint == 0) {
            // An integer part equal to Long.MAX_VALUE itself also takes this sequence path.
            if (integerPartNumber == Long.MAX_VALUE) {
                return verbalizer.verbalizeIntegerAsSequence(integerPart, DIGITS_GROUP_LENGTH, numberMeta);
            }
            return verbalizer.numberToWords().convert(integerPartNumber, numberMeta);
        }
        // Passes the cleaned strings rather than the number, so digits like leading zeros in the
        // fraction reach the verbalizer as written.
        return verbalizer.verbalizeFloat(integerPart, floatPart, numberMeta);
    }

    public String additiveNumeratorPart() {
        if (this.additiveNumeratorPart == null || this.additiveNumeratorPart.isEmpty()) {
            return "";
        }
        Map<String, List<String>> dictByType = verbalizer.context().unitsDict().get(ADDITIVE);
        return dictByType.get(additiveNumeratorPart).get(0);
    }

    public String additiveDenominatorPart() {
        if (this.additiveDenominatorPart == null || this.additiveDenominatorPart.isEmpty()) {
            return "";
        }
        Map<String, List<String>> dictByType = verbalizer.context().unitsDict().get(ADDITIVE);
        return dictByType.get(additiveDenominatorPart).get(0);
    }

    /**
     * Returns the first form for the word in the given type's section, or the word itself when
     * there is no entry or the first form is null.
     */
    public String getWordFormFromDict(String word, String type) {
        Map<String, List<String>> dictByType = verbalizer.context().unitsDict().get(type);
        List<String> list = dictByType.get(word);
        if (list == null) {
            return word;
        }
        String wordForm = list.get(0);
        if (wordForm == null) {
            String.format(Locale.ENGLISH, "Forms for numerator key '%s' are the empty list in the unit dictionary.", word);
            return word;
        }
        return wordForm;
    }

    public String denominatorPart() {
        StringBuilder result = new StringBuilder();
        // The denominator always takes its first dictionary form, whatever the number.
        if (denominatorKey != null && !denominatorKey.isEmpty()) {
            result.append(" ");
            result.append(verbalizer.perWord());
            result.append(" ");
            result.append(additiveDenominatorPart());
            result.append(getWordFormFromDict(denominatorKey, type.name()));
        }
        return result.toString();
    }

    public String initIntegerPart(String integerPart) {
        hasWordIntegerPart = false;
        Objects.requireNonNull(integerPart);
        // Keeps an optional minus followed by digits. Otherwise every non-digit but a leading
        // minus is removed, so "1.234" becomes "1234" and "-1.234" becomes "-1234".
        return integerPart.matches("-?\\d*") ? integerPart
                : integerPart.replaceAll("(?!^-)\\D", "");
    }

    private String initFloatPart(String floatPart) {
        // A missing fractional part becomes empty, which gives digitsAfterPoint 0 and number equal
        // to the integer part.
        if (floatPart == null) {
            return "";
        }
        String result = floatPart;
        if (!floatPart.equals("") && !floatPart.matches("\\d*")) {
            result = floatPart.replaceAll("\\D", "");
        }
        return result;
    }

    private double initNumber() {
        double fractionalPart = 0;
        // The fraction is divided by 10 to the number of kept digits: "05" gives 5 / 100 = 0.05.
        double fractionalPartsPow = Math.pow(10.0, this.floatPart.length());
        if (!this.floatPart.equals("")) {
            fractionalPart = Long.parseLong(this.floatPart) / fractionalPartsPow;
        }

        try {
            this.parseIntegerPart();
            this.number = this.integerPartNumber + fractionalPart;
        } catch (IllegalArgumentException ex) {
            this.number = Long.MAX_VALUE;
        }

        return this.number;
    }

    public boolean hasWordIntegerPart() {
        return hasWordIntegerPart;
    }

    @Override
    public String verbalize() {
        // A number, when present, is joined to the unit words by one space.
        if (integerPart == null) {
            return unitPart();
        } else {
            return numberPart() + " " + unitPart();
        }
    }

    @Override
    public String verbalize(TokenMetaNumber param) {
        // The meta argument is ignored; the unit's own numberMeta is used.
        return verbalize();
    }
}
