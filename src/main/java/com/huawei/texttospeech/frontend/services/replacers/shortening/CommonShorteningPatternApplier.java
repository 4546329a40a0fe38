/*
 * Builds one alternation regex from the shortening dictionary in the verbalizer context, and maps
 * each concrete spelling it can match back to that spelling's expansion. replace then looks the
 * matched text up in that map. Dictionary keys are simplified regexes, which SimplifiedRegex
 * expands into every string they cover.
 */
package com.huawei.texttospeech.frontend.services.replacers.shortening;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.tools.SimplifiedRegex;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonShorteningPatternApplier extends AbstractPatternApplier {
    /**
     * Keys are the expanded, unquoted spellings, and values are the dictionary's replacements. If
     * two dictionary keys cover the same spelling, the value put last wins.
     */
    public final Map<String, String> shorteningToReplacement;

    public CommonShorteningPatternApplier(Verbalizer verbalizer) {
        // Defaults to widening the first letter of each key to both cases.
        this(verbalizer, true);
    }

    public CommonShorteningPatternApplier(Verbalizer verbalizer, boolean letterFollowedByADotIsShortening) {
        super(verbalizer);

        Map<String, String> originalDict = verbalizer.context().shorteningsDict();
        List<String> listOfAllPossibleRegexes = new ArrayList<>();

        // NOTE! The first letter of an upper case will not be surrounded by [], since this is a special case.
        // e.g. christ => christ and Christ
        Pattern fixedFirstLetterRegex = Pattern.compile(String.format(Locale.ENGLISH, "^([%s])(?=[%s])",
                verbalizer.allLowerCaseCharactersReg(), verbalizer.allLowerCaseCharactersReg()));

        shorteningToReplacement = new HashMap<>();

        for (Map.Entry<String, String> shorteningEntry: originalDict.entrySet()) {
            String keyToUse = shorteningEntry.getKey();
            if (letterFollowedByADotIsShortening) {
                // With the flag set, a key that starts with a lowercase letter followed by another
                // lowercase letter gets that first letter replaced by a class of both cases, e.g.
                // "dr" becomes "[Dd]r". Keys that start upper case, or that have a single letter,
                // stay as they are.
                keyToUse = StringReplacer.replace(keyToUse, fixedFirstLetterRegex, new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return "[" + matcher.group(1).toUpperCase(Locale.ENGLISH) + matcher.group(1) + "]";
                    }
                });
            }

            List<String> allVariations = SimplifiedRegex.getAllCoveredStrings(keyToUse);
            for (String variation : allVariations) {
                shorteningToReplacement.put(variation, shorteningEntry.getValue());
            }

            List<String> allVariationsWithDots = new ArrayList<>();
            for (String variation : allVariations) {
                // Quoting makes every character literal, so a dot in "Dr." matches only a dot once
                // the variations are joined into one regex.
                allVariationsWithDots.add(Pattern.quote(variation) );
            }
            listOfAllPossibleRegexes.addAll(allVariationsWithDots);
        }

        // this will need to be sorted, because we need to extract shortenings that are larger to ones that
        // are smaller. e.g., Cpl should be shortened as Corporal and not as Corp l
        String[] fixedRegexes = listOfAllPossibleRegexes.toArray(new String[0]);
        // The regex engine takes the first alternative that fits, so this order decides which of
        // two overlapping spellings is used.
        Arrays.sort(fixedRegexes, Utils.lengthComparator());
        String shorteningsRegex = StringUtils.join("|", Arrays.asList(fixedRegexes));

        this.init(String.format(Locale.ROOT,"%s(%s)%s",
                verbalizer.standardPatternStart(), shorteningsRegex, verbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String parameter) {
        // The whole match is the lookup key. A matched string that is not one of the stored
        // spellings yields null from the map.
        return this.shorteningToReplacement.get(matcher.group(0));
    }
}
