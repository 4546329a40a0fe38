/*
 * Rewrites phone numbers that begin with one of a fixed list of country calling codes as spoken
 * digit sequences through the Malay verbalizer. The constructor builds the search regex from
 * COUNTRY_CODES and fills a map from each code to its length range. replace returns the match
 * unchanged in four cases: its brackets do not pair up, it has fewer than six digit-and-plus
 * characters, its first group is longer than three characters or is not a listed code, or the
 * remaining digits fall outside that code's range.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.malay.pattern;

import com.huawei.texttospeech.frontend.services.tokens.MalayMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.MalayVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * This class is used to process phone numbers for Malay text.
 */
public class PhonePattern extends AbstractMalayNumberPatternApplier {
    public static final int MIN_PHONE_NUMBER_LENGTH = 6;
    /**
     * Each of these two values does two jobs. As an index, 0 picks the minimum and 1 the maximum
     * in a map value. As an offset, 0 is where the code starts and 1 is the length of the leading
     * plus sign.
     */
    public static final int MIN_LENGTH_ID = 0;
    public static final int MAX_LENGTH_ID = 1;
    public static final int MAX_CODE_LENGTH = 3;
    public static final int MIN_CODE_LENGTH = 1;
    public static final String PHONE_NUMBER_PUNCTUATION_REG = "[()\\-]";

    /**
     * These codes are parallel with the two length arrays below, 48 entries each. Position i of
     * those arrays bounds the digit count after COUNTRY_CODES[i], so a new code needs an entry at
     * the same position in all three.
     */
    public static final String[] COUNTRY_CODES = {"30", "31", "32", "33", "34", "36", "39", "40", "43", "44", "45",
            "46", "47", "48", "49", "350", "351", "352", "353", "354", "356", "357", "358", "359", "370", "371", "372",
            "385", "386", "420", "421", "423", "7", "41", "90", "355", "373", "374", "375", "376", "377", "380", "381",
            "382", "387", "389", "994", "995"};

    // Minimum length of the number after the country code
    public static final int[] PHONE_NUMBER_MIN_LENGTH = {10, 9, 8, 9, 9, 8, 8, 9, 4, 9, 8, 6, 8, 9, 9, 8, 9, 8, 7, 7, 8,
            8, 7, 7, 8, 8, 7, 8, 8, 9, 9, 7, 10, 9, 10, 8, 8, 8, 9, 6, 8, 9, 8, 8, 8, 8, 9, 9};

    // Maximum length of the number after the country code
    public static final int[] PHONE_NUMBER_MAX_LENGTH = {10, 9, 10, 9, 9, 9, 12, 9, 13, 10, 8, 9, 8, 9, 12, 8, 9, 9, 9,
            9, 8, 8, 12, 9, 8, 8, 8, 9, 8, 9, 9, 7, 10, 9, 10, 9, 8, 8, 9, 6, 9, 9, 10, 8, 8, 8, 9, 9};

    /**
     * The map is static, so all instances share it, and each constructor refills it with the same
     * {min, max} pairs.
     */
    public static Map<String, int[]> countryPrefixesMap;

    public final MalayMetaNumber defaultMalayNumberMeta = new MalayMetaNumber(true);


    public PhonePattern(MalayVerbalizer malayVerbalizer) {
        super(malayVerbalizer);
        init("\\+?\\b(" + StringUtils.join("|", COUNTRY_CODES) + ")[\\d+\\s\\-()]{3,}");
        countryPrefixesMap = new HashMap<>();
        for (int i = 0; i < COUNTRY_CODES.length; i++) {
            countryPrefixesMap.put(COUNTRY_CODES[i], new int[]{PHONE_NUMBER_MIN_LENGTH[i], PHONE_NUMBER_MAX_LENGTH[i]});
        }
    }

    /**
     * Returns true only when the brackets pair up without nesting. "(12) (34)" passes, while
     * "((1))", ")1(" and "(12" each fail.
     */
    private boolean checkBrackets(String phoneNumber) {
        int bracketsCount = 0;
        boolean hasOnlyOneBracket = false;
        for (int i = 0; i < phoneNumber.length(); i++) {
            if (phoneNumber.charAt(i) == '(') {
                bracketsCount++;
                if (bracketsCount > 1) {
                    return hasOnlyOneBracket;
                }
            } else if (phoneNumber.charAt(i) == ')') {
                bracketsCount--;
                if (bracketsCount < 0) {
                    return hasOnlyOneBracket;
                }
            }
        }
        if (bracketsCount == 0) {
            hasOnlyOneBracket = true;
        }
        return hasOnlyOneBracket;
    }

    /**
     * Returns the index of the first space among positions 1 to 3, which is the length of a
     * leading group of one to three characters. With no space there it returns 4, which replace
     * rejects. The length check in replace guarantees the string has at least four characters.
     */
    private int codeLength(String phoneNumber) {
        for (int i = MIN_CODE_LENGTH; i <= MAX_CODE_LENGTH; i++) {
            if (phoneNumber.charAt(i) == ' ') {
                return i;
            }
        }
        return MAX_CODE_LENGTH + MIN_CODE_LENGTH;
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String originalNumber = matcher.group(0);
        if (!checkBrackets(originalNumber)) {
            return originalNumber;
        }

        // The regex tail can take a trailing space, so the space is put back after verbalizing to
        // keep the next word separate.
        boolean endWithSpace = originalNumber.endsWith(" ");
        String normalizedNumber = originalNumber.replaceAll(PHONE_NUMBER_PUNCTUATION_REG, " ");
        String[] str = normalizedNumber.split(" ");

        String phoneNumber = StringUtils.join("", str);
        int phoneNumberLength = phoneNumber.length();

        if (phoneNumberLength < MIN_PHONE_NUMBER_LENGTH) {
            return originalNumber;
        }

        boolean phoneIDSymbol = false;
        if (normalizedNumber.startsWith("+")) {
            // Drops the plus from the text, the digits and the count, so the code starts at the
            // first character and every length counts digits only.
            normalizedNumber = normalizedNumber.substring(MAX_LENGTH_ID).trim();
            phoneNumberLength = phoneNumberLength - MAX_LENGTH_ID;
            phoneNumber = phoneNumber.substring(MAX_LENGTH_ID);
            phoneIDSymbol = true;
        }

        int codeLength = codeLength(normalizedNumber);

        if (codeLength > MAX_CODE_LENGTH) {
            return originalNumber;
        }

        String codeNumber = normalizedNumber.substring(MIN_LENGTH_ID, codeLength);

        // Example: "+44 20 7946 0958" leaves 12 digits once the plus is dropped, and the space at
        // index 2 gives code "44". That leaves 10 remaining digits, inside the {9, 10} stored for
        // "44", so the number is verbalized. "+442079460958" has no space after the code, so
        // codeLength returns 4 and the text stays as written.
        if (countryPrefixesMap.containsKey(codeNumber)) {
            int otherNumberLength = phoneNumberLength - codeLength;
            if (otherNumberLength < countryPrefixesMap.get(codeNumber)[MIN_LENGTH_ID] || otherNumberLength >
                    countryPrefixesMap.get(codeNumber)[MAX_LENGTH_ID]) {
                return originalNumber;
            }
        } else {
            return originalNumber;
        }

        originalNumber = (phoneIDSymbol ? "+ " : "") + ((MalayVerbalizer)verbalizer).verbalizeIntegerAsSequence(phoneNumber, 1, defaultMalayNumberMeta);

        if (endWithSpace) {
            originalNumber += " ";
        }
        return originalNumber;
    }
}
