/*
 * Builds the English spoken form of a composed unit, a numerator unit "per" a denominator unit,
 * from word lists in the "COMPOSED" and "additives" resources returned by
 * LogMessageBuilder.getResource. In each list, index 0 is the singular form, 1 is the plural and 2
 * is an optional extension word. initializeNumberMeta looks up the numerator key, stores the
 * result in the static numeratorUnitInMapFlag and takes number metadata from whichever key is
 * usable. unitPart then assembles the words, and every instance shares the flag.
 */
package com.huawei.hms.texttospeech.frontend.services.verbalizers.unit.english;

import com.huawei.hms.mlkit.tts.e.LogMessageBuilder;
import com.huawei.hms.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.unit.CommonUnitEntity;

import java.util.List;
import java.util.Map;

public class EnglishComposedUnitEntity extends CommonUnitEntity {
    public static final String ADDITIIVE_NUMERATOR_UNIT = "additiveNumeratorUnit";
    public static final String ADDITIIVE_DENOMINATOR_UNIT = "additiveDenominatorUnit";
    public static final String NUMERATOR_UNIT_KEY = "numeratorUnitKey";
    public static final String DENOMINATOR_UNIT_KEY = "denominatorUnitKey";
    public static final String ADDITIVES = "additives";
    /**
     * A count of 1 or -1 takes the singular form; any other count takes the plural.
     */
    public static final int NON_PLURAL_UNIT_NUM_MINUS = -1;
    public static final int NON_PLURAL_UNIT_NUM = 1;
    /**
     * Indexes into a unit's word list: 0 singular, 1 plural, 2 an optional extension word spoken
     * before the unit.
     */
    public static final int NON_PLURAL_UNIT = 0;
    public static final int PLURAL_UNIT = 1;
    public static final int EXTEND_UNIT = 2;
    public static final int UNIVERSAL_NORMAL_NUM = 2;
    /**
     * determine whether the numerator is found in the unit map
     */
    public static boolean numeratorUnitInMapFlag = false;

    public EnglishComposedUnitEntity(Verbalizer verbalizer, Map<String, String> unitEntityMap,
            String number, String numeratorUnitString) {
        super(verbalizer, unitEntityMap.get(ADDITIIVE_NUMERATOR_UNIT),
                unitEntityMap.get(ADDITIIVE_DENOMINATOR_UNIT),
                unitEntityMap.get(NUMERATOR_UNIT_KEY),
                unitEntityMap.get(DENOMINATOR_UNIT_KEY), number, numeratorUnitString);
        // A unit is rejected only when it has no denominator key and its numerator is either
        // absent or, per the shared static flag, not found in the "COMPOSED" map.
        if (!(numeratorKey != null && numeratorUnitInMapFlag) && denominatorKey == null) {
            throw new IllegalArgumentException("Unit should have numerator part or denominator part");
        }
    }

    /**
     * set whether the numerator is found in the unit map
     *
     * @param flag whether the numerator is in the unit map
     */
    public static void setNumeratorUnitInMapFlag(boolean flag) {
        EnglishComposedUnitEntity.numeratorUnitInMapFlag = flag;
    }

    /**
     * Passes the numerator's singular word to numberMetaOf when the numerator is in the map,
     * otherwise the denominator's singular word, so a denominator-only unit still gets metadata.
     */
    @Override
    public TokenMetaNumber initializeNumberMeta() {
        // The flag is rewritten on every call, so it reflects the most recent lookup by any
        // instance.
        if (((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, "COMPOSED"))
                .containsKey(numeratorKey)) {
            setNumeratorUnitInMapFlag(true);
        } else {
            setNumeratorUnitInMapFlag(false);
        }
        if (numeratorKey != null && numeratorUnitInMapFlag) {
            return verbalizer.numberMetaOf(((Map<String, List<String>>) LogMessageBuilder
                    .getResource(verbalizer, "COMPOSED")).get(numeratorKey).get(0));
        } else {
            return verbalizer.numberMetaOf(((Map<String, List<String>>) LogMessageBuilder
                    .getResource(verbalizer, "COMPOSED")).get(denominatorKey).get(0));
        }
    }

    /**
     * Example: numerator "km" mapped to ["kilometer","kilometers"], count 5, denominator "h"
     * mapped to ["hour","hours"], and perWord "per" give "kilometers per hour"; the denominator
     * always uses its singular form.
     */
    @Override
    public String unitPart() {
        StringBuilder unitBuilder = new StringBuilder();
        // Recomputed here from the map rather than read from the static flag.
        boolean numeratorInMap = numeratorKey != null
                && ((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, "COMPOSED"))
                        .containsKey(numeratorKey);

        if (numeratorInMap) {
            // Only lists with more than two entries carry the extension word, which precedes the
            // unit with a space.
            if (((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, "COMPOSED"))
                    .get(numeratorKey).size() > EXTEND_UNIT) {
                unitBuilder.append(
                        ((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, "COMPOSED"))
                                .get(numeratorKey).get(EXTEND_UNIT));
                unitBuilder.append(" ");
            }

            // The additive's first word goes directly before the unit word, with no space between
            // them.
            if (additiveNumeratorPart != null) {
                unitBuilder.append(((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, ADDITIVES))
                        .get(additiveNumeratorPart).get(0));
            }

            if (number != NON_PLURAL_UNIT_NUM && number != NON_PLURAL_UNIT_NUM_MINUS) {
                unitBuilder.append(((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, "COMPOSED"))
                        .get(numeratorKey).get(PLURAL_UNIT));
            } else {
                unitBuilder.append(((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, "COMPOSED"))
                        .get(numeratorKey).get(NON_PLURAL_UNIT));
            }
        } else if (numeratorKey != null && numeratorInMap == false) {
            unitBuilder.append(numeratorKey);
            unitBuilder.append(" ");
        }
        // The denominator part is the per-word between spaces, then the optional extension, the
        // additive and the singular unit word.
        if (denominatorKey != null) {
            unitBuilder.append(" ");
            unitBuilder.append(verbalizer.perWord());
            unitBuilder.append(" ");
            if (((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, "COMPOSED"))
                    .get(denominatorKey).size() > EXTEND_UNIT) {
                unitBuilder.append(
                        ((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, "COMPOSED"))
                                .get(denominatorKey).get(EXTEND_UNIT));
                unitBuilder.append(" ");
            }

            if (additiveDenominatorPart != null) {
                unitBuilder.append(((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, ADDITIVES))
                        .get(additiveDenominatorPart).get(0));
            }
            unitBuilder.append(((Map<String, List<String>>) LogMessageBuilder.getResource(verbalizer, "COMPOSED"))
                    .get(denominatorKey).get(NON_PLURAL_UNIT));
        }
        return unitBuilder.toString();
    }

}
