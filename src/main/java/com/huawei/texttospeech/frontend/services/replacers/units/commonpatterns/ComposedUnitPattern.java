/*
 * Replaces a number written in digits and followed by a unit with the spoken text of a
 * CommonUnitEntity. The unit may have an additive before it and a "/" or "p" second unit after it.
 * The constructor formats the regex through the overridable setPatternString and compiles it with
 * init, and replace reads groups through overridable getters, so subclasses can swap pattern and
 * group numbers while keeping this flow. Before building the entity, initializeUnitEntity asks
 * findComposed whether additive plus unit form one dictionary key, and if so passes them as a
 * single unit.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import com.huawei.hms.mlkit.tts.synthesis.StringConcat;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.CommonUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A common architecture for units pattern that works with numbers written
 * in digits, for example: "3 km", "90 km/h".
 */
public class ComposedUnitPattern extends CommonUnitPattern {
    public static final String LOOKBEHIND_STRING = "(?<=[^\\,\\.';:%s\\d-–])";

    /**
     * The integer accepts dot thousands separators, as in "12.345.678". The decimal is either a
     * comma with any number of digits or a dot with one or two digits. A dot followed by three
     * digits is read as thousands, so "1.500" is 1500 while "1.5" is 1 with fraction 5.
     */
    public static final String MAIN_PATTERN_STRING_BEFORE_HYPHEN_SPACE = "([-−]\\s?)?"
            + "(\\d+((\\.\\d{3})+)?)((\\,\\d*)|(\\.\\d{1,2}))?";

    public static final String MAIN_PATTERN_STRING_AFTER_HYPHEN_SPACE = "(%s)?(%s)\\.?("
            + "(\\s?[/p]\\s?)(" + "%s)?(%s)" + ")?";

    /**
     * Groups: 1 minus sign, 2 integer, 5 decimal part, 8 additive numerator, 9 numerator unit, 12
     * additive denominator, 13 denominator unit. These numbers hold only while the inserted
     * alternatives add no capturing groups.
     */
    public static final String MAIN_PATTERN_STRING =
            MAIN_PATTERN_STRING_BEFORE_HYPHEN_SPACE + "\\s?"
                    + MAIN_PATTERN_STRING_AFTER_HYPHEN_SPACE;

    /**
     * The explicit "-" alternative admits a hyphen right after the unit, a case replace then
     * tests. Either alternative needs one following character, so with this pattern matcher.end()
     * in replace always points at a real character.
     */
    public static final String LOOKAHEAD_STRING = "(?=[^%s\\d_]|-)";

    public static final int MINUS_GROUP = 1;

    public static final int INTEGER_GROUP = 2;

    public static final int FLOAT_GROUP = 5;

    public static final int ADDITIVE_NUMERATOR_GROUP = 8;

    public static final int NUMERATOR_UNIT_KEY_GROUP = 9;

    public static final int ADDITIVE_DENOMINATOR_GROUP = 12;

    public static final int DENOMINATOR_UNIT_KEY_GROUP = 13;

    public String thisPatternString;

    /**
     * setPatternString is virtual, so a subclass's version runs here, before the subclass
     * constructor body. It relies on additivesSortedReg and universalUnitsSortedReg being ready
     * once super(verbalizer) returns.
     */
    public ComposedUnitPattern(Verbalizer verbalizer) {
        super(verbalizer);
        setPatternString();
        init(thisPatternString);
    }

    public int getMinusGroup() {
        return MINUS_GROUP;
    }

    public int getIntegerGroup() {
        return INTEGER_GROUP;
    }

    public int getFloatGroup() {
        return FLOAT_GROUP;
    }

    public int getAdditiveNumeratorGroup() {
        return ADDITIVE_NUMERATOR_GROUP;
    }

    public int getNumeratorUnitKeyGroup() {
        return NUMERATOR_UNIT_KEY_GROUP;
    }

    public int getAdditiveDenominatorGroup() {
        return ADDITIVE_DENOMINATOR_GROUP;
    }

    public int getDenominatorUnitKeyGroup() {
        return DENOMINATOR_UNIT_KEY_GROUP;
    }

    /**
     * Looks for first followed by second as a key in each inner map of the units dictionary, and
     * stops at the first map that contains it. Returns false when no map does, including when the
     * dictionary is empty.
     */
    public boolean findComposed(String first, String second) {
        String composite = StringConcat.concat(first, second);
        Map<String, Map<String, List<String>>> currentDict = verbalizer.context().unitsDict();
        for (String key : currentDict.keySet()) {
            Map<String, List<String>> cd = currentDict.get(key);
            if (cd.containsKey(composite)) {
                return true;
            }
        }
        return false;
    }

    public String getAdditiveDenominator(Matcher matcher) {
        return matcher.group(getAdditiveDenominatorGroup());
    }

    public String getAdditiveNumerator(Matcher matcher) {
        return matcher.group(getAdditiveNumeratorGroup());
    }

    public String getDenominatorUnitKey(Matcher matcher) {
        return matcher.group(getDenominatorUnitKeyGroup());
    }

    public String getFloatPart(Matcher matcher) {
        // The separator is stripped, so ",25" gives "25" and ".5" gives "5". A bare comma is not
        // empty before stripping and so yields "" rather than null.
        return (matcher.group(getFloatGroup()) == null || matcher.group(getFloatGroup()).isEmpty())
                ? null
                : matcher.group(getFloatGroup()).replaceAll("[,.]", "");
    }

    public String getIntegerPart(Matcher matcher) {
        // Either minus form, "-" or "−", becomes a leading ASCII hyphen, and thousands dots are
        // removed, so "−1.250" gives "-1250".
        return StringConcat.concat(new StringBuilder(),
                matcher.group(getMinusGroup()) == null ? "" : "-",
                matcher.group(getIntegerGroup()).replace(".", ""));
    }

    public String getNumeratorUnitKey(Matcher matcher) {
        return matcher.group(getNumeratorUnitKeyGroup());
    }

    @Override
    public String replace(Matcher matcher, String text) {
        // A one-character unit with no additive and no denominator, directly followed by a hyphen,
        // is left exactly as written. For example, with a unit "m", the match "5 m" before "-" is
        // returned unchanged.
        if (getNumeratorUnitKey(matcher).length() == 1 && getAdditiveNumerator(matcher) == null
                && getDenominatorUnitKey(matcher) == null && text.charAt(matcher.end()) == '-') {
            return matcher.group(0);
        } else {
            return initializeUnitEntity(getAdditiveNumerator(matcher), getAdditiveDenominator(matcher),
                    getNumeratorUnitKey(matcher), getDenominatorUnitKey(matcher), getIntegerPart(matcher),
                    getFloatPart(matcher)).verbalize();
        }
    }

    public void setPatternString() {
        thisPatternString = String.format(Locale.ROOT,
                LOOKBEHIND_STRING + MAIN_PATTERN_STRING + LOOKAHEAD_STRING, verbalizer.allCharactersReg(),
                StringUtils.join("|", additivesSortedReg), StringUtils.join("|", universalUnitsSortedReg),
                StringUtils.join("|", additivesSortedReg), StringUtils.join("|", universalUnitsSortedReg),
                verbalizer.allCharactersReg());
    }

    public CommonUnitEntity initializeUnitEntity(String additiveNumerator, String additiveDenominator,
                                                 String numerator, String denominator, String integer, String floatPart) {
        String verbalizedAdditiveNumerator = additiveNumerator;
        String verbalizedAdditiveDenominator = additiveDenominator;
        String verbalizedNumeratorUnitKey = numerator;
        String verbalizedDenominatorUnitKey = denominator;
        // Numerator and denominator are checked separately. When an additive and its unit join
        // into one dictionary key, the joined string becomes the unit and the additive is passed
        // as null; otherwise both are passed as matched.
        if (findComposed(additiveNumerator, numerator)) {
            verbalizedNumeratorUnitKey = StringConcat.concat(additiveNumerator, numerator);
            verbalizedAdditiveNumerator = null;
        }
        if (findComposed(additiveDenominator, denominator)) {
            verbalizedDenominatorUnitKey = StringConcat.concat(additiveDenominator, denominator);
            verbalizedAdditiveDenominator = null;
        }
        return new CommonUnitEntity(verbalizer, verbalizedAdditiveNumerator, verbalizedAdditiveDenominator,
                verbalizedNumeratorUnitKey, verbalizedDenominatorUnitKey, integer, floatPart);
    }
}
