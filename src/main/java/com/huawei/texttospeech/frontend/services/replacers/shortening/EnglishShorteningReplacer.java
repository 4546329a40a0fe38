/*
 * Resolves English abbreviations whose reading depends on neighbouring words, rewriting input.text
 * in five passes with StringReplacer and returning the same object. The order settles overlaps:
 * "Dr" followed by a capital becomes Doctor before the Drive pass sees it, and "St" after a
 * capitalized word becomes street before the Saint pass runs.
 */
package com.huawei.texttospeech.frontend.services.replacers.shortening;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.EnglishVerbalizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnglishShorteningReplacer extends CommonShorteningReplacer<EnglishVerbalizer> {
    /**
     * Matches "Dr" or "DR" followed by a dot, whitespace, or a dot and a space, and then a capital.
     * For example "Dr Watson" becomes "Doctor Watson".
     */
    public final static Pattern DOCTOR_PATTERN = Pattern.compile("(?<=\\W)(D[Rr])(\\.\\s|\\.|\\s)(?=[A-Z])");
    public final static Pattern DRIVE_PATTERN = Pattern.compile("(?<=\\W)([A-Z][a-z]+\\s)(D[Rr]\\.?)(?=\\W)");
    public final static Pattern STREET_PATTERN = Pattern.compile("(?<=\\W)([A-Z][a-z]+\\s)([Ss])t\\.?(?=\\W)");
    public final static Pattern SAINT_PATTERN = Pattern.compile("(?<=\\W)([Ss])t(\\.\\s|\\.|\\s)(?=[A-Z])");
    /**
     * Matches digits with optional comma thousands groups and decimals, then one optional
     * whitespace and "ft", e.g. "1,200 ft". The \W lookbehind needs a preceding character, so a
     * number at the very start of the text is not matched.
     */
    public final static Pattern FT_PATTERN = Pattern.compile("(?<=\\W)(\\d+(\\,\\d{3})*)(\\.\\d*)?\\s?ft");

    public EnglishShorteningReplacer(EnglishVerbalizer verbalizer) {
        super(verbalizer);
    }

    @Override
    public TokenizedText replaceAmbiguousShortenings(TokenizedText input) {

        input.text = StringReplacer.replace(input.text, FT_PATTERN, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                // Only the whitespace is removed, so "1,200 ft" becomes "1,200ft".
                return matcher.group(0).replaceAll("\\s", "");
            }
        });

        input.text = StringReplacer.replace(input.text, DOCTOR_PATTERN, "Doctor ");

        input.text = StringReplacer.replace(input.text, DRIVE_PATTERN, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                // Group 1 already ends in its whitespace, and the abbreviation with its optional
                // dot is dropped. For example, "Baker Dr." gives "Baker " followed by " Drive".
                return matcher.group(1) + " Drive";
            }
        });

        input.text = StringReplacer.replace(input.text, STREET_PATTERN, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                // The S or s captured in group 2 is dropped, and the result always uses lowercase
                // "street".
                return matcher.group(1) + " street";
            }
        });

        input.text = StringReplacer.replace(input.text, SAINT_PATTERN, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return "Saint ";
            }
        });

        return input;
    }
}
