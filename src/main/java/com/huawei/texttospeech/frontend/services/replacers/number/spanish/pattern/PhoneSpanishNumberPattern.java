/*
 * Rewrites phone numbers whose leading digits match a country code in the phone dictionary from
 * the verbalizer context. The code and the rest of the number are read separately through the
 * sequence verbalizer. The same dictionary supplies the alternation in the search regex and the
 * allowed length of the digits after each code. replace strips separators and a leading plus, then
 * tries one-, two- and three-digit prefixes in turn and uses the first whose remainder length
 * fits. If none fits, the match is returned unchanged.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.spanish.pattern;

import com.huawei.texttospeech.frontend.services.entities.numbersequence.CommonNumberSequenceEntity;
import com.huawei.texttospeech.frontend.services.entities.numbersequence.EndOrBeginning;
import com.huawei.texttospeech.frontend.services.tokens.SpanishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.SpanishVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.spanish.SpanishNumberSequenceVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * This class is used to process phone numbers for Spanish text.
 */
public class PhoneSpanishNumberPattern extends AbstractSpanishNumberPatternApplier {
    public static final int MIN_PHONE_NUMBER_LENGTH = 6;
    public static final int MIN_CODE_NUMBER_LENGTH = 1;
    public static final int MAX_CODE_NUMBER_LENGTH = 3;
    public static final String PHONE_NUMBER_PUNCTUATION_REG = "[()\\-]";
    public static final int MIN_LENGTH_ID = 0;
    public static final int MAX_LENGTH_ID = 1;
    /**
     * The map is static, so all instances share it, and each constructor replaces it with the
     * context's dictionary. Each value is a list with the minimum at index 0 and the maximum at
     * index 1.
     */
    public static Map<String, List<Integer>> mCountryPrefixesMap;
    public final SpanishNumberSequenceVerbalizer sequenceVerbalizer;
    public static final SpanishMetaNumber DEFAULT_META = new SpanishMetaNumber(true,
            GenderEuropean.NEUTER);

    /**
     * Creates pattern an initialize regular expression.
     * @param verbalizer we use for create numeric word for validate country with code
     * @param spanishNumberSequenceVerbalizer we use for verbalize whole phone number
     */
    public PhoneSpanishNumberPattern(SpanishVerbalizer verbalizer,
                                     SpanishNumberSequenceVerbalizer spanishNumberSequenceVerbalizer) {
        super(verbalizer);
        // The final lookbehind makes a match end on a non-space character, so a trailing space
        // stays outside it.
        init(
                "\\+?\\b("
                        + StringUtils.join("|", verbalizer.context().phoneDict().keySet())
                        + ")[\\d+\\s\\-()]{3,}(?<!\\s)");
        mCountryPrefixesMap = verbalizer.context().phoneDict();
        this.sequenceVerbalizer = spanishNumberSequenceVerbalizer;
    }

    @Override
    public String replace(Matcher matcher, String input) {
        String originalNumber = matcher.group(0);

        String[] chunks = originalNumber.split(" ");

        // Removes spaces, brackets and dashes, leaving the digits plus any leading plus sign,
        // which still counts toward the six-character minimum.
        String phoneNumber = StringUtils.join("", chunks);
        phoneNumber = phoneNumber.replaceAll(PHONE_NUMBER_PUNCTUATION_REG, "");
        int phoneNumberLength = phoneNumber.length();

        if (phoneNumberLength < MIN_PHONE_NUMBER_LENGTH) {
            return originalNumber;
        }

        boolean phoneIDSymbol = false;
        if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.substring(MAX_LENGTH_ID);
            phoneIDSymbol = true;
        }

        // The shortest dictionary prefix with a fitting remainder wins. At least five characters
        // remain after the plus is removed, so these substrings stay in range. For example, if the
        // dictionary held {9, 9} for "34" and had no "3", then "+34 912 345 678" would be read as
        // "34" followed by nine digits.
        for (int codeLength = MIN_CODE_NUMBER_LENGTH; codeLength <= MAX_CODE_NUMBER_LENGTH; codeLength++) {
            String codeNumber = phoneNumber.substring(MIN_LENGTH_ID, codeLength);
            String otherNumber = phoneNumber.substring(codeLength);

            if (!mCountryPrefixesMap.containsKey(codeNumber)) {
                continue;
            }

            if (otherNumber.length() < mCountryPrefixesMap.get(codeNumber).get(MIN_LENGTH_ID)
                    || otherNumber.length() > mCountryPrefixesMap.get(codeNumber).get(MAX_LENGTH_ID)) {
                continue;
            }
            // The code is passed with its own length as the grouping size, so it stays one group,
            // while the rest is passed with size 1.
            String verbalizedCodeNumber = sequenceVerbalizer.verbalize(
                    CommonNumberSequenceEntity.createEntityFromString(codeNumber, codeLength,
                            EndOrBeginning.BEGINNING), DEFAULT_META);
            String verbalizedOtherNumber = sequenceVerbalizer.verbalize(
                    CommonNumberSequenceEntity.createEntityFromString(otherNumber, MAX_LENGTH_ID,
                            EndOrBeginning.BEGINNING), DEFAULT_META);

            if (phoneIDSymbol) {
                return "+ " + verbalizedCodeNumber + " " + verbalizedOtherNumber;
            } else {
                return verbalizedCodeNumber + " " + verbalizedOtherNumber;
            }
        }
        return originalNumber;
    }
}
