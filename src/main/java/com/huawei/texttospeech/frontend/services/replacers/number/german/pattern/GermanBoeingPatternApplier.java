/*
 * Rewrites a model designation made of two three-digit numbers, joined by a hyphen or minus sign
 * after the fixed word in PATTERN, into two separately verbalized numbers with a fixed cardinal
 * meta.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.german.pattern;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.entities.numbersequence.CommonNumberSequenceEntity;
import com.huawei.texttospeech.frontend.services.entities.numbersequence.EndOrBeginning;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithFixedMeta;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.regex.Matcher;

/**
 * This class contains special pattern for "Boeing" plane types
 */
public class GermanBoeingPatternApplier extends AbstractPatternApplierWithFixedMeta<GermanMetaNumber> {
    public static final int ENTITY_MATCHER_GROUP = 1;
    public static final int FIRST_NUM_GROUP = 2;
    public static final int SECOND_NUM_GROUP = 3;

    /**
     * Group 1 spans both numbers with the dash, and groups 2 and 3 hold each number. The dash may
     * be an ASCII hyphen or U+2212. For the tail "737-800" the groups are "737-800", "737" and
     * "800".
     */
    public static final String PATTERN = "Boeing\\s*((\\d{3})[\u2212-](\\d{3}))";

    public GermanVerbalizer verbalizer;
    public GermanNumberSequenceVerbalizer numberSequenceVerbalizer;

    public static final GermanMetaNumber META = GermanVerbalizer.DEFAULT_META_CARDINAL;

    public GermanBoeingPatternApplier(
            GermanVerbalizer verbalizer, GermanNumberSequenceVerbalizer numberSequenceVerbalizer) {
        super(StringUtils.join("",
                verbalizer.standardPatternStart(),
                    PATTERN,
                verbalizer.standardPatternEnd()), ENTITY_MATCHER_GROUP, META);
        this.verbalizer = verbalizer;
        this.numberSequenceVerbalizer = numberSequenceVerbalizer;
    }

    /**
     * Ignores the context and always derives the meta from the fixed cardinal META through
     * createMeta, with both flags set to true.
     */
    @Override
    public GermanMetaNumber getContextMeta(TokenizedText input, Matcher matcher) {
        return GermanMetaNumber.createMeta(META, true, true);
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber meta) {
        CommonNumberSequenceEntity firstNum = CommonNumberSequenceEntity.createEntityFromString(
                matcher.group(FIRST_NUM_GROUP), 1, EndOrBeginning.BEGINNING);
        CommonNumberSequenceEntity secondNum = CommonNumberSequenceEntity.createEntityFromString(
                matcher.group(SECOND_NUM_GROUP), 1, EndOrBeginning.BEGINNING);
        // Only the group-1 text inside the whole match is substituted, so the leading word and any
        // text matched by the standard start and end patterns stay. "737-800" becomes the two
        // verbalized numbers joined by one space, and the dash is dropped.
        return matcher.group(0).replace(matcher.group(ENTITY_MATCHER_GROUP),
                numberSequenceVerbalizer.verbalize(firstNum, meta) + " "
                + numberSequenceVerbalizer.verbalize(secondNum, meta));
    }
}
