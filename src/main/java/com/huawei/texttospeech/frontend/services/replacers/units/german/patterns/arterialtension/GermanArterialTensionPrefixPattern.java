/*
 * Rewrites a German blood pressure reading led by a keyword, such as "Blutdruck: 120/80", into
 * spoken form. The constructor compiles one regex, and replace keeps the keyword text and joins
 * both spoken numbers with "zu".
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
public class GermanArterialTensionPrefixPattern extends AbstractPatternApplier {
    public static final int PREFIX_GROUP = 1;
    /**
     * Group 2 is the optional "en" of "Blutdruckwerten", so the systolic number is group 3, the
     * separator is group 4 and the diastolic number is group 5.
     */
    public static final int SYSTOLIC_GROUP = 3;
    public static final int DIASTOLIC_GROUP = 5;
    /**
     * Accepts only 90 to 250, while the diastolic range accepts only 60 to 140, so "Blutdruck:
     * 300/80" is not matched.
     */
    public static final String SYSTOLIC_RANGE = "9[0-9]|1[0-9][0-9]|2[0-4][0-9]|250";
    public static final String DIASTOLIC_RANGE = "[6-9][0-9]|1[0-3][0-9]|140";
    public GermanVerbalizer verbalizer;

    /**
     * Constructor
     *
     * @param verbalizer germanVerbalizer
     */
    public GermanArterialTensionPrefixPattern(GermanVerbalizer verbalizer) {
        super(verbalizer);
        // At least one class character must come after the keyword before the whitespace that
        // precedes the systolic number, e.g. the colon in "Blutdruck: 120/80".
        String pattern = String.format(Locale.ENGLISH,
                "%s((?:Blutdruck|Bluthochdruck|Blutdruckwert(en)?)[%s\\s\\d,:()]+)\\s(%s)\\s?([/:])\\s?(%s)%s",
                verbalizer.standardPatternStart(), verbalizer.allCharactersReg(), SYSTOLIC_RANGE, DIASTOLIC_RANGE,
                verbalizer.standardPatternEnd());
        init(pattern);
        this.verbalizer = verbalizer;
    }

    @Override
    public String replace(Matcher matcher, String textBlock) {
        Objects.requireNonNull(matcher);
        String systolic = matcher.group(SYSTOLIC_GROUP);
        String diastolic = matcher.group(DIASTOLIC_GROUP);
        String prefix = matcher.group(PREFIX_GROUP);
        // The slash or colon is dropped, e.g. prefix "Blutdruck:" gives "Blutdruck: " + spoken 120
        // + " zu " + spoken 80.
        return prefix + " " + verbalizer.verbalizeInteger(systolic, GermanVerbalizer.DEFAULT_NON_QUANTIFYING_NUMBER_META)
                + " zu "
                + verbalizer.verbalizeInteger(diastolic, GermanVerbalizer.DEFAULT_NON_QUANTIFYING_NUMBER_META);
    }
}
