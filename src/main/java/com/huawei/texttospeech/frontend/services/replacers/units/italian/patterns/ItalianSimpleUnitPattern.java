/*
 * Verbalizes a number followed by a unit abbreviation taken from the keys of the verbalizer's
 * SIMPLE unit dictionary. The constructor builds one pattern from those keys. Each replace
 * overload strips thousands separators from the integer part and splits off the decimal or
 * fraction part. It then either speaks a fraction followed by the bare unit, or passes the number,
 * decimals and number meta to a unit entity.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.italian.patterns;

import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.italian.ItalianUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * SimpleUnit pattern implementation. Matches a number followed by a simple unit symbol.
 *
 */
public class ItalianSimpleUnitPattern extends AbstractItalianUnitPattern {
    /**
     * Group 2 holds the repeated thousands block inside the integer part and is not read.
     */
    public static final int INTEGER_PART_GROUP = 1;

    public static final int FLOAT_PART_GROUP = 3;

    public static final int NUMERATOR_UNIT_GROUP = 4;

    public static final Pattern SPACE = Pattern.compile(" ");

    public static final String FRACTION_SIGN = "/";

    /**
     * Maps each unit abbreviation to a list of strings; only the keys are used in this class.
     */
    public Map<String, List<String>> unitsDict;

    /**
     * This constructor is used for initializing ItalianSimpleUnitPattern object
     *
     * @param italianVerbalizer Verbalizer object
     */
    public ItalianSimpleUnitPattern(ItalianVerbalizer italianVerbalizer) {
        super(italianVerbalizer);

        this.unitsDict = italianVerbalizer.context().unitsDict().get("SIMPLE");
        String[] unitsArray = unitsDict.keySet().toArray(new String[unitsDict.keySet().size()]);

        // Regex alternation takes the first alternative that fits, so the length order of this
        // array decides which of two symbols sharing a prefix is matched.
        Arrays.sort(unitsArray, Utils.lengthComparator());
        List<String> unitsQuoted = new ArrayList<>();
        for (String abbreviation : unitsArray) {
            // Quoting keeps dots and other regex characters in abbreviations literal.
            unitsQuoted.add(Pattern.quote(abbreviation));
        }
        // The number must not follow a comma, dot, apostrophe or semicolon
        init(
            "(?<=[^,.’;])(-?\\d{1,3}((?:\\s|\\.)\\d{3})+|-?\\d+)([" + new StringBuilder("(")
                .append(italianVerbalizer.floatingPointSymbolReg()).append("|")
                .append(italianVerbalizer.digitSeparatorReg()).append("|").append(FRACTION_SIGN).append(")")
                .toString() + "]\\d+)?\\s?(" + StringUtils.join("|", unitsQuoted) + ")" + italianVerbalizer
                .standardPatternEnd());
    }

    @Override
    public String replace(Matcher matcher, String range) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(range);
        // Text matched by digitSeparatorReg is removed first, then every space, so a grouped
        // integer such as 1 234 becomes 1234.
        String number = SPACE.matcher(matcher.group(INTEGER_PART_GROUP).replaceAll(
            verbalizer.digitSeparatorReg(), "")).replaceAll("");
        String floatPart = matcher.group(FLOAT_PART_GROUP) == null ? ""
            : matcher.group(FLOAT_PART_GROUP).substring(1);
        String unitName = matcher.group(NUMERATOR_UNIT_GROUP);

        // A slash marks a fraction. For 3/4 and a unit, verbalizeFraction("3", "4") is spoken
        // first, then the unit alone with empty number strings, joined by a space.
        if (matcher.group(FLOAT_PART_GROUP) != null && matcher.group(FLOAT_PART_GROUP)
            .startsWith(FRACTION_SIGN)) {
            String fraction = verbalizer.verbalizeFraction(number, floatPart);
            ItalianMetaNumber meta = verbalizer.getNumberMeta(matcher, range);
            return StringUtils.join(" ", fraction, new ItalianUnitEntity(
                    verbalizer, unitName, "", "", meta).verbalize());
        } else {
            ItalianMetaNumber meta = verbalizer.getNumberMeta(matcher, range);
            // For a percent unit the number meta is set to cardinal before verbalizing.
            if (unitName.equalsIgnoreCase(PERCENT)) {
                meta.setCardinal(true);
            }
            return initializeUnitEntity(verbalizer, unitName, number, floatPart, meta).verbalize();
        }
    }

    @Override
    public String replace(java.util.regex.Matcher matcher, String range) {
        // Same steps as the other overload, for a java.util.regex matcher.
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(range);
        String number = SPACE.matcher(matcher.group(INTEGER_PART_GROUP).replaceAll(
            verbalizer.digitSeparatorReg(), "")).replaceAll("");
        String floatPart = matcher.group(FLOAT_PART_GROUP) == null ? ""
            : matcher.group(FLOAT_PART_GROUP).substring(1);
        String unitName = matcher.group(NUMERATOR_UNIT_GROUP);

        if (matcher.group(FLOAT_PART_GROUP) != null && matcher.group(FLOAT_PART_GROUP)
            .startsWith(FRACTION_SIGN)) {
            String fraction = verbalizer.verbalizeFraction(number, floatPart);
            ItalianMetaNumber meta = verbalizer.getNumberMeta(matcher, range);
            return StringUtils.join(" ", fraction, new ItalianUnitEntity(
                verbalizer, unitName, "", "", meta).verbalize());
        } else {
            ItalianMetaNumber meta = verbalizer.getNumberMeta(matcher, range);
            if (unitName.equalsIgnoreCase(PERCENT)) {
                meta.setCardinal(true);
            }
            return initializeUnitEntity(verbalizer, unitName, number, floatPart, meta).verbalize();
        }
    }

}
