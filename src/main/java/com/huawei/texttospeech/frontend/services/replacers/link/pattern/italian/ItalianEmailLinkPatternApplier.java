/*
 * Rewrites an email-like match by spelling out the last word before the at sign when that word is
 * made only of digits. Any other match is returned unchanged.
 */
package com.huawei.texttospeech.frontend.services.replacers.link.pattern.italian;

import com.huawei.texttospeech.frontend.services.replacers.link.pattern.AbstractLinkPatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItalianEmailLinkPatternApplier extends AbstractLinkPatternApplier {
    public static final Pattern ALL_DIGIT_PATTERN = Pattern.compile("\\d+");

    public static final int BEFORE_GROUP = 3;
    public static final ItalianMetaNumber META = new ItalianMetaNumber();

    public ItalianEmailLinkPatternApplier(Verbalizer verbalizer) {
        super(verbalizer);

        final String emailPattern = String.format(Locale.ENGLISH, "%s((\\w+)\\.)*(\\w+)(@)(\\w+)(\\.(\\w+))+(/)?%s",
                verbalizer.standardPatternStart(),
                verbalizer.standardPatternEnd());

        init(emailPattern);
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String match = Objects.requireNonNull(matcher).group();
        String beforeDotNumber = matcher.group(BEFORE_GROUP);

        if (ALL_DIGIT_PATTERN.matcher(beforeDotNumber).matches()) {
            // String.replace swaps each occurrence of those digits within the whole match, with 1
            // and META passed to the sequence verbalizer.
            return match.replace(beforeDotNumber, verbalizer.verbalizeIntegerAsSequence(beforeDotNumber, 1, META));
        }

        return match;
    }
}
