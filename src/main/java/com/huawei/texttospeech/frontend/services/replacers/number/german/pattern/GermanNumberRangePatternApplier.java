/*
 * Verbalizes two numbers joined by a hyphen or en dash, optionally preceded by "zwischen", as
 * German words. getContextMeta supplies a cardinal meta whose quantifying flag is inferred from
 * the surrounding text. replace verbalizes each endpoint with that meta through
 * GermanComposedNumberEntity. A range whose first value is not below the second is left as
 * written.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.german.pattern;

import com.huawei.hms.mlkit.tts.synthesis.StringHelper;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.annotators.german.GermanGenderAnnotator;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.replacers.number.german.GermanPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.floatnumber.german.GermanComposedNumberEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Matcher;

public class GermanNumberRangePatternApplier extends GermanPatternApplierWithMeta {
    public static final int ENTITY_MATCHER_GROUP = 0;

    public static final int ANOTHER_RANGE_GROUP = 1;

    public static final int FIRST_NUM_GROUP = 2;

    public static final int SECOND_NUM_GROUP = 6;

    public static final String ZWISCHEN_PATTERN = "(zwischen)?";

    /**
     * Group 1 is the optional "zwischen", and groups 2 and 6 are the two whole numbers. Each
     * number allows a sign, one dot group and one comma group, as in "1.000,5".
     */
    public static final String RANGE_PATTERN = String.format(Locale.ROOT,
            "%s\\s*%s\\s*[-\u2013]\\s*%s",
            ZWISCHEN_PATTERN,
            "((-?\\d+)(\\.\\d+)?(,\\d+)?)",
            "((-?\\d+)(\\.\\d+)?(,\\d+)?)");

    public static final GermanMetaNumber META = GermanVerbalizer.DEFAULT_META_CARDINAL;

    public GermanVerbalizer verbalizer;

    public GermanNumberSequenceVerbalizer numberSequenceVerbalizer;

    public GermanNumberRangePatternApplier(GermanVerbalizer verbalizer,
                                           GermanNumberSequenceVerbalizer numberSequenceVerbalizer,
                                           LinguisticContextFetcher linguisticContextFetcher,
                                           GermanGenderAnnotator germanGenderAnnotator) {
        super(verbalizer,
                StringUtils.join("",
                        verbalizer.standardPatternStart(),
                        RANGE_PATTERN,
                        verbalizer.standardPatternEnd()),
                ENTITY_MATCHER_GROUP,
                linguisticContextFetcher,
                germanGenderAnnotator);
        this.verbalizer = verbalizer;
        this.numberSequenceVerbalizer = numberSequenceVerbalizer;
    }

    /**
     * Parses the digit string, which may hold a comma fraction, into a composed number and
     * verbalizes it with the given meta.
     */
    private String getVerbalizedNumber(String number, GermanMetaNumber meta) {
        return GermanComposedNumberEntity
                .parseFromString(number, verbalizer, numberSequenceVerbalizer).verbalize(meta);
    }

    @Override
    public GermanMetaNumber getContextMeta(TokenizedText text, Matcher matcher) {
        return GermanMetaNumber.createMeta(
                META,
                true,
                inferIsQuantifyingNumberFromContext(text, matcher));
    }

    @Override
    public String replace(Matcher matched, GermanMetaNumber meta) {
        // Dots are removed as thousands separators before verbalizing and comparing, so "1.000,5"
        // becomes "1000,5".
        String firstNumber = matched.group(FIRST_NUM_GROUP).replace(".", "");
        String lastNumber = matched.group(SECOND_NUM_GROUP).replace(".", "");
        // The comma becomes a dot only for Double.parseDouble, so "1000,5" compares as 1000.5.
        if (Double.parseDouble(firstNumber.replace(",", "."))
                >= Double.parseDouble(lastNumber.replace(",", "."))) {
            // Equal or descending pairs such as "5-5" or "7-3" keep their original text.
            return matched.group();
        }
        String firstNumberVerbalized = getVerbalizedNumber(firstNumber, meta);
        String lastNumberVerbalized = getVerbalizedNumber(lastNumber, meta);
        String anotherRange = matched.group(ANOTHER_RANGE_GROUP);

        // With "zwischen" the words are joined as "zwischen X und Y"; otherwise the verbalizer's
        // range wording is used. Both branches build on StringHelper.builderOf(" ").
        return anotherRange != null
                ? StringHelper.builderOf(" ").append(
                StringUtils.join(" ", anotherRange, firstNumberVerbalized, "und", lastNumberVerbalized)).toString()
                : StringHelper.builderOf(" ").append(
                verbalizer.verbalizeRange(firstNumberVerbalized, lastNumberVerbalized)).toString();
    }
}
