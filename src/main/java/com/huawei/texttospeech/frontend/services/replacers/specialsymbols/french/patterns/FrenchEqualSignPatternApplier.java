/*
 * Rewrites a word followed by "=" or "≈" into that word plus a French verb phrase that agrees with
 * it. replace takes the word's grammatical number from the noun meta annotator and its gender from
 * the gender annotator's rule-based tag. convert then chooses equality or approximation wording by
 * the sign, and the helpers pick the singular or plural and masculine or feminine form.
 */
package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.french.patterns;

import com.huawei.texttospeech.frontend.services.annotators.french.FrenchNounMetaAnnotator;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Applier for French equal sign
 *
 */
public class FrenchEqualSignPatternApplier extends AbstractFrenchSpecialSymbolPatternApplier {
    public static final int NOUN_INDEX = 1;

    public static final int SIGN_INDEX = 2;

    /**
     * FrenchEqualSignPatternApplier constructor
     *
     * @param frenchVerbalizer an instance of FrenchVerbalizer
     * @param frenchNounMetaAnnotator frenchNounMetaAnnotator
     */
    public FrenchEqualSignPatternApplier(FrenchVerbalizer frenchVerbalizer,
        FrenchNounMetaAnnotator frenchNounMetaAnnotator) {
        super(frenchVerbalizer, frenchNounMetaAnnotator);
        // Group 1 is a run of letters from allCharactersReg and group 2 is the sign, with at most
        // one whitespace between them. The sign is part of the match, so it is replaced by the
        // phrase rather than kept.
        init(String.format(Locale.ENGLISH, "%s([%s]+)\\s?([=\u2248])%s", frenchVerbalizer.standardPatternStart(),
            frenchVerbalizer.allCharactersReg(), frenchVerbalizer.standardPatternEnd()));
    }

    private String convert(String sign, GramNumberEuropean number, GenderEuropean gender) {
        switch (sign) {
            case "=":
                return convertEquality(number, gender);
            case "≈":
                return convertApproximately(number, gender);
            default:
                return "";
        }
    }

    private String convertApproximately(GramNumberEuropean number, GenderEuropean gender) {
        switch (gender) {
            case MASCULINE: {
                // Any number other than SINGULAR, null included, takes the plural wording.
                return (number == GramNumberEuropean.SINGULAR) ? "est presque égal à" : "sont presque égaux à";
            }
            case FEMININE:
                return (number == GramNumberEuropean.SINGULAR) ? "est presque égale à" : "sont presque égales à";
            // Genders other than masculine and feminine give an empty phrase, which leaves only
            // the noun and a trailing space.
            default:
                return "";
        }
    }

    private String convertEquality(GramNumberEuropean number, GenderEuropean gender) {
        switch (gender) {
            case MASCULINE:
                return (number == GramNumberEuropean.SINGULAR) ? "est égal à" : "sont égaux à";
            case FEMININE:
                return (number == GramNumberEuropean.SINGULAR) ? "est égale à" : "sont égales à";
            default:
                return "";
        }
    }

    @Override
    public String replace(Matcher matcher, String sentence) {
        String noun = matcher.group(NOUN_INDEX);
        String sign = matcher.group(SIGN_INDEX);
        GramNumberEuropean number = nounMetaAnnotator.gramNumber(noun);

        // A null gender tag falls back to MASCULINE. For example, a noun tagged feminine and
        // plural followed by "=" becomes "<noun> sont égales à".
        return new StringBuilder().append(noun).append(" ")
            .append(convert(sign, number,
                genderAnnotator.getOovRuleBasedTag(noun) != null ? genderAnnotator.getOovRuleBasedTag(noun)
                    : GenderEuropean.MASCULINE))
            .toString();
    }
}
