/*
 * Verbalizes Italian ranges that end in a unit, such as "5-10 km" or "dal 10-20 km", using the
 * project's regex Matcher. replace speaks the start number bare and wraps the end number and its
 * unit in an ItalianUnitEntity. It joins them with a verbalizer range method chosen by whether a
 * preposition matched and whether the unit is the percent sign.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.italian.patterns;

import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.StringFunction;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.italian.ItalianUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Italian simple and composed unit range pattern.
 * The pattern is activated for both simple units and compound units.
 */
public class ItalianComposedUnitRangePattern extends AbstractItalianUnitPattern {
    public static final String PREPOSITION = "preposition";
    public static final int START_INTEGER_PART_GROUP = 2;
    /**
     * Group 4 spans the separator plus the decimal digits, e.g. ",5", while group 6 holds the
     * digits alone; the end number mirrors this with groups 9 and 11.
     */
    public static final int START_FLOAT_PART_GROUP = 4;
    public static final int END_INTEGER_PART_GROUP = 7;
    public static final int END_FLOAT_PART_GROUP = 9;
    /**
     * Groups 3 and 8 are the repeated digit chunks inside each integer part, which pushes the unit
     * groups to 12 through 19; group 15 wraps the denominator and group 16 holds its separator.
     */
    public static final int NUMERATOR_ADDITIVE_GROUP = 12;
    public static final int NUMERATOR_UNIT_GROUP = 13;
    public static final int NUMERATOR_POWER_GROUP = 14;
    public static final int DENOMINATOR_ADDITIVE_GROUP = 17;
    public static final int DENOMINATOR_UNIT_GROUP = 18;
    public static final int DENOMINATOR_POWER_GROUP = 19;
    /**
     * Matches only "dal" or "del", lower-case or capitalized, and needs whitespace after it.
     */
    public static final int PREPOSITION_GROUP = 1;
    /**
     * List of words forming potential exceptions
     */
    public final List<String> exceptionList = EXCEPTIONS;

    public Pattern exceptionsPattern;

    /**
     * ItalianComposedUnitRangePattern constructor
     *
     * @param verbalizer text verbalizer
     */
    public ItalianComposedUnitRangePattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        // EXCEPTIONS is a superclass field, already set when this class's field initializer copies
        // it, so exceptionList is ready here.
        String exceptionsStr = StringUtils.join("", "\\b(", StringUtils.join("|", exceptionList), ")\\b");
        exceptionsPattern = Pattern.compile(String.format(Locale.ENGLISH, "(%s(\\/%s)?)", exceptionsStr, exceptionsStr));
        // Unlike the single-value composed pattern, whitespace before the unit is optional, and
        // the dash may be one or two hyphens or an en dash.
        String pattern = verbalizer.standardPatternStart()
                + "(?:([Dd]al|[Dd]el)(?:\\s)+)?(\\d{1,3}(\\s?\\d{0,3})+)((\\.|\\,)(\\d+))?"
                + "\\s?(?:-{1,2}|\u2013)\\s?(\\d{1,3}(\\s?\\d{0,3})+)((\\.|\\,)(\\d+))?\\s?("
                + StringUtils.join("|", additivesSortedReg) + ")?("
                + StringUtils.join("|", universalUnitsSortedReg) + ")\\^?(\\d|\u00b2|\u00b3)?(\\s?(\\/|p)\\s?("
                + StringUtils.join("|", additivesSortedReg) + ")?("
                + StringUtils.join("|", universalUnitsSortedReg) + "))?\\^?(\\d|\u00b2|\u00b3)?"
                + verbalizer.standardPatternEnd();
        init(pattern);
    }

    @Override
    public String replace(Matcher matcher, String textBlock) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(textBlock);

        // Check for potential exceptions
        if (exceptionsPattern.matcher(matcher.group()).find()) {
            return matcher.group();
        }

        // Leading digits shouldn't include separators, so remove all possible separators
        String startIntegerPart = Utils.matcherGetOrDefault(matcher, START_INTEGER_PART_GROUP,
                new StringFunction<String>() {
            @Override
            public String exec(String s) {
                // The integer group can end with a space taken by its optional-space chunk, so "10
                // " becomes "10" and "1 500" becomes "1500".
                return s.replaceAll(StringUtils.join("|", verbalizer.digitSeparatorReg(),
                        verbalizer.floatingPointSymbolReg(), " "), "");
            }}, "0");

        // Group 4 still carries the leading '.' or ',' when it is passed to Utils.FIRST_STR.
        String startFloatingPart = Utils.matcherGetOrDefault(matcher, START_FLOAT_PART_GROUP, Utils.FIRST_STR, "");

        String endIntegerPart = Utils.matcherGetOrDefault(matcher, END_INTEGER_PART_GROUP,
                new StringFunction<String>() {
            @Override
            public String exec(String s) {
                return s.replaceAll(StringUtils.join("|", verbalizer.digitSeparatorReg(),
                        verbalizer.floatingPointSymbolReg(), " "), "");
            }}, "0");

        String endFloatingPart = Utils.matcherGetOrDefault(matcher, END_FLOAT_PART_GROUP, Utils.FIRST_STR, "");

        String numeratorAdditive = Utils.matcherGetOrDefault(matcher, NUMERATOR_ADDITIVE_GROUP, Utils.ORIGIN_STR, "");
        String numeratorUnit = Utils.matcherGetOrDefault(matcher, NUMERATOR_UNIT_GROUP, Utils.ORIGIN_STR, "");
        String numeratorPower = Utils.matcherGetOrDefault(matcher, NUMERATOR_POWER_GROUP,
                new StringFunction<String>() {
            @Override
            public String exec(String s) {
                return Normalizer.normalize(s, Normalizer.Form.NFKD);
            }
        }, "");

        String denominatorAdditive = Utils.matcherGetOrDefault(matcher, DENOMINATOR_ADDITIVE_GROUP, Utils.ORIGIN_STR, "");
        String denominatorUnit = Utils.matcherGetOrDefault(matcher, DENOMINATOR_UNIT_GROUP, Utils.ORIGIN_STR, "");
        String denominatorPower = Utils.matcherGetOrDefault(matcher, DENOMINATOR_POWER_GROUP,
                new StringFunction<String>() {
                    @Override
                    public String exec(String s) {
                        return Normalizer.normalize(s, Normalizer.Form.NFKD);
                    }
        }, "");

        // The meta comes from the start number's group and the whole text, yet it is applied to
        // the end number's entity; the start number gets a fresh default meta.
        ItalianMetaNumber numberMeta = verbalizer.getNumberMeta(matcher, START_INTEGER_PART_GROUP, textBlock);

        // The entity carries only the end number, because the start number is verbalized
        // separately without units.
        ItalianUnitEntity entity = initializeUnitEntity(verbalizer, numeratorAdditive, numeratorUnit, numeratorPower,
                denominatorAdditive, denominatorUnit, denominatorPower, endIntegerPart, endFloatingPart, numberMeta);

        String preposition = Utils.matcherGetOrDefault(matcher, PREPOSITION_GROUP, Utils.ORIGIN_STR, "");
        String startIntegerPartVerbalized = verbalizer.verbalizeFloat(startIntegerPart, startFloatingPart,
                new ItalianMetaNumber());

        // Without a preposition, percent goes to verbalizeRange and every other unit to
        // verbalizeSimpleRange, e.g. "5-10 km" gives verbalizeSimpleRange(spoken 5, spoken "10
        // km").
        if (preposition.isEmpty()) {
            if (numeratorUnit.equals(PERCENT)) {
                return verbalizer.verbalizeRange(startIntegerPartVerbalized, entity.verbalize());
            }
            return verbalizer.verbalizeSimpleRange(startIntegerPartVerbalized, entity.verbalize());
        }

        // With a preposition, the word is passed on as matched, capitalized or not; the percent
        // call fills its two extra slots with empty strings.
        if (numeratorUnit.equals(PERCENT)) {
            return verbalizer.verbalizeRange(preposition, startIntegerPartVerbalized, "", entity.verbalize(), "");
        }

        return verbalizer.verbalizeSimpleRange(preposition, startIntegerPartVerbalized, entity.verbalize());
    }

    // Not used: this pattern works with the utils regex matcher
    @Override
    public String replace(java.util.regex.Matcher matcher, String textBlock) {
        return null;
    }
}
