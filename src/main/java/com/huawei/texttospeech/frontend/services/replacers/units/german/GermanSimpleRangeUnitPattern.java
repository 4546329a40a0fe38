/*
 * Matches a range of two numbers that share one simple unit and rewrites it as spoken German. The
 * constructor builds the regex from the simple unit list. replace turns the first number into a
 * GermanComposedNumberEntity and the second number with the unit into a GermanUnitEntity, then
 * joins them in a GermanRangeUnitEntity. The wording is "zwischen ... und" when the text before
 * the match ends with "zwischen", otherwise "von ... bis".
 */
package com.huawei.texttospeech.frontend.services.replacers.units.german;

import com.huawei.texttospeech.frontend.services.annotators.german.GermanGenderAnnotator;
import com.huawei.texttospeech.frontend.services.entities.range.german.GermanRangeUnitEntity;
import com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns.SimpleUnitPattern;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.floatnumber.german.GermanComposedNumberEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.UnitType;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.german.GermanUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Patterns for simple units given as Range
 * (2,3m - 4,5 m)
 */
public class GermanSimpleRangeUnitPattern extends SimpleUnitPattern {
    /**
     * Group numbers in the regex below: groups 2 and 5 hold the separator plus fraction and are
     * not read; groups 3 and 6 hold just the fraction digits. For "2,3 - 4,5 m" with m among the
     * simple units, group 1 is "2", 3 is "3", 4 is "4", 6 is "5" and 7 is "m".
     */
    public static final int FIRST_INTEGER_GROUP = 1;
    public static final int FIRST_FLOAT_GROUP = 3;
    public static final int SECOND_INTEGER_GROUP = 4;
    public static final int SECOND_FLOAT_GROUP = 6;
    public static final int UNIT_GROUP = 7;
    public final GermanVerbalizer germanVerbalizer;
    public final GermanGenderAnnotator germanGenderAnnotator;
    public final GermanNumberSequenceVerbalizer germanNumberSequenceVerbalizer;

    /**
     * Constructor with one regex
     * @param verbalizer verbalizer
     * @param germanGenderAnnotator annotator of gender
     * @param numberSequenceVerbalizer verbalizer of number sequences
     */
    public GermanSimpleRangeUnitPattern(GermanVerbalizer verbalizer, GermanGenderAnnotator germanGenderAnnotator,
        GermanNumberSequenceVerbalizer numberSequenceVerbalizer) {
        super(verbalizer);
        this.germanVerbalizer = verbalizer;
        this.germanGenderAnnotator = germanGenderAnnotator;
        this.germanNumberSequenceVerbalizer = numberSequenceVerbalizer;
        // The lookbehind rejects a preceding digit, comma, dot, apostrophe or semicolon, unless
        // the match is at the start. Comma and dot are both decimal marks, and the two numbers are
        // separated by a hyphen or en dash with optional single spaces. The first number carries
        // no unit.
        String baseRegex = "(?<=[^\\d\\,\\.';]|^)([–\\-+]?\\d+)([,.](\\d+))?\\s?[–-]\\s?([–\\-+]?\\d+)([,.](\\d+))?"
            + "\\s?(%s)%s";
        String measureUnitSymbols = StringUtils.join("|", simpleUnitsSortedReg);
        // The first placeholder takes the alternation of simple unit symbols, and the second takes
        // the verbalizer's standard pattern ending.
        init(String.format(Locale.ROOT, baseRegex, measureUnitSymbols, verbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String stringWithMatches) {
        String prefix;
        String conjunction;
        int patternBeginIndex = matcher.start();
        // Takes all text before the match, trimmed, so that the last word can be checked. The
        // endsWith test is case-sensitive, so "Zwischen" with a capital does not select "und".
        String separator = stringWithMatches.substring(0, patternBeginIndex).trim();
        if (separator.endsWith("zwischen")) {
            prefix = " ";
            conjunction = " und ";
        } else {
            prefix = " von ";
            conjunction = " bis ";
        }

        // An en dash used as a sign is turned into a hyphen before parsing. The fraction group is
        // null when the first number has no decimal part.
        GermanComposedNumberEntity firstNumber = new GermanComposedNumberEntity(matcher.group(FIRST_INTEGER_GROUP)
                .replace("–", "-"), matcher.group(FIRST_FLOAT_GROUP), germanVerbalizer,
                germanNumberSequenceVerbalizer);
        // The unit entity receives the second number, while the first number stands alone in the
        // range.
        GermanUnitEntity unit = new GermanUnitEntity(germanVerbalizer,
                matcher.group(UNIT_GROUP),
                matcher.group(SECOND_INTEGER_GROUP).replace("–", "-"), matcher.group(SECOND_FLOAT_GROUP),
                germanGenderAnnotator, germanNumberSequenceVerbalizer,
                UnitType.SIMPLE);

        GermanMetaNumber metaNumber = new GermanMetaNumber(true, matcher.group(1) == null);
        GermanRangeUnitEntity rangeUnitEntity = new GermanRangeUnitEntity(firstNumber, unit, prefix, conjunction,
                metaNumber);
        return rangeUnitEntity.verbalize();
    }
}
