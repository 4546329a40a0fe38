/*
 * Verbalizes serial-like tokens made of letter runs and digit runs, optionally split by a hyphen
 * or slash. The scan collects letters in a buffer. When it reaches digits or the end of the token,
 * merge flushes the letters into the output. Each digit run is turned into words through
 * numberToWords.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * LetterNumberPattern
 *
 */
public class LetterNumberPattern extends AbstractItalianNumberPatternApplier {
    public static final int MAX_LENGTH = 5;

    /**
     * LetterNumberPattern
     *
     * @param verbalizer verbalizer
     */
    public LetterNumberPattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        init(String.format(Locale.ROOT, "%s(([A-Za-z]+)[\\/\\-]?(\\d+)[\\/\\-]?([A-Za-z]+)?)+%s",
            this.verbalizer.standardPatternStart(), this.verbalizer.standardPatternEnd()));
    }

    /**
     * Appends the buffered letters to str2, then empties the buffer, so each run is emitted once;
     * an empty buffer adds nothing. AB is spelled as the phonemesDict entries for A and B, each
     * followed by a space, while a six-letter run such as ROMANO is copied as written.
     */
    private void merge(StringBuilder sb, StringBuilder str2) {
        if (sb.length() > 0) {
            // short sequences of letters are spelled out letter by letter, longer ones are kept as words.
            if (sb.length() < MAX_LENGTH) {
                for (int i = 0; i < sb.length(); i++) {
                    str2.append(
                        verbalizer.context().phonemesDict()
                            .get(Character.toString(sb.charAt(i)).toUpperCase(Locale.ENGLISH)));
                    str2.append(" ");
                }
                sb.setLength(0);
            } else {
                str2.append(sb);
                str2.append(" ");
                sb.setLength(0);
            }
        }
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String replace;
        Objects.requireNonNull(matcher);
        String serial = matcher.group();
        // Hyphens and slashes are removed before scanning. After that, any character that is neither a letter
        // nor a digit ends in IllegalArgumentException.
        if (serial.contains("-")) {
            serial = serial.replace("-", "");
        }
        if (serial.contains("/")) {
            serial = serial.replace("/", "");
        }

        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        for (int i = 0, n = serial.length(); i < n; ) {
            char ch = serial.charAt(i);
            if (Character.isLetter(ch)) {
                sb.append(ch);
                i++;
            } else if (Character.isDigit(ch)) {
                merge(sb, sb2);

                // The index skips ahead by the length of numberString. A digit run too large for a
                // long makes Long.parseLong throw NumberFormatException.
                String numberString = numberString(serial, i);
                sb2.append(verbalizer.numberToWords()
                        .convert(Long.parseLong(numberString), AbstractItalianNumberPatternApplier.DEFAULT_META));
                sb2.append(" ");
                i += numberString.length();
            } else {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Illegal character %s in Serial Number",
                    serial.charAt(i), Locale.ENGLISH));
            }
        }
        // Flushes letters that end the serial, such as the trailing B in AB12B.
        merge(sb, sb2);
        replace = sb2.toString().trim();

        return replace;
    }
}
