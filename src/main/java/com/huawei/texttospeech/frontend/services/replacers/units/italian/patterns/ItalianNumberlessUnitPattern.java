/*
 * Verbalizes unit symbols that stand without a number before them: either a simple unit, or a
 * composite one with optional prefixes, powers and a denominator, such as m/s². The constructor
 * builds one pattern from the inherited sorted unit lists and an exception lookbehind. replace
 * leaves the match as written unless the word before it ends in a letter or digit. Otherwise it
 * builds an ItalianUnitEntity from the captured parts.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.italian.patterns;

import android.text.TextUtils;

import com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns.NumberlessUnitPattern;
import com.huawei.texttospeech.frontend.services.utils.StringFunction;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.UnitType;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.italian.ItalianUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class ItalianNumberlessUnitPattern extends NumberlessUnitPattern implements ItalianUnitExceptions {
    public static final String EXCEPTION_PATTERN = "(?<!%s)";

    /**
     * Group 1 wraps the whole unit, group 3 the composite form and group 7 the denominator with
     * its divider, so those numbers are not listed here.
     */
    public static final int SIMPLE_UNIT_GROUP = 2;

    public static final int NUMERATOR_ADDITIVE_GROUP = 4;

    public static final int NUMERATOR_UNIT_GROUP = 5;

    public static final int NUMERATOR_POWER_GROUP = 6;

    public static final int DENOMINATOR_ADDITIVE_GROUP = 8;

    public static final int DENOMINATOR_UNIT_GROUP = 9;

    /**
     * This is the power written after the whole unit, so in m/s² it belongs to the denominator.
     */
    public static final int DENOMINATOR_POWER_GROUP = 10;

    /**
     * Each entry becomes one negative lookbehind alternative. replace also returns a match equal
     * to an entry, or to two entries joined by a slash, unchanged.
     */
    public List<String> EXCEPTIONS = Arrays.asList("TT", "al", "ha", "mi", "ab", "PC", "usa", "alt", "[Mm]ica", "ch",
        "al\\s", "per\\s", "[Ii]l\\s", "[Uu]n\\s", "[\u0110\u0111]\u1ED3");

    public final ItalianVerbalizer italianVerbalizer;

    /**
     * This constructor is used for initializing ItalianNumberlessUnitPattern object
     *
     * @param italianVerbalizer Verbalizer object
     */
    public ItalianNumberlessUnitPattern(ItalianVerbalizer italianVerbalizer) {
        super(italianVerbalizer);
        this.italianVerbalizer = italianVerbalizer;

        // The unit must follow a character that is outside allCharactersReg and is not an
        // apostrophe, and it must not follow any exception. It must also be followed by a
        // character outside allCharactersReg that is not a digit, hyphen or slash, so symbols
        // glued to words or numbers are not taken. Field initializers run before this constructor
        // body, so EXCEPTIONS is already set when initializeExceptionGroup is called here.
        init(String.format(Locale.ROOT, "(?<=[^%s'])%s((%s)|((%s)?(%s)(\\^\\d|\u00B2|\u00B3)?([/p](%s)?(%s))?)(\\^\\d|\u00B2|\u00B3)?)(?=[^%s0-9-/])",
            italianVerbalizer.allCharactersReg(),
            initializeExceptionGroup(),
            StringUtils.join("|", simpleUnitsSortedReg),
            StringUtils.join("|", additivesSortedReg),
            StringUtils.join("|", universalUnitsSortedReg),
            StringUtils.join("|", additivesSortedReg),
            StringUtils.join("|", universalUnitsSortedReg),
            italianVerbalizer.allCharactersReg()));
    }

    @Override
    public List<String> getExceptionList() {
        return EXCEPTIONS;
    }

    @Override
    public String initializeExceptionGroup() {
        return String.format(Locale.ITALIAN, EXCEPTION_PATTERN, StringUtils.join("|", EXCEPTIONS));
    }

    @Override
    public String replace(Matcher matcher, String originalText) {
        Objects.requireNonNull(matcher);

        String joinedExceptions = "(" + StringUtils.join("|", this.getExceptionList()) + ")";
        // Single ASCII letters and exception words, alone or joined by a slash, are returned as
        // written.
        if (matcher.group().matches("[A-Za-z]") || matcher.group().matches(
            String.format(Locale.ENGLISH, "(%s(\\/%s)?)", joinedExceptions, joinedExceptions))) {
            return matcher.group();
        }
        String previousWord = this.italianVerbalizer.getPreviousWord(matcher, originalText);
        if (TextUtils.isEmpty(previousWord)) {
            return matcher.group();
        } else {
            char lastChar = previousWord.charAt(previousWord.length() - 1);
            // A unit is only spoken when the previous word ends in a letter or digit; after
            // punctuation, or with no previous word, the symbol stays as written.
            if (!Character.isLetter(lastChar) && !Character.isDigit(lastChar)) {
                return matcher.group();
            } else if (matcher.group(SIMPLE_UNIT_GROUP) != null && !matcher.group(SIMPLE_UNIT_GROUP).isEmpty()) {
                String simpleUnit = matcher.group(SIMPLE_UNIT_GROUP);
                return new ItalianUnitEntity(italianVerbalizer, simpleUnit).verbalize();
            } else {
                String numeratorUnit = Utils.matcherGetOrDefault(matcher, NUMERATOR_UNIT_GROUP, Utils.ORIGIN_STR, "");
                String numeratorAdditive = Utils.matcherGetOrDefault(matcher, NUMERATOR_ADDITIVE_GROUP,
                    new StringFunction<String>() {
                        @Override
                        public String exec(String srt) {
                            // Prefixes and powers are kept only when their unit was captured, so a
                            // prefix without its unit is dropped to an empty string.
                            return numeratorUnit.isEmpty() ? "" : srt;
                        }
                    }, "");
                String numeratorPower = Utils.matcherGetOrDefault(matcher, NUMERATOR_POWER_GROUP,
                    new StringFunction<String>() {
                        @Override
                        public String exec(String srt) {
                            // NFKD turns a superscript ² or ³ into a plain digit, while a caret
                            // form such as ^2 passes through unchanged.
                            return numeratorUnit.isEmpty() ? ""
                                : Normalizer.normalize(srt, Normalizer.Form.NFKD);
                        }
                    }, "");

                String denominatorUnit = Utils.matcherGetOrDefault(matcher, DENOMINATOR_UNIT_GROUP, Utils.ORIGIN_STR,
                    "");
                String denominatorAdditive = Utils.matcherGetOrDefault(matcher, DENOMINATOR_ADDITIVE_GROUP,
                    new StringFunction<String>() {
                        @Override
                        public String exec(String srt) {
                            return denominatorUnit.isEmpty() ? "" : srt;
                        }
                    }, "");

                String denominatorPower = Utils.matcherGetOrDefault(matcher, DENOMINATOR_POWER_GROUP,
                    new StringFunction<String>() {
                        @Override
                        public String exec(String srt) {
                            return denominatorUnit.isEmpty() ? ""
                                : Normalizer.normalize(srt, Normalizer.Form.NFKD);
                        }
                    }, "");

                return new ItalianUnitEntity(this.italianVerbalizer, numeratorAdditive, numeratorUnit, numeratorPower,
                    denominatorAdditive, denominatorUnit, denominatorPower).verbalize();
            }
        }
    }

    @Override
    public ItalianUnitEntity initializeUnitEntity(String isNegative, String source, String value, String floatingPoint,
        UnitType type) {
        // Builds an Italian unit entity that carries this pattern's verbalizer, from the sign,
        // source text, integer part, fraction part and unit type.
        return new ItalianUnitEntity(italianVerbalizer, isNegative, source, value, floatingPoint, type);
    }
}
