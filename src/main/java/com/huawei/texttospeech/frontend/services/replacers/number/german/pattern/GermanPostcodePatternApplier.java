/*
 * Finds a postcode that follows the keyword PLZ, Postleitzahl or Postleitzahlen and replaces it
 * with its spoken digit sequence, leaving the text between keyword and postcode intact. Both
 * replace overloads do the same work. Each pulls the named postcode group, wraps it in a number
 * sequence entity read in one-digit chunks from the beginning, verbalizes it, and substitutes it
 * inside the full match.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.german.pattern;

import com.huawei.texttospeech.frontend.services.entities.numbersequence.CommonNumberSequenceEntity;
import com.huawei.texttospeech.frontend.services.entities.numbersequence.EndOrBeginning;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

public class GermanPostcodePatternApplier extends AbsGermanPostCodePattern<GermanMetaNumber> {

    public static final int ENTITY_MATCHER_GROUP = 0;
    public static final int CHUNK_SIZE = 1;
    public static final int MAX_NUMBER_DIGITS_TO_READ_AS_WHOLE_NUMBER = 1;
    /**
     * This is a lookbehind, so the keyword itself lies outside the match and stays untouched.
     */
    public static final String POSTCODE_KEYWORD = "(?<=Postleitzahlen|Postleitzahl|PLZ)";
    public static final String POSTCODE_NAMED_GROUP = "postcode";
    /**
     * Matches four to six digits, or three digits, whitespace and two digits, as in "101 15".
     */
    public static final String POSTCODE = String.format(Locale.ROOT,
            "(?<%s>\\d{4,6}|\\d{3}\\s+\\d{2})", POSTCODE_NAMED_GROUP);
    /**
     * Because the gap is lazy, the postcode is taken from the earliest position after the keyword
     * where the postcode pattern fits.
     */
    public static final String POSTCODE_PATTERN =
            String.format(Locale.ROOT, "%s.*?%s", POSTCODE_KEYWORD, POSTCODE);

    public GermanNumberSequenceVerbalizer numberSequenceVerbalizer;

    public GermanPostcodePatternApplier(GermanNumberSequenceVerbalizer numberSequenceVerbalizer) {
        super(POSTCODE_PATTERN, ENTITY_MATCHER_GROUP, GermanVerbalizer.DEFAULT_META_CARDINAL);
        this.numberSequenceVerbalizer = numberSequenceVerbalizer;
    }

    @Override
    public String replace(Matcher matched, GermanMetaNumber meta) {
        String entityToReplace = Utils.getMatcherGroup(matched, POSTCODE_NAMED_GROUP);
        CommonNumberSequenceEntity entity = CommonNumberSequenceEntity.createEntityFromString(
            entityToReplace,
                CHUNK_SIZE,
                EndOrBeginning.BEGINNING,
                MAX_NUMBER_DIGITS_TO_READ_AS_WHOLE_NUMBER);
        String verbalizedPostcode = numberSequenceVerbalizer.verbalize(entity, meta);
        // Group 0 runs from just after the keyword to the end of the postcode, for example ":
        // 10115" for "PLZ: 10115". Every occurrence of the postcode text inside it is swapped for
        // the words.
        return matched.group(ENTITY_MATCHER_GROUP).replace(entityToReplace, verbalizedPostcode);
    }

    @Override
    public String replace(com.huawei.texttospeech.frontend.services.utils.regex.Matcher matched, GermanMetaNumber meta) {
        String entityToReplace = Utils.getMatcherGroup(matched, POSTCODE_NAMED_GROUP);
        CommonNumberSequenceEntity entity = CommonNumberSequenceEntity.createEntityFromString(
                entityToReplace,
                CHUNK_SIZE,
                EndOrBeginning.BEGINNING,
                MAX_NUMBER_DIGITS_TO_READ_AS_WHOLE_NUMBER);
        String verbalizedPostcode = numberSequenceVerbalizer.verbalize(entity, meta);
        return matched.group(ENTITY_MATCHER_GROUP).replace(entityToReplace, verbalizedPostcode);
    }
}
