/*
 * Expands ambiguous shortenings in English text using the patterns inherited from
 * ShorteningReplacer. replaceAmbiguousShortenings runs four passes, doctor, drive, street and
 * saint, each on the previous pass's output, then writes the result into the passed TokenizedText
 * and returns that same object.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.shortening;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.EnglishVerbalizer;

import java.util.regex.Matcher;

public class EnglishShorteningReplacer extends ShorteningReplacer<EnglishVerbalizer> {

    public EnglishShorteningReplacer(EnglishVerbalizer verbalizer) {
        super(verbalizer);
    }

    @Override
    public TokenizedText replaceAmbiguousShortenings(TokenizedText token) {
        String replacings = StringReplacer.replace(token.text, DOCTOR_PATTERN, "Doctor ");
        // Only group 1 of a drive match survives, followed by " Drive"; any other text the match
        // covered is not re-emitted.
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

        // Same shape as the drive pass but appends a lowercase " street"; because it runs after
        // drive and before saint, text both patterns could match goes to whichever comes first in
        // this order.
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

        // Every saint match, whatever it covered, becomes the fixed text "Saint ".
        replacings =
                StringReplacer.replace(
                        replacings,
                        ShorteningReplacer.SAINT_PATTERN,
                        new StringReplacerCallback() {
                            @Override
                            public String replace(Matcher matcher) {
                                return "Saint ";
                            }
                        });
        token.text = replacings;
        return token;
    }
}
