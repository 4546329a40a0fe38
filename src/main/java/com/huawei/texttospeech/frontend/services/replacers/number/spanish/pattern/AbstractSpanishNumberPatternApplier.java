package com.huawei.texttospeech.frontend.services.replacers.number.spanish.pattern;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.SpanishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.SpanishVerbalizer;

import java.util.regex.Matcher;

/**
 * Represents pattern applier for spanish number.
 */
public abstract class AbstractSpanishNumberPatternApplier extends AbstractPatternApplier<SpanishVerbalizer> {
    /**
     * Singular neuter metadata, used when no word is present to decide gender.
     */
    public static final SpanishMetaNumber DEFAULT_NUMBER_META = new SpanishMetaNumber(true,
            GenderEuropean.NEUTER);

    /**
     * Shared constructor for subclasses.
     *
     * @param verbalizer to use.
     */
    public AbstractSpanishNumberPatternApplier(SpanishVerbalizer verbalizer) {
        super(verbalizer);
    }

    /**
     * Examine gender, number and expand the number to words, followed by its metric units if present.
     *
     * @param matcher         to use.
     * @param suffix          integer part of the number to verbalize.
     * @param entireGroup     group with the fractional part, if any.
     * @param numberGroup     group of the word that defines the gender.
     * @param metricUnitGroup group of the metric units.
     * @param singular        is numberGroup singular?
     * @return finally expanded string.
     */
    public String matchNumberPattern(Matcher matcher, String suffix, int entireGroup, int numberGroup,
                                    int metricUnitGroup, boolean singular) {
        // A null fraction group selects integer verbalization. Otherwise suffix is the integer
        // part and the group is the fraction; units follow after one space.
        SpanishMetaNumber numberMeta = metaOf(matcher, numberGroup, singular);
        String numberToVerbalize = matcher.group(entireGroup);
        String verbalizedNumber;
        if (null == numberToVerbalize) {
            verbalizedNumber = verbalizer.verbalizeInteger(suffix, numberMeta);
        } else {
            verbalizedNumber = verbalizer.verbalizeFloat(suffix, numberToVerbalize, numberMeta);
        }

        // Every group index passed in must exist in the pattern, or Matcher.group throws.
        String metricUnits = matcher.group(metricUnitGroup);
        if (null == metricUnits) {
            return verbalizedNumber;
        }

        return verbalizedNumber + " " + metricUnits;
    }


    /**
     * Match and expand range like this 20-25.
     *
     * @param matcher     to use, that found in input text.
     * @param leftNumber  -- left number group in input range.
     * @param rightNumber -- right number group in input range.
     * @param numberGroup group of the word that defines the gender.
     * @param metricGroup where the metric units sequence lies.
     * @param singular    number singular of not.
     * @return both verbalized numbers separated by a comma, followed by the metric units if present.
     */
    public String matchRangeNumberPattern(Matcher matcher, int leftNumber, int rightNumber, int numberGroup,
                                         int metricGroup, boolean singular) {
        // Both ends of the range share the same metadata, so they agree in gender and number.
        SpanishMetaNumber numberMeta = metaOf(matcher, numberGroup, singular);

        // Long.parseLong throws on non-digits or values beyond the long range, so both groups must
        // hold plain digits. The result has the form left + " , " + right.
        String left = verbalizer.numberToWords()
                .convert(Long.parseLong(matcher.group(leftNumber)), numberMeta);
        String right = verbalizer.numberToWords()
                .convert(Long.parseLong(matcher.group(rightNumber)), numberMeta);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(left);
        stringBuilder.append(" ");
        stringBuilder.append(",");
        stringBuilder.append(" ");
        stringBuilder.append(right);
        String metricUnits = matcher.group(metricGroup);
        if (null == metricUnits) {
            return stringBuilder.toString();
        }

        stringBuilder.append(" ");
        stringBuilder.append(metricUnits);
        return stringBuilder.toString();
    }

    /**
     * Returns metadata for number.
     *
     * @param matcher     used to retrieve group.
     * @param numberGroup group index.
     * @param singular    flag that define singular of number.
     * @return european meta.
     */
    public SpanishMetaNumber metaOf(Matcher matcher, int numberGroup, boolean singular) {
        // A missing word or a neuter auxiliary word yields neuter. Any other word takes the gender
        // the verbalizer reports for it, and the singular flag passes through unchanged.
        String group = matcher.group(numberGroup);
        if (group == null || SpanishVerbalizer.AUX_WORDS_NEUTER.contains(group)) {
            return new SpanishMetaNumber(singular, GenderEuropean.NEUTER);
        }

        return new SpanishMetaNumber(singular, verbalizer.genderOf(group));
    }
}
