/*
 * Inflects the German definite article by number, gender and case through a lookup table. The
 * constructor first fills gramFeaturePackToInflectedForm, an outer map keyed by the normal form
 * "der" whose inner map goes from a feature key string to the article form. Only then does it
 * derive definiteArticleRegex from that table's values, so these two steps must keep this order.
 * getSingularInflectedForm, getPluralInflectedForm, getDefiniteArticleInflectedForm and
 * getDefiniteArticleByCase all route through the single lookup in getInflectedForm. Words other
 * than "der" pass through unchanged.
 */
package com.huawei.texttospeech.frontend.services.grammar.german;

import com.huawei.hms.mlkit.tts.synthesis.InflectionUtil;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.definiteness.DefinitenessGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenumsets.german.GermanGrammaticalNounMeta;
import com.huawei.texttospeech.frontend.services.utils.FileUtils;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 所有的限定词和冠词
 * A determiner is a word used to limit (determine) the reference of a primary entity : As well as the article,
 * which prototypically has an anaphoric (backward-pointing) or non-specific (generic) meaning,
 * determiners include possessive determiners as well as demonstrative determiners (both of which have anaphoric meaning),
 * and quantifying words like many,
 * few or several.
 */
public class GermanDeterminerInflector extends GermanAbstractInflector {
    public static final String DIE = "die";

    public static final String DER = "der";
    public static final String DEFINITE_ARTICLE_NORMAL_FORM = "der";

    public static final String DEN = "den";
    public static final String DAS = "das";
    public static final String DEM = "dem";
    public static final String DES = "des";
    /**
     * The outer key is the determiner's normal form and the inner key is a feature string from
     * InflectionUtil.buildMetaKey. Only "der" has an entry, holding 24 forms (2 numbers × 3
     * genders × 4 cases).
     */
    public Map<String, Map<String, String>> gramFeaturePackToInflectedForm;

    public String definiteArticleRegexStr;

    public Pattern definiteArticleRegex;

    /**
     * initGramFeaturePackToInflectedForm must run first. setDefiniteArticleRegex reads the "der"
     * inner map, which does not exist before that call, so getting it would return null and addAll
     * would throw a NullPointerException.
     */
    public GermanDeterminerInflector() {
        initGramFeaturePackToInflectedForm();
        setDefiniteArticleRegex();
    }

    @Override
    public String getNormalForm(String rawInflectedForm) {
        // Returned as given; no inflected article is mapped back to "der".
        return rawInflectedForm;
    }

    /**
     * Returns the singular masculine definite article for the given case.
     */
    public String getDefiniteArticleByCase(CaseGerman caseGerman) {
        // Number, gender and definiteness are fixed to singular, masculine and definite, so only
        // the case varies. DATIV reaches the key built for the singular masculine dative and
        // returns "dem"; GENITIV returns "des".
        GramNumberEuropean number = GramNumberEuropean.SINGULAR;
        GenderEuropean gender = GenderEuropean.MASCULINE;
        DefinitenessGerman definitiveness = DefinitenessGerman.DEFINITE;

        GermanMetaNumber gramMeta = new GermanMetaNumber(
                false,
                number, gender, caseGerman, definitiveness);
        return getDefiniteArticleInflectedForm(gramMeta);
    }

    public String getDefiniteArticleNormalForm() {
        return DEFINITE_ARTICLE_NORMAL_FORM;
    }

    private void setDefiniteArticleRegex() {
        Map<String, String> formToPuconj = gramFeaturePackToInflectedForm.get(DEFINITE_ARTICLE_NORMAL_FORM);
        // Collecting the 24 table values in a set leaves the six distinct articles der, die, das,
        // den, dem and des.
        Set<String> conjForms = new HashSet<>();
        conjForms.addAll(formToPuconj.values());

        // All six alternatives are three letters long and none is a prefix of another, so the
        // unspecified set order in the joined alternation does not change what matches at a given
        // position. The group has no anchors or word boundaries, so find() also matches these
        // letters inside longer words.
        definiteArticleRegexStr = "(" + StringUtils.join("|", conjForms) + ")";
        definiteArticleRegex = Pattern.compile(definiteArticleRegexStr);
    }

    private void initGramFeaturePackToInflectedForm() {

        // Each inner key is the string from InflectionUtil.buildMetaKey with a false first flag,
        // then number, gender, case and definiteness. getInflectedForm looks up with
        // gramFeaturePack.toString(), so a form is found only when that string equals the key
        // built here.
        gramFeaturePackToInflectedForm = new HashMap<String, Map<String, String>>();
        gramFeaturePackToInflectedForm.put(DEFINITE_ARTICLE_NORMAL_FORM, new HashMap<String, String>());
        Map<String, String> gfp2form4der = gramFeaturePackToInflectedForm.get(DEFINITE_ARTICLE_NORMAL_FORM);
        // The local variables are reassigned between puts, and each put uses the values they hold
        // at that point, so moving a block changes which key it fills. Definiteness stays DEFINITE
        // for all 24 entries.
        GramNumberEuropean number = GramNumberEuropean.SINGULAR;
        // masculine
        GenderEuropean gender = GenderEuropean.MASCULINE;
        CaseGerman gramCase = CaseGerman.NOMINATIV;
        DefinitenessGerman definitiveness = DefinitenessGerman.DEFINITE;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "der");
        // feminine
        gender = GenderEuropean.FEMININE;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "die");
        // neuter
        gender = GenderEuropean.NEUTER;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "das");

        // akkusativ
        // masculine
        gender = GenderEuropean.MASCULINE;
        gramCase = CaseGerman.AKKUSATIV;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "den");
        // feminine
        gender = GenderEuropean.FEMININE;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "die");
        // neuter
        gender = GenderEuropean.NEUTER;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "das");

        // dativ
        // masculin
        gender = GenderEuropean.MASCULINE;
        gramCase = CaseGerman.DATIV;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "dem");
        // feminin
        gender = GenderEuropean.FEMININE;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "der");
        // neutrum
        gender = GenderEuropean.NEUTER;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "dem");

        // Genitiv
        // masculine
        gender = GenderEuropean.MASCULINE;
        gramCase = CaseGerman.GENITIV;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "des");
        // fem
        gender = GenderEuropean.FEMININE;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "der");
        // neut
        gender = GenderEuropean.NEUTER;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "des");

        // plural
        number = GramNumberEuropean.PLURAL;

        // nominativ

        gender = GenderEuropean.MASCULINE;
        // In the plural all three genders share one form per case: die, die, den and der for
        // nominative, accusative, dative and genitive.
        gramCase = CaseGerman.NOMINATIV;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "die");

        gender = GenderEuropean.FEMININE;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "die");

        gender = GenderEuropean.NEUTER;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "die");
        // akkusativ

        gender = GenderEuropean.MASCULINE;
        gramCase = CaseGerman.AKKUSATIV;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "die");

        gender = GenderEuropean.FEMININE;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "die");

        gender = GenderEuropean.NEUTER;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "die");
        // dativ

        gender = GenderEuropean.MASCULINE;
        gramCase = CaseGerman.DATIV;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "den");

        gender = GenderEuropean.FEMININE;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "den");

        gender = GenderEuropean.NEUTER;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "den");
        // genitiv

        gender = GenderEuropean.MASCULINE;
        gramCase = CaseGerman.GENITIV;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "der");

        gender = GenderEuropean.FEMININE;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "der");

        gender = GenderEuropean.NEUTER;
        gfp2form4der.put(InflectionUtil.buildMetaKey(false, number, gender, gramCase, definitiveness), "der");
    }

    public Pattern getDefiniteArticleRegex() {
        return definiteArticleRegex;
    }

    public String getDefiniteArticleRegexStr() {
        return definiteArticleRegexStr;
    }

    /**
     * Number is carried inside gramFeaturePack, so the plural and singular methods use the same
     * key lookup.
     */
    @Override
    public String getPluralInflectedForm(String determiner, GermanGrammaticalNounMeta gramFeaturePack) {
        return getInflectedForm(determiner, gramFeaturePack);
    }

    @Override
    public String getSingularInflectedForm(String determiner, GermanGrammaticalNounMeta gramFeaturePack) {
        return getInflectedForm(determiner, gramFeaturePack);
    }

    public String getDefiniteArticleInflectedForm(GermanGrammaticalNounMeta gramFeaturePack) {
        return getInflectedForm(DEFINITE_ARTICLE_NORMAL_FORM, gramFeaturePack);
    }

    @Override
    public String getInflectedForm(String definiteArticle, GermanGrammaticalNounMeta gramFeaturePack) {
        // A determiner with no table, meaning anything other than "der", is returned as given.
        if (!gramFeaturePackToInflectedForm.containsKey(definiteArticle)) {
            return definiteArticle;
        }
        Map<String, String> featurePack2Conjugation = gramFeaturePackToInflectedForm.get(definiteArticle);
        // The article itself is passed as the fallback value, so a feature key missing from the
        // inner map yields "der".
        String conj = FileUtils.getOrDefault(featurePack2Conjugation, gramFeaturePack.toString(), definiteArticle);
        return conj;
    }

}
