/*
 * Expands capital-letter abbreviations into spoken form by running four regex passes over a
 * TokenizedText's text. The constructor compiles the patterns once from the verbalizer's boundary
 * and character-class fragments and stores them under PatternTypes names. replace feeds the text
 * through each pattern with StringReplacer in a fixed order, each pass reading the previous pass's
 * output, and writes the result back into the same TokenizedText. A match becomes either a
 * lowercased word, for entries of the context's acronym list, or a letter-by-letter spelling from
 * the verbalizer or from spellWord.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.shortening;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.replacers.AbstractReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.utils.Utils;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CapitalLettersReplacer<TVerbalizer extends Verbalizer> extends AbstractReplacer<TVerbalizer> {
    /**
     * Compiled once in the constructor and keyed by PatternTypes.toString(); replace looks each
     * pattern up by that key, so the keys here and the lookups in replace must stay in step.
     */
    public final Map<String, Pattern> patterns;

    public CapitalLettersReplacer(TVerbalizer verbalizer) {
        super(verbalizer);
        patterns = setPatterns(verbalizer);
    }

    public enum PatternTypes {
        CAPITAL_LETTERS,
        CAPITAL_LETTERS_WITH_DOTS,
        ACRONYM_NON_CAPITAL,
        CAPITAL_LETTER_WITH_DOT
    }

    /**
     * Decides how a run of capitals is read: a run found in the context's acronym list is
     * lowercased with the root locale so it is pronounced as a word, and any other run is spelled
     * out by the verbalizer one letter at a time.
     */
    private String replaceAbbreviation(String acronym) {
        if (verbalizer.context().acronymList().contains(acronym)) {
            return acronym.toLowerCase(Locale.ROOT);
        } else {
            return verbalizer.spellUppercaseWordCharacterwise(acronym);
        }
    }

    private Map<String, Pattern> setPatterns(Verbalizer verbalizer) {
        Map<String, Pattern> patterns = new HashMap<>();
        // Two or more uppercase characters in a row between the verbalizer's start and end
        // fragments, such as ABC; a single capital does not reach the {2,} bound and is left to
        // later passes.
        patterns.put(
                PatternTypes.CAPITAL_LETTERS.toString(),
                Pattern.compile(
                        verbalizer.standardPatternStart()
                                + verbalizer.allUpperCaseCharactersReg()
                                + "{2,}"
                                + verbalizer.standardPatternEnd()));
        // At least two uppercase-letter-plus-dot pairs, such as A.B.C.; the repeated group holds
        // only the last pair, so the callback works on the whole match.
        patterns.put(
                PatternTypes.CAPITAL_LETTERS_WITH_DOTS.toString(),
                Pattern.compile(
                        verbalizer.standardPatternStart()
                                + "("
                                + verbalizer.allUpperCaseCharactersReg()
                                + "\\.){2,}"
                                + verbalizer.standardPatternEnd()));

        List<String> notCapitals = new ArrayList<>();
        // The not-capital acronym list is copied into an array so it can be sorted before it
        // becomes the regex alternatives.
        final String[] acronymNonCapital =
                verbalizer
                        .context()
                        .acronymNotCapitalList()
                        .toArray(new String[verbalizer.context().acronymNotCapitalList().size()]);
        // longer acronyms first so the alternation prefers the longest match
        Arrays.sort(acronymNonCapital, Utils.LENGTH_COMPARATOR);
        for (String q : acronymNonCapital) {
            notCapitals.add(q);
        }

        // Joins the sorted entries with | inside one group between the standard start and end
        // fragments, so each entry is one alternative and the entry that matched is the text of
        // that group.
        patterns.put(
                PatternTypes.ACRONYM_NON_CAPITAL.toString(),
                Pattern.compile(
                        notCapitals.stream()
                                .collect(
                                        Collectors.joining(
                                                "|",
                                                verbalizer.standardPatternStart() + "(",
                                                ")" + verbalizer.standardPatternEnd()))));

        // One character from allCharactersReg, captured, followed by a literal dot, such as the B.
        // of an initial.
        patterns.put(
                PatternTypes.CAPITAL_LETTER_WITH_DOT.toString(),
                Pattern.compile(
                        String.format(
                                Locale.ROOT,
                                "%s([%s])\\.%s",
                                verbalizer.standardPatternStart(),
                                verbalizer.allCharactersReg(),
                                verbalizer.standardPatternEnd())));
        return patterns;
    }

    @Override
    public TokenizedText replace(TokenizedText tokenizedText) {
        // Pass order matters because each pass reads the previous one's output; plain capital runs
        // are handled first.
        String replacings =
                StringReplacer.replace(
                        tokenizedText.text,
                        patterns.get(PatternTypes.CAPITAL_LETTERS.toString()),
                        new StringReplacerCallback() {
                            @Override
                            public String replace(Matcher matches) {
                                return replaceAbbreviation(matches.group(0));
                            }
                        });

        // Dotted runs lose their dots and are spelled as one word: A.B.C. becomes ABC before
        // spellUppercaseWordCharacterwise. Running this pass before the single-letter pass keeps
        // the run from being taken apart as separate letter-dot matches.
        replacings =
                StringReplacer.replace(
                        replacings,
                        patterns.get(PatternTypes.CAPITAL_LETTERS_WITH_DOTS.toString()),
                        new StringReplacerCallback() {
                            @Override
                            public String replace(Matcher matcher) {
                                String replacement = matcher.group(0).replace(".", "");
                                return verbalizer.spellUppercaseWordCharacterwise(replacement);
                            }
                        });

        // Entries of the not-capital list are uppercased with the root locale and spaced out by
        // spellWord rather than by the verbalizer.
        replacings =
                StringReplacer.replace(
                        replacings,
                        patterns.get(PatternTypes.ACRONYM_NON_CAPITAL.toString()),
                        new StringReplacerCallback() {
                            @Override
                            public String replace(Matcher matches) {
                                return spellWord(matches.group(1).toUpperCase(Locale.ROOT));
                            }
                        });

        // Last pass: a single character followed by a dot becomes the verbalizer's spelling of
        // that character alone, and the dot is consumed.
        replacings =
                StringReplacer.replace(
                        replacings,
                        patterns.get(PatternTypes.CAPITAL_LETTER_WITH_DOT.toString()),
                        new StringReplacerCallback() {
                            @Override
                            public String replace(Matcher matches) {
                                return verbalizer.spellUppercaseWordCharacterwise(matches.group(1));
                            }
                        });

        tokenizedText.text = replacings;
        return tokenizedText;
    }

    /**
     * Appends a space after every character; '.' does not match line terminators, so those get
     * none. Example: NASA becomes "N A S A " with a trailing space.
     */
    public String spellWord(String word) {
        return word.replaceAll("(.{1})", "$1 ");
    }
}
