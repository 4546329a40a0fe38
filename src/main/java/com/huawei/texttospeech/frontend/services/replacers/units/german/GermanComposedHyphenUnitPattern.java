/*
 * Builds the regex for a number joined by a hyphen to a composed unit, optionally followed by "/"
 * or "p" and a second unit, and only where a further hyphen and word follow, such as a
 * number-unit-word compound. This class only chooses the regex; matching and replacement come from
 * GermanComposedUnitPattern.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.german;

import com.huawei.hms.mlkit.tts.synthesis.PatternHelper;
import com.huawei.texttospeech.frontend.services.annotators.german.GermanGenderAnnotator;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;

/**
 * Pattern for composed units that are followed by a hyphen and a word
 */
public class GermanComposedHyphenUnitPattern extends GermanComposedUnitPattern {
    /**
     * Constructor
     *
     * @param verbalizer             GermanVerbalizer
     * @param germanGenderAnnotator  annotator of gender
     * @param numberSequenceVerbalizer verbalizer of number sequences
     */
    public GermanComposedHyphenUnitPattern(GermanVerbalizer verbalizer, GermanGenderAnnotator germanGenderAnnotator,
        GermanNumberSequenceVerbalizer numberSequenceVerbalizer) {

        // Runs first so that the inherited additivesSortedReg and universalUnitsSortedReg lists
        // can be used in the format call below.
        super(verbalizer, germanGenderAnnotator, numberSequenceVerbalizer);
        final StringBuilder patternBuilder = new StringBuilder();
        // In order: a lookbehind that rejects a preceding comma, dot, apostrophe, colon,
        // semicolon, letter class, digit, hyphen or en dash; an optional sign; an integer with
        // optional dot thousands groups; a decimal part that is a comma with any digits or a dot
        // with one or two digits; the joining hyphen; and the unit part with an optional trailing
        // dot.
        PatternHelper.appendPattern(patternBuilder,
                "(?<=[^\\,\\.';:%s\\d-\u2013])",
                "([-\u2212]\\s?)?(\\d+((\\.\\d{3})+)?)((\\,\\d*)|(\\.\\d{1,2}))?",
                "-",
                "(%s)?(%s)\\.?((\\s?[/p]\\s?)(%s)?(%s))?")
                .append("(?=-[%s]+)");
        final String baseRegex = patternBuilder.toString();
        // Six placeholders are filled in order: the character class for the lookbehind, then
        // additive, unit, second additive and second unit alternations, and finally the word
        // characters required after the hyphen in the lookahead.
        init(String.format(Locale.ROOT, baseRegex,
            verbalizer.allCharactersReg(),
            StringUtils.join("|", additivesSortedReg),
            StringUtils.join("|", universalUnitsSortedReg),
            StringUtils.join("|", additivesSortedReg),
            StringUtils.join("|", universalUnitsSortedReg),
            verbalizer.allWordCharactersRegWithoutHyphen()
        ));
    }
}
