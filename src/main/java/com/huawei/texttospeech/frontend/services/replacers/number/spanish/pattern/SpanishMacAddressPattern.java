/*
 * Turns a MAC address written as six colon-separated pairs of hex digits into spoken Spanish.
 * replace splits the matched address at the colons, passes each pair to convert, and joins the
 * results with commas. convert reads a pair as a number when it parses as decimal; otherwise it
 * mixes a spoken digit with spelled letters through the toLowerCase helpers.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.spanish.pattern;

import com.huawei.texttospeech.frontend.services.tokens.SpanishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.SpanishVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;

public class SpanishMacAddressPattern extends AbstractSpanishNumberPatternApplier {
    public static final String MAC_REGEX_HALF = "[0-9A-Fa-f]";
    public static final String MAC_REGEX = "[0-9A-Fa-f][0-9A-Fa-f]";
    public static final int OCTETS_COUNT = 6;
    /**
     * Joins six copies of the two-hex-digit class with colons, so only addresses with exactly six
     * pairs and colon separators match.
     */
    public static final String MAC_REGEX_COMBINED = StringUtils.join(":", Collections.nCopies(OCTETS_COUNT, MAC_REGEX));
    public SpanishMetaNumber meta = new SpanishMetaNumber(true, GenderEuropean.NEUTER);

    /**
     * Constructor for base class
     *
     * @param verbalizer verbalizer for replace
     */
    public SpanishMacAddressPattern(final SpanishVerbalizer verbalizer) {
        super(verbalizer);
        // The lookarounds need a non-word character on both sides, so an address joined to letters
        // or digits is left alone.
        init(String.format(Locale.ENGLISH, "(?<=\\W)(%s)(?=\\W)", MAC_REGEX_COMBINED));
    }

    private String convert(final String octet) {
        if (octet.length() <= 1) {
            return octet;
        }

        try {
            // Parsing drops a leading zero, so it is spoken explicitly: 05 becomes cero followed
            // by the words for 5.
            final String prefix = octet.startsWith("0") ? "cero " : "";
            final long number = Long.parseLong(octet);
            return prefix + verbalizer.numberToWords().convert(number, meta);

        } catch (final NumberFormatException exception) {
            // octet contains hex letters: letters are spelled, a digit is verbalized
            final char firstChar = octet.charAt(0);
            final char secondChar = octet.charAt(1);
            // A pair such as 0a reaches here because parseLong rejects hex letters; its digit half
            // is spoken as a number and its letter half is spelled.
            if (Character.isDigit(firstChar)) {
                final String spoken = verbalizer.numberToWords().convert(Long.parseLong(String.valueOf(firstChar)), meta);
                return String.format(Locale.ENGLISH, "%s %s", spoken, toLowerCase(secondChar));

            } else if (Character.isDigit(secondChar)) {
                final String spoken = verbalizer.numberToWords().convert(Long.parseLong(String.valueOf(secondChar)), meta);
                return String.format(Locale.ENGLISH, "%s %s", toLowerCase(firstChar), spoken);

            } else {
                // Both characters are letters, for example FF, so the whole pair is spelled.
                return toLowerCase(octet);
            }
        }
    }

    private String toLowerCase(final char ch) {
        return toLowerCase(String.valueOf(ch));
    }

    @Override
    public String replace(final Matcher matcher, final String text) {
        final String mac = matcher.group(1);

        final String[] octets = mac.split(":");
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < octets.length; i++) {
            final String converted = convert(octets[i]);
            builder.append(converted);

            // A converted pair that already ends in a comma gets only a space, which avoids a
            // doubled comma; no separator follows the last pair.
            final String separator = converted.endsWith(",") ? " " : ", ";
            if (i < octets.length - 1) {
                builder.append(separator);
            }
        }

        return builder.toString();
    }

    private String toLowerCase(final String text) {
        final String spelled = verbalizer.spellUppercaseWordCharacterwise(text);
        // Removes the last character of the spelled form; an empty result is returned as is, so
        // substring never gets a negative end.
        return spelled.isEmpty() ? "" : spelled.substring(0, spelled.length() - 1);
    }
}
