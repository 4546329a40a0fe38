/*
 * Converts French nouns between singular and plural with suffix rules. getInflectedForm returns
 * invariable words and singular requests as given. Otherwise it applies the first matching
 * end-anchored replacement from pattern2replacement, and falls back to appending
 * COMMON_PLURAL_ENDING. getNormalForm only strips a trailing "s", so it does not reverse the "aux"
 * or "eaux" replacements.
 */
package com.huawei.texttospeech.frontend.services.grammar.french;

import com.huawei.hms.mlkit.tts.synthesis.InflectionUtil;
import com.huawei.texttospeech.frontend.services.grammar.Inflector;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenumsets.french.FrenchGrammaticalNounMeta;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * French nouns have only two forms: singular and plural. A few words, such as
 * "tiers", are invariable.
 */
public class FrenchInflector implements Inflector<GramNumberEuropean, FrenchGrammaticalNounMeta> {
    public static final String COMMON_PLURAL_ENDING = "s";

    /**
     * Each pattern is anchored with $, and no word ends in both "al" and "eau", so the unspecified
     * HashMap iteration order cannot change which replacement wins. For example, "journal" becomes
     * "journaux" and "bateau" becomes "bateaux".
     */
    public final Map<Pattern, String> pattern2replacement = new HashMap<>();

    public final Set<String> invariableWords = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("tiers")));

    {
        pattern2replacement.put(Pattern.compile("al$"), "aux");
        pattern2replacement.put(Pattern.compile("eau$"), "eaux");
    }

    @Override
    public String getNormalForm(String inflectedForm) {
        if (invariableWords.contains(inflectedForm)) {
            return inflectedForm;
        }
        // "tables" becomes "table". Invariable words are checked first, so "tiers" keeps its s. An
        // empty string is returned unchanged.
        if (inflectedForm.endsWith("s")) {
            return inflectedForm.substring(0, inflectedForm.length() - 1);
        }
        return inflectedForm;
    }

    @Override
    public String getInflectedForm(String normalForm, FrenchGrammaticalNounMeta gramMeta) {
        if (invariableWords.contains(normalForm)) {
            return normalForm;
        }
        if (gramMeta.getNumber() == GramNumberEuropean.SINGULAR) {
            return normalForm;
        }
        for (Map.Entry<Pattern, String> entry : pattern2replacement.entrySet()) {
            Matcher matcher = entry.getKey().matcher(normalForm);
            if (matcher.find()) {
                return matcher.replaceFirst(entry.getValue());
            }
        }
        // The common form: just adding the ending.
        return InflectionUtil.appendSuffix(normalForm, COMMON_PLURAL_ENDING);
    }
}
