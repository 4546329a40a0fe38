/*
 * Verbalizes serial-like tokens that start with digits followed by a run from
 * allUpperCaseCharactersReg or one character from allLowerCaseCharactersReg, optionally split by
 * hyphens or slashes. Hyphens are dropped and each slash becomes a space. Every letter is looked
 * up in phonemesDict by its upper-cased form, whatever the run length. Each digit run goes through
 * numberToWords.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * NumberLetterPattern
 *
 */
public class NumberLetterPattern extends AbstractItalianNumberPatternApplier {
    public static final char SLASH = '/';

    /**
     * NumberLetterPattern
     *
     * @param verbalizer verbalizer
     */
    public NumberLetterPattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(String.format(Locale.ROOT, "%s((\\d+)[\\/\\-]?([%s]+|[%s])[\\/\\-]?(\\d+)?)+%s",
            this.verbalizer.standardPatternStart(), this.verbalizer.allUpperCaseCharactersReg(),
            this.verbalizer.allLowerCaseCharactersReg(), this.verbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String replace;
        Objects.requireNonNull(matcher);
        // Only hyphens are removed here. Slashes stay, so the loop can turn them into spaces, as
        // in 12/B.
        String serial = matcher.group().replace("-", "");

        StringBuilder sb2 = new StringBuilder();

        for (int i = 0, n = serial.length(); i < n; ) {
            char ch = serial.charAt(i);
            if (ch == SLASH) {
                sb2.append(" ");
                i++;
            } else if (Character.isLetter(ch)) {
                sb2.append(
                    verbalizer.context().phonemesDict().get(Character.toString(ch).toUpperCase(Locale.ENGLISH)));
                sb2.append(" ");
                i++;
            } else if (Character.isDigit(ch)) {
                String numberString = numberString(serial, i);
                sb2.append(verbalizer.numberToWords()
                        .convert(Long.parseLong(numberString), AbstractItalianNumberPatternApplier.DEFAULT_META));
                sb2.append(" ");
                i += numberString.length();
            } else {
                // Any character other than a slash, letter or digit ends the replacement with
                // IllegalArgumentException.
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Illegal character '%s' in Serial Number", serial.charAt(i), Locale.ENGLISH));
            }
        }
        replace = sb2.toString().trim();

        return replace;
    }
}
