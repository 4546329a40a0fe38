/*
 * Reads Roman numerals such as "XIV" as German numbers, and as ordinals when the verbalizer's
 * ordinal suffix follows. The constructor builds one alternation from the multi-letter keys of
 * RomanNumbers.COMMON_ROMAN_NUMBERS. replace looks up the matched numeral's value and verbalizes
 * it.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.german.pattern;

import com.huawei.hms.mlkit.tts.synthesis.StringHelper;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.utils.constants.RomanNumbers;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

public class GermanRomanNumberApplier extends AbstractPatternApplier<GermanVerbalizer> {
    public static final int ROMAN_NUMBER_GROUP_INDEX = 1;

    public static final int ORDINAL_GROUP_INDEX = 2;

    public GermanRomanNumberApplier(final GermanVerbalizer verbalizer) {
        super(verbalizer);
        // Ordered by Utils.lengthComparator, and the regex tries the alternatives in this order.
        final Set<String> commonRomanNumbers = new TreeSet<>(Utils.lengthComparator());
        for (final String num: RomanNumbers.COMMON_ROMAN_NUMBERS.keySet()) {
            // Single-letter keys are left out, so a lone one-letter numeral never matches.
            if (num.length() > 1) {
                commonRomanNumbers.add(num);
            }
        }
        final String pattern = StringHelper.appendPatternEnd(verbalizer,
                new StringBuilder().append(verbalizer.standardPatternStart()).append("(%s)(%s)?"));
        // The two %s slots take the numeral alternation and the ordinal suffix regex.
        init(String.format(Locale.ENGLISH, pattern, StringUtils.join("|", commonRomanNumbers),
                verbalizer.ordinalSuffixReg()));
    }

    @Override
    public String replace(final Matcher matched, final String meta) {
        String romanNumber = matched.group(ROMAN_NUMBER_GROUP_INDEX);
        // A set group 2 means the ordinal suffix was present.
        GermanMetaNumber metaNumber = matched.group(ORDINAL_GROUP_INDEX) != null
            ? GermanMetaNumber.createOrdinal()
            : new GermanMetaNumber();
        if (romanNumber != null && RomanNumbers.COMMON_ROMAN_NUMBERS.get(romanNumber) != null) {
            String standardNumber = RomanNumbers.COMMON_ROMAN_NUMBERS.get(romanNumber).toString();
            return verbalizer.verbalizeInteger(standardNumber, metaNumber);
        }
        // If the numeral has no entry in the map, the match is returned unchanged.
        return matched.group();
    }
}
