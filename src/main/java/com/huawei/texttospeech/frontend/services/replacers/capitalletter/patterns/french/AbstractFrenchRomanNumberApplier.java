package com.huawei.texttospeech.frontend.services.replacers.capitalletter.patterns.french;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.constants.RomanNumbers;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * abstract french roman number applier.
 */
public abstract class AbstractFrenchRomanNumberApplier extends AbstractPatternApplier<FrenchVerbalizer> {
    /**
     * the ordinal group index.
     */
    public static final int ORDINAL_GROUP_INDEX = 2;

    /**
     * the roman number group index.
     */
    public static final int ROMAN_NUMBER_GROUP_INDEX = 1;

    /**
     * the default meta.
     */
    public static final FrenchMetaNumber DEFAULT_META = new FrenchMetaNumber();

    /**
     * the roman keys.
     */
    public Set<String> romanKeys;

    /**
     * the initializer of roman keys.
     */
    public abstract void initRomanKeys();

    /**
     * AbstractFrenchRomanNumberApplier constructor.
     *
     * @param verbalizer the verbalizer
     * @param isOrdinal isOrdinal
     */
    public AbstractFrenchRomanNumberApplier(FrenchVerbalizer verbalizer, boolean isOrdinal) {
        super(verbalizer);

        // This runs before any subclass field initializers. An override must not depend on its own
        // class's initialized fields, and it must fill romanKeys before the join below.
        initRomanKeys();
        // For ordinals the suffix is optional, so group 2 may be null. Otherwise the suffix is
        // required.
        String template = isOrdinal ? "%s(%s)%s?%s" : "%s(%s)%s%s";
        init(String.format(
                Locale.ENGLISH,
                template,
                verbalizer.standardPatternStart(),
                StringUtils.join("|", romanKeys),
                verbalizer.ordinalSuffixReg(),
                verbalizer.standardPatternEnd()));
    }

    /**
     * replace.
     *
     * @param matcher the matcher
     * @param input the input
     * @return the result
     */
    @Override
    public String replace(Matcher matcher, String input) {
        // get the roman string
        String roman = matcher.group(ROMAN_NUMBER_GROUP_INDEX);

        // get the ordinal string
        String ordinal = matcher.group(ORDINAL_GROUP_INDEX);

        // get the meta number
        FrenchMetaNumber metaNumber = ordinal == null ? DEFAULT_META : verbalizer.getMetaFromOrdinalSuffix(ordinal);

        // not roman number
        if (roman == null || RomanNumbers.COMMON_ROMAN_NUMBERS.get(roman) == null) {
            // An unrecognised numeral leaves the matched text exactly as it was.
            return matcher.group(0);
        }

        // get the integer string
        String integerString = RomanNumbers.COMMON_ROMAN_NUMBERS.get(roman).toString();

        // verbalize the number
        return verbalizer.verbalizeInteger(integerString, metaNumber);
    }
}
