/*
 * Turns an Italian blood pressure reading with its unit, such as "120/80 mmHg", into spoken form.
 * The constructor compiles the regex from the verbalizer's pattern start and end, and replace
 * verbalizes both numbers into TENSION_PATTERN.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.italian.patterns;

import com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns.CommonUnitPattern;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class ItalianArterialTensionPattern extends CommonUnitPattern {
    public static final String TENSION_SHORT = "mmHg";
    /**
     * Full form of the tension unit, e.g. "ottanta su cinquanta millimetri di mercurio" (80 over 50).
     * The verbalized output always uses this form, whether the text had "mmHg" or the full form.
     */
    public static final String TENSION_FULL = "millimetri di mercurio";
    /**
     * A single shared meta object serves both numbers in every call.
     */
    public static final ItalianMetaNumber META = new ItalianMetaNumber();
    public static final String TENSION_PATTERN = "%s su %s %s";
    public static final int NUMERATOR_GROUP = 1;
    /**
     * Group 2 is the separator, which may be a backslash, a slash or a colon, so the second number
     * is group 3.
     */
    public static final int DENOMINATOR_GROUP = 3;

    /**
     * Constructor
     *
     * @param verbalizer italianVerbalizer
     */
    public ItalianArterialTensionPattern(Verbalizer verbalizer) {
        super(verbalizer);
        // Each number is two or three digits with no range check; whitespace around the separator
        // and before the unit is optional.
        String pattern = String.format(
                Locale.ENGLISH,
                "%s(\\d{2,3})\\s?([\\\\/:])\\s?(\\d{2,3})\\s?(%s|%s)%s",
                verbalizer.standardPatternStart(),
                TENSION_SHORT,
                TENSION_FULL,
                verbalizer.standardPatternEnd()
        );
        init(pattern);
    }

    @Override
    public String replace(Matcher matcher, String textBlock) {
        Objects.requireNonNull(matcher);
        String numerator = matcher.group(NUMERATOR_GROUP);
        String denominator = matcher.group(DENOMINATOR_GROUP);
        // The format has only %s slots, so Locale.ITALY changes nothing; the separator and the
        // unit as written are dropped.
        return String.format(
                Locale.ITALY,
                TENSION_PATTERN,
                verbalizer.verbalizeInteger(numerator, META),
                verbalizer.verbalizeInteger(denominator, META),
                TENSION_FULL
        );
    }
}
