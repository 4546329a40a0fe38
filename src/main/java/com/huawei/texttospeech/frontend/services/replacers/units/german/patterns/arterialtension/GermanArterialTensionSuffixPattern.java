/*
 * Rewrites a German blood pressure reading with a unit suffix, such as "120/80 mmHg", into two
 * spoken numbers joined by "zu" and followed by the full unit name. The constructor compiles the
 * regex, and replace builds the text from its groups.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.german.patterns.arterialtension;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Pattern class for arterial tension
 */
public class GermanArterialTensionSuffixPattern extends AbstractPatternApplier {
    public static final int NUMERATOR_GROUP = 1;
    /**
     * Group 2 holds the slash or colon, so the second number is group 3; group 4, the unit, is
     * matched but not read.
     */
    public static final int DENOMINATOR_GROUP = 3;
    public static final String TENSION_SHORT = "mmHg";
    public static final String TENSION_FULL = "Milli-meter Quecksilber-s\u00e4ule";
    public static final String TENSION_SHORT_SEPARATE = "mm Hg";
    public GermanVerbalizer verbalizer;

    /**
     * Constructor
     *
     * @param verbalizer germanVerbalizer
     */
    public GermanArterialTensionSuffixPattern (GermanVerbalizer verbalizer) {
        super(verbalizer);
        // Each number is two or three digits with no range check, and the unit must appear exactly
        // as one of the three constant forms.
        String pattern = String.format(Locale.ENGLISH, "%s(\\d{2,3})\\s?([/:])\\s?(\\d{2,3})\\s?(%s|%s|%s)%s",
                verbalizer.standardPatternStart(), TENSION_SHORT, TENSION_FULL, TENSION_SHORT_SEPARATE,
                verbalizer.standardPatternEnd());
        init(pattern);
        this.verbalizer = verbalizer;
    }

    @Override
    public String replace(Matcher matcher, String textBlock) {
        Objects.requireNonNull(matcher);
        String numerator = matcher.group(NUMERATOR_GROUP);
        String denominator = matcher.group(DENOMINATOR_GROUP);
        // The output always ends in TENSION_FULL, whichever of the three unit forms matched.
        return verbalizer.verbalizeInteger(numerator, GermanVerbalizer.DEFAULT_NON_QUANTIFYING_NUMBER_META) + " zu "
                + verbalizer.verbalizeInteger(denominator, GermanVerbalizer.DEFAULT_NON_QUANTIFYING_NUMBER_META) + " "
                + TENSION_FULL;
    }
}
