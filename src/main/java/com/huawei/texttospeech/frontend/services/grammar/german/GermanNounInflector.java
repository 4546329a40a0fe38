/*
 * Inflects German nouns for number and case. getInflectedForm sends singular requests to
 * getSingularInflectedForm, which changes only genitive forms found in a small month dictionary.
 * Plural requests go to getPluralInflectedForm, which builds a base plural from the inflection
 * type the annotator assigns to the singular and, for the dative, adds a further ending.
 * getNormalForm strips a trailing -en or -n.
 */
package com.huawei.texttospeech.frontend.services.grammar.german;

import com.huawei.hms.mlkit.tts.synthesis.InflectionUtil;
import com.huawei.texttospeech.frontend.services.annotators.german.GermanInflectionTypeAnnotator;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.inflectiontype.GermanInflectionType;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenumsets.german.GermanGrammaticalNounMeta;
import com.huawei.texttospeech.frontend.services.verbalizers.common.DictVerbalizer;

import java.util.HashMap;
import java.util.regex.Pattern;

public class GermanNounInflector extends GermanAbstractInflector {
    public final String endingN = "n";
    public final String endingEN = "en";

    public final String endingE = "e";
    public final String endingS = "s";
    public final String endingER = "er";
    public final String endingR = "r";
    public final String endingL = "l";

    /**
     * Each inflector creates its own annotator. getNonDativePlural asks it for each singular's
     * inflection type, and a null tag selects the default -n/-en rule.
     */
    public GermanInflectionTypeAnnotator inflectionTypeAnnotator = new GermanInflectionTypeAnnotator();

    public Pattern sEndingWords;

    /**
     * special germanMap to return correct genitive singular form for months.
     */
    public final DictVerbalizer singularWordToGenitivSingularForm = new DictVerbalizer(
            new HashMap<String, String>() {
                public static final long serialVersionUID = -1051845478426055787L;
                {
                    // Only these six month names get a genitive -s. getSingularInflectedForm
                    // consults this dictionary only for the genitive.
                    put("Januar", "Januars");
                    put("Februar", "Februars");
                    put("September", "Septembers");
                    put("Oktober", "Oktobers");
                    put("November", "Novembers");
                    put("Dezember", "Dezembers");
                }
            });

    @Override
    public String getNormalForm(String rawInflectedForm) {
        // The -en check comes before -n, so "Frauen" loses both letters and becomes "Frau"; with
        // the order reversed it would become "Fraue".
        if (rawInflectedForm.endsWith(endingEN)) {
            return rawInflectedForm.substring(0, rawInflectedForm.length() - 2);
        } else if (rawInflectedForm.endsWith(endingN)) {
            return rawInflectedForm.substring(0, rawInflectedForm.length() - 1);
        }
        return rawInflectedForm;
    }

    @Override
    public String getPluralInflectedForm(String word, GermanGrammaticalNounMeta gramFeaturePack) {
        CaseGerman gramCase = gramFeaturePack.getCase();

        if (gramCase == CaseGerman.DATIV) {
            return getDativePlural(word, gramFeaturePack);
        }

        return getNonDativePlural(word, gramFeaturePack);
    }

    /**
     * The dative plural is the plural form with the dative ending added.
     */
    private String getDativePlural(String singular, GermanGrammaticalNounMeta nominativGramMeta) {
        // The default rule turns "Frau" into "Frauen", and the trailing n blocks any further
        // ending. A word tagged E_PLURAL such as "Tag" gives "Tage" and then "Tagen".
        String plural = getNonDativePlural(singular, nominativGramMeta);
        return addDativeEnding(plural);
    }

    /**
     * Adds -n after -e/-l/-r and -en otherwise, unless the plural already ends in -n or -s.
     */
    private String addDativeEnding(String plural) {
        // A plural already ending in -n or -s gets nothing more; "Kinder" becomes "Kindern", and other
        // endings take "en".
        if (plural.endsWith("n") || plural.endsWith("s")) {
            return plural;
        }
        if (plural.endsWith("e") || plural.endsWith("l") || plural.endsWith("r")) {
            return InflectionUtil.appendSuffix(plural, "n");
        }
        return InflectionUtil.appendSuffix(plural, "en");
    }

    private String getNonDativePlural(String singular, GermanGrammaticalNounMeta gramFeaturePack) {
        GermanInflectionType inflectionType = inflectionTypeAnnotator.getTag(singular);
        CaseGerman gramCase = gramFeaturePack.getCase();

        // Each recognised tag returns at once; only a null tag, or a tag not listed here, reaches
        // the default rule below.
        if (inflectionType != null) {
            if (inflectionType == GermanInflectionType.INVARIABLE) {
                return singular;
            } else if (inflectionType == GermanInflectionType.S_PLURAL) {
                return InflectionUtil.appendSuffix(singular, "s");
            } else if (inflectionType == GermanInflectionType.INNEN_GEMINATION_PLURAL) {
                return InflectionUtil.appendSuffix(singular, "n", "en");
            } else if (inflectionType == GermanInflectionType.E_PLURAL) {
                return InflectionUtil.appendSuffix(singular, "e");
            } else if (inflectionType == GermanInflectionType.R_ER_PLURAL) {
                // A singular ending in -e takes only -r and others take -er, so "Kind" becomes
                // "Kinder".
                if (singular.endsWith("e")) {
                    return InflectionUtil.appendSuffix(singular, "r");
                } else {
                    return InflectionUtil.appendSuffix(singular, "er");
                }
            } else if (inflectionType == GermanInflectionType.UMLAUT_PLURAL) {
                // UMLAUT_PLURAL returns the singular unchanged. E_UMLAUT_PLURAL and
                // R_ER_UMLAUT_PLURAL add the same endings as their non-umlaut counterparts, and no
                // vowel is changed in this method.
                return singular;

            } else if (inflectionType == GermanInflectionType.E_UMLAUT_PLURAL) {
                return InflectionUtil.appendSuffix(singular, "e");
            } else if (inflectionType == GermanInflectionType.R_ER_UMLAUT_PLURAL) {
                if (singular.endsWith("e")) {
                    return InflectionUtil.appendSuffix(singular, "r");
                } else {
                    return InflectionUtil.appendSuffix(singular, "er");
                }
            }
        }

        // This is the default for untagged words: "Blume" becomes "Blumen" and "Frau" becomes
        // "Frauen", because a final e takes only -n.
        if (singular.endsWith("e")) {
            return InflectionUtil.appendSuffix(singular, "n");
        } else {
            return InflectionUtil.appendSuffix(singular, endingEN);
        }
    }

    @Override
    public String getSingularInflectedForm(String singular, GermanGrammaticalNounMeta gramFeaturePack) {
        GramNumberEuropean gramNumber = gramFeaturePack.getNumber();
        CaseGerman gramCase = gramFeaturePack.getCase();

        // Nominative and accusative keep the singular unchanged. The dative also does, since it
        // falls through to the last return.
        if (gramCase == CaseGerman.NOMINATIV) {
            return singular;
        } else if (gramCase == CaseGerman.AKKUSATIV) {
            return singular;
        } else if (gramCase == CaseGerman.GENITIV) {
            // "Oktober" becomes "Oktobers". Any word the dictionary answers with null falls
            // through and keeps the singular.
            String fromDict = singularWordToGenitivSingularForm.verbalize(singular);
            if (fromDict != null) {
                return fromDict;
            }
        }
        return singular;
    }

    @Override
    public String getInflectedForm(String word, GermanGrammaticalNounMeta gramFeaturePack) {
        GramNumberEuropean gramNumber = gramFeaturePack.getNumber();

        // Any number other than SINGULAR, including null, goes to the plural path.
        if (gramNumber == GramNumberEuropean.SINGULAR) {
            return getSingularInflectedForm(word, gramFeaturePack);
        }
        return getPluralInflectedForm(word, gramFeaturePack);
    }
}
