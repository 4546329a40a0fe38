/*
 * Verbalizes a French number followed by a simple unit, together with the word before the number,
 * and then runs French contraction over the joined text. setPatternString builds the regex whose
 * group layout the index fields describe. initializeUnitEntity wraps the unit key and the number
 * parts in a FrenchUnitEntity of type SIMPLE.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.french;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.annotators.french.FrenchGenderAnnotator;
import com.huawei.texttospeech.frontend.services.replacers.postpreprocessing.french.FrenchContractionProcessor;
import com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns.SimpleUnitPattern;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.UnitType;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.french.FrenchUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class FrenchSimpleUnitPattern extends SimpleUnitPattern {

    public static final String SIMPLE = "SIMPLE";

    public static final int PREVIOUS_WORD_MATCHER_GROUP = 1;
    /**
     * These indices assume previousWordPatternString supplies the first two capturing groups.
     * Group 7 is the whole decimal part with its leading comma or dot, for example ",5", and group
     * 10 is the unit.
     */
    public final int MINUS_GROUP = 3;
    public final int INTEGER_GROUP = 4;
    public final int FLOAT_PART_GROUP = 7;
    public final int UNIT_KEY_GROUP = 10;

    public final FrenchContractionProcessor frenchContractionProcessor;
    public final FrenchGenderAnnotator annotator;

    public FrenchSimpleUnitPattern(FrenchVerbalizer verbalizer, FrenchGenderAnnotator annotator,
        FrenchContractionProcessor contractionProcessor) {
        super(verbalizer);
        Objects.requireNonNull(contractionProcessor, "frenchContractionProcessor should not be null");
        this.frenchContractionProcessor = contractionProcessor;
        this.annotator = annotator;
    }

    @Override
    public String replace(Matcher matcher, String patternString) {
        // Either minus form in the match, hyphen or U+2212, becomes an ASCII "-" in front of the
        // digits.
        String sign = (matcher.group(this.MINUS_GROUP) == null) ? "" : "-";
        // Removes the dots used as thousand separators, e.g. "1.213.000" becomes "1213000"
        String integer = matcher.group(this.INTEGER_GROUP).replace(".", "");
        integer = sign + integer;
        String floatPart = (matcher.group(this.FLOAT_PART_GROUP) != null)
            ? matcher.group(this.FLOAT_PART_GROUP) : "";
        String unitVerbalization = initializeUnitEntity(matcher.group(this.UNIT_KEY_GROUP), integer, floatPart)
            .verbalize();
        String previousWordGroup = Objects.requireNonNull(matcher.group(PREVIOUS_WORD_MATCHER_GROUP));
        // Unlike the composed pattern, contraction runs even when the previous word is empty, so
        // the joined text then starts with a space.
        TokenizedText replaceText = new TokenizedText(previousWordGroup + " " + unitVerbalization);
        return this.frenchContractionProcessor.replace(replaceText).text;
    }

    @Override
    public void setPatternString() {
        FrenchVerbalizer tmpVerbalizer = (FrenchVerbalizer)this.verbalizer;
        // Greedy thousand groups make "1.500" the integer 1500, while "1.50" gives integer "1" and
        // decimal ".50". The lookahead rejects a following character from the verbalizer's set or
        // a "/", so a unit followed by a slash is not taken as simple. A hyphen may follow.
        thisPatternString = String.format(Locale.ROOT,
            "(?<=[^\\,\\.';%s\\d])" + tmpVerbalizer.previousWordPatternString()
                + "([-\u2212])?"
                + "(\\d+((\\.\\d{3})+)?)"
                + "((\\,\\d*)|(\\.\\d{1,2}))?"
                + "[\\s-]?"
                + "(%s)"
                + "(?=[^%s\\/]|-)",
            this.verbalizer.allCharactersReg(),
            StringUtils.join("|", simpleUnitsSortedReg),
            this.verbalizer.allCharactersReg());
    }

    @Override
    public FrenchUnitEntity initializeUnitEntity(String unitKey, String integer,
        String floatingPart) {
        return new FrenchUnitEntity(this.verbalizer, unitKey, integer, floatingPart, this.annotator, UnitType.SIMPLE);
    }

}
