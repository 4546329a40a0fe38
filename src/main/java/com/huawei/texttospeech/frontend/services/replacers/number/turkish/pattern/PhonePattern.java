/*
 * Finds phone numbers that start with a listed country code and speaks them group by group in
 * Turkish. The constructor pairs each country code with the allowed range of digit counts after
 * the code. replace returns the text unchanged if its brackets are unbalanced or nested, it has
 * fewer than six digits, the code is not followed by a space, or the length falls outside that
 * range. Numbers that pass go to verbalizePhone.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.turkish.pattern;

import com.huawei.hms.mlkit.tts.synthesis.TextBuilder;
import com.huawei.texttospeech.frontend.services.tokens.TurkishMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.TurkishVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Phone pattern applier implementation
 */

public class PhonePattern extends AbstractTurkishNumberPatternApplier {
    public static final int MIN_LENGTH_ID = 0;
    public static final int MAX_LENGTH_ID = 1;
    public static final String[] COUNTRY_CODES =
            {"30", "31", "32", "33", "34", "36", "39", "40", "43", "44", "45", "46", "47", "48", "49", "350", "351",
                    "352", "353", "354", "356", "357", "358", "359", "370", "371", "372", "385", "386", "420", "421",
                    "423", "7", "41", "90", "355", "373", "374", "375", "376", "377", "380", "381", "382", "387",
                    "389", "994", "995"};
    /**
     * Both length arrays run parallel to COUNTRY_CODES: index i holds the minimum and maximum
     * digit counts after COUNTRY_CODES[i]. A new code therefore needs an entry at the same
     * position in all three arrays.
     */
    public static final int[] PHONE_NUMBER_MIN_LENGTH =
            {10, 9, 8, 9, 9, 8, 8, 9, 4, 9, 8, 6, 8, 9, 9, 8, 9, 8, 7, 7, 8, 8, 7, 7, 8, 8, 7, 8, 8, 9, 9, 7, 9, 9, 10,
                    8, 8, 8, 9, 6, 8, 9, 8, 8, 8, 8, 9, 9};
    public static final int[] PHONE_NUMBER_MAX_LENGTH =
            {10, 9, 10, 9, 9, 9, 12, 9, 13, 10, 8, 9, 8, 9, 12, 8, 9, 9, 9, 9, 8, 8, 12, 9, 8, 8, 8, 9, 8, 9, 9, 7, 10,
                    9, 10, 9, 8, 8, 9, 6, 9, 9, 10, 8, 8, 8, 9, 9};
    public static final int MIN_PHONE_NUMBER_LENGTH = 6;
    public static final String PHONE_NUMBER_PUNCTUATION_REG = "[()\\-]";
    public static final int MAX_CODE_LENGTH = 3;
    public static final int MIN_CODE_LENGTH = 1;
    public static Map<String, int[]> countryPrefixesMap;
    public final TurkishMetaNumber defaultTurkishNumberMeta = new TurkishMetaNumber(true);

    /**
     * Constructor for base class
     *
     * @param verbalizer verbalizer for replace
     */
    public PhonePattern(final TurkishVerbalizer verbalizer) {
        super(verbalizer);

        init(TextBuilder.of("\\+?\\b(").append(StringUtils.join("|", COUNTRY_CODES)).append(")[\\d+\\s\\-()]{3,}")
                .toString());
        // Every constructor call rebuilds this static map from the same arrays.
        countryPrefixesMap = new HashMap<>();
        for (int i = 0; i < COUNTRY_CODES.length; i++) {
            countryPrefixesMap
                    .put(COUNTRY_CODES[i], new int[]{PHONE_NUMBER_MIN_LENGTH[i], PHONE_NUMBER_MAX_LENGTH[i]});
        }
    }

    /**
     * Allows at most one open bracket at a time and no close before its open: (90) 123 passes,
     * while ((90)) and )90( fail.
     */
    private boolean checkBrackets(final String str) {
        int balance = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '(') {
                balance++;
                if (balance > 1) {
                    return false;
                }
            } else if (str.charAt(i) == ')') {
                balance--;
                if (balance < 0) {
                    return false;
                }
            }
        }
        return balance == 0;
    }

    private int codeLength(final String number) {
        for (int i = MIN_CODE_LENGTH; i <= MAX_CODE_LENGTH; i++) {
            // Looks for a space at index 1, 2 or 3, so the code is the first one to three
            // characters only when a space follows it; returning 4 makes the caller reject the
            // number.
            if (number.charAt(i) == ' ') {
                return i;
            }
        }
        return MAX_CODE_LENGTH + 1;
    }

    private String verbalizePhone(final String number, final boolean hasPlus, final boolean hasEndSpace) {
        final StringBuilder sb = new StringBuilder();

        final String[] parts = number.split(" ");
        if (hasPlus) {
            sb.append("+");
            sb.append(" ");
        }

        sb.append(verbalizer.verbalizeInteger(parts[0], defaultTurkishNumberMeta));
        for (int i = 1; i < parts.length; i++) {
            sb.append(" ");
            sb.append(verbalizer.verbalizeInteger(parts[i], defaultTurkishNumberMeta));
        }
        if (hasEndSpace) {
            sb.append(" ");
        }

        return sb.toString();
    }

    @Override
    public String replace(final Matcher matcher, final String text) {
        String phone = matcher.group(0);

        if (!checkBrackets(phone)) {
            return phone;
        }

        // Recorded before the trim below, because the match can take in trailing whitespace that
        // the spoken form has to restore.
        final boolean hasEndSpace = phone.endsWith(" ");

        String number = phone.replaceAll(PHONE_NUMBER_PUNCTUATION_REG, " ");
        // Counts the characters left once spaces are removed, including a leading plus, which is
        // why the plus branch subtracts one.
        int length = StringUtils.join("", number.split(" ")).length();

        if (length < MIN_PHONE_NUMBER_LENGTH) {
            return phone;
        }

        boolean hasPlus = false;
        if (number.startsWith("+")) {
            number = number.substring(1).trim();
            length--;
            hasPlus = true;
        }

        int codeLen = codeLength(number);
        if (codeLen > MAX_CODE_LENGTH) {
            return phone;
        }

        String code = number.substring(0, codeLen);
        // Example: +90 532 123 45 67 has 12 digits after the plus, with code 90 and 10 digits
        // after it. That lies within the range for 90, from 10 to 10, so it is spoken as a plus
        // followed by each group.
        if (countryPrefixesMap.containsKey(code)
                && (length - codeLen >= countryPrefixesMap.get(code)[MIN_LENGTH_ID] && length - codeLen
                <= countryPrefixesMap.get(code)[MAX_LENGTH_ID])) {
            phone = verbalizePhone(number, hasPlus, hasEndSpace);
        }
        return phone;
    }
}
