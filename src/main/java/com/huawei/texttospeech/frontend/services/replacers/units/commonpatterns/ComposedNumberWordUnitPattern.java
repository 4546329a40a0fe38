/*
 * Replaces a phrase of one or two number words from NUMBER_WORDS, such as "trois" or
 * "vingt-trois", followed by a space, an optional additive, a unit and an optional "/" or "p"
 * second additive and unit, with the text of a CommonWordUnitEntity. It keeps
 * ComposedUnitPattern's flow but overrides the regex, the group numbers and the entity factory. As
 * a result, additive and unit reach the entity as matched, without the parent's findComposed
 * merge.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.CommonWordUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * A common architecture for units pattern that only works with numbers are
 * mapped to words, for example: "trois kilometres"
 */
public class ComposedNumberWordUnitPattern extends ComposedUnitPattern {
    public static final String DASH = "−";

    public static final String HYPHEN = "-";

    public static final String NUMBER_WORDS = "(vingt-et un|et un|deux|trois|quatre|"
            + "cinq|cinque|six|sisse|sept|sette|huit|huitte|neuf|dix|disse|"
            + "cents?|mille|mile|millions?|milliards?|miliards?|"
            + "onze|honze|douze|treize|quatorze|quinze|seize|vingt|un)";

    /**
     * Groups after formatting: 1 the whole number phrase, 3 and 6 the single number words, 7
     * additive numerator, 8 numerator unit, 11 additive denominator, 12 denominator unit. These
     * numbers hold only while the inserted alternatives add no capturing groups of their own. If
     * "km" is a listed unit, "trois km" gives group 1 "trois" and group 8 "km".
     */
    public static final String MAIN_PATTERN_STRING = "((" + NUMBER_WORDS + "(\\s*-\\s*))?"
            + "([" + DASH + HYPHEN + "]\\s?)?" + NUMBER_WORDS + ")\\s(%s)?(%s)\\.?(" + "(\\s?[/p]\\s?)(" + "%s)?(%s)" + ")?";

    /**
     * The lookahead needs one following character that is not a digit, an underscore or an
     * allCharactersReg character, so a match can never end at the very end of the text.
     */
    public static final String LOOKAHEAD_STRING = "(?=[^%s\\d_])";

    /**
     * The lookbehind needs one preceding character, so a match can never start at index 0 of the
     * text. It also cannot start right after a digit, comma, period, apostrophe, semicolon, colon
     * or allCharactersReg character.
     */
    public static final String LOOKBEHIND_STRING = "(?<=[^\\,\\.';:%s\\d])";

    public static final int INTEGER_GROUP = 1;

    public static final int ADDITIVE_NUMERATOR_GROUP = 7;

    public static final int NUMERATOR_GROUP = 8;

    public static final int ADDITIVE_DENOMINATOR_GROUP = 11;

    public static final int DENOMINATOR_GROUP = 12;

    /**
     * super(verbalizer) runs ComposedUnitPattern's constructor, which already calls this class's
     * overridden setPatternString and init. These two calls build and compile the regex a second
     * time.
     */
    public ComposedNumberWordUnitPattern(Verbalizer verbalizer) {
        super(verbalizer);
        setPatternString();
        init(thisPatternString);
    }

    @Override
    public int getMinusGroup() {
        return super.getMinusGroup();
    }

    @Override
    public int getIntegerGroup() {
        return INTEGER_GROUP;
    }

    @Override
    public int getAdditiveNumeratorGroup() {
        return ADDITIVE_NUMERATOR_GROUP;
    }

    @Override
    public int getNumeratorUnitKeyGroup() {
        return NUMERATOR_GROUP;
    }

    @Override
    public int getAdditiveDenominatorGroup() {
        return ADDITIVE_DENOMINATOR_GROUP;
    }

    @Override
    public int getDenominatorUnitKeyGroup() {
        return DENOMINATOR_GROUP;
    }

    @Override
    public String replace(Matcher matcher, String text) {
        Objects.requireNonNull(matcher, "matcher should not be null");
        // A Unicode minus becomes an ASCII hyphen, so "−trois" is passed on as "-trois". Number
        // words have no fraction, so floatPart is null.
        String integer = matcher.group(getIntegerGroup()).replace(DASH, HYPHEN);
        String additiveNumerator = matcher.group(getAdditiveNumeratorGroup());
        String numerator = matcher.group(getNumeratorUnitKeyGroup());
        String additiveDenominator = matcher.group(getAdditiveDenominatorGroup());
        String denominator = matcher.group(getDenominatorUnitKeyGroup());
        return initializeUnitEntity(additiveNumerator, additiveDenominator, numerator, denominator, integer, null).verbalize();
    }

    @Override
    public void setPatternString() {
        thisPatternString = String.format(
                Locale.ROOT, LOOKBEHIND_STRING + MAIN_PATTERN_STRING + LOOKAHEAD_STRING, verbalizer.allCharactersReg(),
                StringUtils.join("|", additivesSortedReg), StringUtils.join("|", universalUnitsSortedReg),
                StringUtils.join("|", additivesSortedReg), StringUtils.join("|", universalUnitsSortedReg),
                verbalizer.allCharactersReg());
    }

    /**
     * The entity is built directly from the groups, skipping the parent's step that joins an
     * additive and a unit into one dictionary key.
     */
    @Override
    public CommonWordUnitEntity initializeUnitEntity(String additiveNumerator, String additiveDenominator,
                                                     String numerator, String denominator, String integer, String floatPart) {
        return new CommonWordUnitEntity(verbalizer, additiveNumerator, additiveDenominator, numerator, denominator, integer,
                floatPart);
    }
}
