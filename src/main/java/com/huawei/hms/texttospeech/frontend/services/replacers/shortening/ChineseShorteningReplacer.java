/*
 * Expands ambiguous Latin-script shortenings for the Chinese verbalizer: doctor, drive, street and
 * saint. The class declares its own four patterns, and replaceAmbiguousShortenings applies them in
 * that order, each pass reading the previous output, then stores the result in the given
 * TokenizedText and returns that same object.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.shortening;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.ChineseVerbalizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseShorteningReplacer extends ShorteningReplacer<ChineseVerbalizer> {
    /**
     * Matches Dr, DR, Dr. or DR. after a non-word character and before a capital letter, so " Dr.
     * Smith" becomes " Doctor Smith"; at the very start of the text there is no preceding
     * character, so the lookbehind fails.
     */
    public static final Pattern DOCTOR_PATTERN = Pattern.compile("(?<=\\W)D[Rr]\\.?\\s?(?=[A-Z])");
    public static final Pattern DRIVE_PATTERN =
            Pattern.compile("(?<=\\W)([A-Z][a-z]+\\s)(D[Rr]\\.?)(?=\\W)");
    public static final Pattern STREET_PATTERN =
            Pattern.compile("(?<=\\W)([A-Z][a-z]+\\s)([Ss])t\\.?(?=\\W)");
    public static final Pattern SAINT_PATTERN =
            Pattern.compile("(?<=\\W)([Ss])t(\\.\\s|\\.|\\s)(?=[A-Z])");

    public ChineseShorteningReplacer(ChineseVerbalizer verbalizer) {
        super(verbalizer);
    }

    @Override
    public TokenizedText replaceAmbiguousShortenings(TokenizedText tokenizedText) {
        String replacings =
                StringReplacer.replace(
                        tokenizedText.text, DOCTOR_PATTERN, "Doctor ");

        // Doctor runs first, so in "Main Dr Smith" the Dr before a capital has already become
        // Doctor. Group 1 keeps its trailing space, so "Main Dr." at the end of the text gives
        // "Main  Drive.": the lookahead needs a non-word character after the match, so the
        // optional dot is left in place.
        replacings =
                StringReplacer.replace(
                        replacings,
                        DRIVE_PATTERN,
                        new StringReplacerCallback() {
                            @Override
                            public String replace(Matcher matcher) {
                                return matcher.group(1) + " Drive";
                            }
                        });

        // The S or s in group 2 is dropped and a lowercase " street" appended. Running before the
        // saint pass settles the overlap: "at Main St. Louis" becomes "at Main  street Louis".
        replacings =
                StringReplacer.replace(
                        replacings,
                        STREET_PATTERN,
                        new StringReplacerCallback() {
                            @Override
                            public String replace(Matcher matcher) {
                                return matcher.group(1) + " street";
                            }
                        });

        // Whatever separator follows St (a dot, a space, or both) is consumed and replaced by the
        // single space in "Saint ".
        replacings =
                StringReplacer.replace(
                        replacings,
                        SAINT_PATTERN,
                        new StringReplacerCallback() {
                            @Override
                            public String replace(Matcher matcher) {
                                return "Saint ";
                            }
                        });

        tokenizedText.text = replacings;
        return tokenizedText;
    }
}
