/*
 * Turns feet-and-inch notations such as 5' 3" or 7'' into spoken Italian units. The constructor
 * wraps INNER_PATTERN in the verbalizer's standard start and end patterns and registers it through
 * init. Each replace overload then reads the named digit groups. It verbalizes the feet part as ft
 * and the inch part as in. through unit entities built by the parent, and puts a space before each
 * part.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.italian.patterns;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

import java.util.Locale;
import java.util.Objects;

public class ItalianFeetInchPattern extends AbstractItalianUnitPattern {
    public static final String DIGIT_PATTERN = "\\d+";

    public static final String FEET_GROUP = "feet";

    public static final String FOOT = "ft";

    public static final String INCH = "in.";

    public static final String INCH_FEET_GROUP = "inchfeet";

    public static final String INCH_GROUP = "inch";

    public static final String PATTERN = "%s%s%s";

    /**
     * Two alternatives: digits followed by '' or " (inches only), or digits followed by ' and an
     * optional space, with an optional inch count after it. The inches-only branch is tried first,
     * so 12'' is read as 12 inches rather than as 12 feet followed by a stray apostrophe.
     */
    public static final String INNER_PATTERN = "(" + Utils.namedGroupRegex(INCH_GROUP, DIGIT_PATTERN) + "(?:'{2}|\")"
            + ")" + "|" + "(" + Utils.namedGroupRegex(FEET_GROUP, DIGIT_PATTERN) + "'\\s?" + "("
            + Utils.namedGroupRegex(INCH_FEET_GROUP, DIGIT_PATTERN) + "(?:'{2}|\")" + ")" + "?" + ")";

    /**
     * This constructor is used for initializing ItalianFeetInchPattern object
     *
     * @param italianVerbalizer Verbalizer object
     */
    public ItalianFeetInchPattern(ItalianVerbalizer italianVerbalizer) {
        super(italianVerbalizer);

        init(String.format(Locale.ITALIAN, PATTERN, italianVerbalizer.standardPatternStart(), INNER_PATTERN,
            italianVerbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String text) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(text);
        String feetGroup = Utils.matcherGetOrDefault(matcher, FEET_GROUP, Utils.ORIGIN_STR, "");
        // The inch count sits in a different named group in each branch: with no feet it comes
        // from the inch group, otherwise from the inchfeet group. For 5' 3" feet is "5" and inches
        // are "3"; for 5' alone the inches fall back to the empty default and only feet are
        // spoken.
        String inchGroup = Utils.matcherGetOrDefault(matcher, feetGroup.isEmpty() ? INCH_GROUP : INCH_FEET_GROUP,
            Utils.ORIGIN_STR, "");

        StringBuilder stringBuilder = new StringBuilder();

        if (!feetGroup.isEmpty()) {
            // Each spoken part is preceded by a space, so the result starts with one and the feet
            // and inch parts never run together.
            stringBuilder.append(" ");
            stringBuilder.append(
                initializeUnitEntity(verbalizer, FOOT, feetGroup, "", DEFAULT_META).verbalize());
        }
        if (!inchGroup.isEmpty()) {
            stringBuilder.append(" ");
            stringBuilder.append(
                initializeUnitEntity(verbalizer, INCH, inchGroup, "", DEFAULT_META).verbalize());
        }

        return stringBuilder.toString();
    }

    @Override
    public String replace(java.util.regex.Matcher matcher, String text) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(text);
        // Same steps as the other overload, for a java.util.regex matcher.
        String feetGroup = Utils.matcherGetOrDefault(matcher, FEET_GROUP, Utils.ORIGIN_STR, "");
        String inchGroup = Utils.matcherGetOrDefault(matcher, feetGroup.isEmpty() ? INCH_GROUP : INCH_FEET_GROUP,
            Utils.ORIGIN_STR, "");

        StringBuilder stringBuilder = new StringBuilder();

        if (!feetGroup.isEmpty()) {
            stringBuilder.append(" ");
            stringBuilder.append(
                initializeUnitEntity(verbalizer, FOOT, feetGroup, "", DEFAULT_META).verbalize());
        }
        if (!inchGroup.isEmpty()) {
            stringBuilder.append(" ");
            stringBuilder.append(
                initializeUnitEntity(verbalizer, INCH, inchGroup, "", DEFAULT_META).verbalize());
        }

        return stringBuilder.toString();
    }
}
