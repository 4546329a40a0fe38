/*
 * Reads a word followed by = or ≈ in German text as that word plus a spoken German form of the
 * sign. getContextMeta() decides grammatical number from the word the context fetcher returns to
 * the left of the captured word. replace() reads that number from the meta: = is read as "gleich"
 * in both cases, while ≈ takes a singular or plural form of "ungefähr gleich".
 */
package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.german;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.definiteness.DefinitenessGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

public class GermanEqualSignPatternApplier extends AbstractGermanSpecialSymbolPatternApplier {

    /**
     * Checked with String.matches, so the whole word must be exactly ein, eine or eins in
     * lowercase; "Eine" counts as plural.
     */
    public static final String ONE_REGEX = "ein[es]?";

    public static final int WHOLE_ENTITY = 0;

    public static final int NOUN_INDEX = 1;

    public static final int SIGN_INDEX = 2;

    public static final int LEFT_OFFSET = 1;

    public static final String APPROXIMATE_SIGN_SINGULAR = "ist ungefähr gleich";

    public static final String APPROXIMATE_SIGN_PLURAL = "sind ungefähr gleich";

    public static final String EQUAL_SIGN = "gleich";

    public LinguisticContextFetcher linguisticContextFetcher;

    /**
     * Constructs GermanEqualSignPatternApplier with pattern START([LETTERS]+)\s*([=≈])END
     *
     * @param linguisticContextFetcher linguistic context fetcher
     * @param verbalizer               common verbalizer.
     */
    public GermanEqualSignPatternApplier(LinguisticContextFetcher linguisticContextFetcher,
                                         GermanVerbalizer verbalizer) {
        super(String.format(Locale.ENGLISH,
                "%s([%s]+)\\s*([=≈])%s",
                verbalizer.standardPatternStart(),
                verbalizer.allCharactersReg(),
                verbalizer.standardPatternEnd()),
                WHOLE_ENTITY);

        this.linguisticContextFetcher = linguisticContextFetcher;
    }

    private String convert(String sign, GramNumberEuropean number) {
        // The pattern admits only = or ≈ in the sign group, so matches of this class do not reach
        // the empty default.
        switch (sign) {
            case "=":
                return EQUAL_SIGN;
            case "≈":
                return convertApproximately(number);
            default:
                return "";
        }
    }

    private String convertApproximately(GramNumberEuropean number) {
        return number == GramNumberEuropean.SINGULAR
                ? APPROXIMATE_SIGN_SINGULAR
                : APPROXIMATE_SIGN_PLURAL;
    }

    @Override
    public GermanMetaNumber getContextMeta(TokenizedText text, Matcher entityMatcher) {
        String word = linguisticContextFetcher.fetchLeftContextWord(text, entityMatcher, NOUN_INDEX, LEFT_OFFSET);
        // A missing left word or a form of ein gives singular; any other word, e.g. drei, gives
        // plural. Only the number varies, the other meta fields are fixed.
        GramNumberEuropean number = (
                word != null && !word.matches(ONE_REGEX)
        ) ? GramNumberEuropean.PLURAL : GramNumberEuropean.SINGULAR;
        return new GermanMetaNumber(true, number, GenderEuropean.FEMININE,
                CaseGerman.NOMINATIV, DefinitenessGerman.INDEFINITE, false);
    }

    @Override
    public String replace(Matcher entityMatcher, GermanMetaNumber meta) {
        // With captured word X and ≈, singular meta gives "X ist ungefähr gleich" and plural "X
        // sind ungefähr gleich"; with = both give "X gleich".
        return entityMatcher.group(NOUN_INDEX)
                + " "
                + convert(entityMatcher.group(SIGN_INDEX), meta.getNumber());
    }
}
