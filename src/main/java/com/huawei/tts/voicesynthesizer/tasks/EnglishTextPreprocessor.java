/*
 * Extends the base preprocessing for English by spelling out letter runs that should not be read
 * as words. Before normalization it runs four pattern appliers, then checks each run of two or
 * more configured letters. Roman numerals stay as they are. Words whose lower-case hash is in the
 * sorted hash table also stay, except measure codes that have no digit two characters before them.
 * Other words are spelled out unless they are currency keys. After normalization, every lone
 * letter except a and i is spelled out.
 */
package com.huawei.tts.voicesynthesizer.tasks;

import com.huawei.texttospeech.frontend.services.normalizers.Normalizer;
import com.huawei.tts.voicesynthesizer.configuration.EnglishTextPreprocessorConfiguration;
import com.huawei.tts.voicesynthesizer.services.PhonemesExtractor;
import com.huawei.tts.voicesynthesizer.tasks.patterns.AbstractPatternApplier;
import com.huawei.tts.voicesynthesizer.tasks.patterns.english.LessSignsRangePatternApplier;
import com.huawei.tts.voicesynthesizer.tasks.patterns.english.LetterAfterDigitAsThousandPatterApplier;
import com.huawei.tts.voicesynthesizer.tasks.patterns.english.MultiplicationSignInAreaPatternApplier;
import com.huawei.tts.voicesynthesizer.tasks.patterns.english.SquareBracketsRangePatternApplier;
import com.huawei.tts.voicesynthesizer.utils.WordHashCalculator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnglishTextPreprocessor extends TextPreprocessorBase {

    public WordHashCalculator wordHashCalculator;

    /**
     * Two-letter codes starting with M, G or T, such as "GB" or "MW".
     */
    public final static Pattern MEASURES_PATTERN = Pattern.compile("[MGT][ABFHJKLNTVW]");
    public final static Pattern DIGIT_PATTERN = Pattern.compile("\\d");
    public final static Pattern ROMAN_NUMBERALS_PATTERN = Pattern.compile("^(?=[MDCLXVI])M*(C[MD]|D?C{0,3})(X[CL]|L?X{0,3})(I[XV]|V?I{0,3})$");


    /**
     * Must be sorted ascending, because prenormalize looks up hashes with Arrays.binarySearch.
     */
    public final int[] wordsHashes;
    public final Map<String, List<String>> currencyDictionary;
    public final Pattern separateLetterPattern;
    public final Pattern upperCasePattern;

    public EnglishTextPreprocessor(Normalizer textNormalizer,
                                   PhonemesExtractor phonemesExtractor,
                                   EnglishTextPreprocessorConfiguration configuration,
                                   WordHashCalculator wordHashCalculator) {
        super(textNormalizer, phonemesExtractor, configuration);
        this.wordHashCalculator = wordHashCalculator;
        this.wordsHashes = configuration.getWordsHashes();
        this.currencyDictionary = configuration.getCurrencyDictionary();
        // With letters A to Z this gives the lower-case alphabet without a and i, so postnormalize
        // never spells out those two letters.
        String separateLettersRegexp = this.configuration.getLetters()
                .toLowerCase(this.configuration.getLocale())
                .replaceAll("[ai]", "");
        // A letter counts as single only when a space or the start of the text is before it and a
        // space or the end of the text is after it; the trailing space is part of the match.
        this.separateLetterPattern = Pattern.compile("(?<=(\\A| ))["
                + separateLettersRegexp
                +"]( |\\z)");
        // Case-sensitive, built from the letters as configured, while the pattern above uses their
        // lower-case form.
        this.upperCasePattern = Pattern.compile("\\b["
                + this.configuration.getLetters()
                + "]{2,}\\b");
    }

    @Override
    public String postnormalize(String textString) {
        textString = super.postnormalize(textString);
        Matcher matcher = this.separateLetterPattern.matcher(textString);
        StringBuffer sb = new StringBuffer();
        while (matcher.find())
            matcher.appendReplacement(sb, pronounceSeparately(textString.substring(matcher.start(), matcher.end()), false));
        matcher.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String prenormalize(String textString) {
        textString = super.prenormalize(textString);

        StringBuffer sb = new StringBuffer();
        // Applied in list order, each applier receiving the previous one's output.
        List<AbstractPatternApplier> abstractPatternAppliers = Arrays.asList(
                new SquareBracketsRangePatternApplier(),
                new LessSignsRangePatternApplier(),
                new MultiplicationSignInAreaPatternApplier(),
                new LetterAfterDigitAsThousandPatterApplier()
                );
        for (AbstractPatternApplier abstractPatternApplier : abstractPatternAppliers) {
            textString = abstractPatternApplier.replace(textString);
        }

        Matcher matcher = this.upperCasePattern.matcher(textString);
        while (matcher.find()) {
            String hashString, upperCasedWordString = textString.substring(matcher.start(), matcher.end());

            // Roman numerals such as "XIV" are left alone; appendReplacement copies skipped text
            // unchanged together with the next replacement or with appendTail.
            if (EnglishTextPreprocessor.ROMAN_NUMBERALS_PATTERN.matcher(upperCasedWordString).matches())
                continue;

            hashString = upperCasedWordString.toLowerCase(this.configuration.getLocale());
            byte[] utf8Array = hashString.getBytes(StandardCharsets.UTF_8);
            int hash = this.wordHashCalculator.calculateWordHash(utf8Array, 0, utf8Array.length);
            boolean inHashDic = Arrays.binarySearch(this.wordsHashes, hash) >= 0;
            // Words in the hash table stay unless they match MEASURES_PATTERN. Words outside the
            // table are spelled letter by letter with spaces unless the matched form is a key of
            // the currency dictionary.
            if (inHashDic) {
                if (EnglishTextPreprocessor.MEASURES_PATTERN.matcher(upperCasedWordString).matches()
                ) {
                    // Checks the character two positions before the word, past the separator. In
                    // "10 GB" that character is '0', so GB stays a word; in "the GB" it is 'e', so
                    // GB is spelled out. A code starting within the first two characters is always
                    // spelled out.
                    if (  matcher.start()-2 >= 0) {
                        String letter = textString.substring(matcher.start() - 2, matcher.start() - 1);
                        if (!EnglishTextPreprocessor.DIGIT_PATTERN.matcher(letter).matches()) {
                            matcher.appendReplacement(sb, pronounceSeparately(hashString, true));
                        }
                    }
                    else {
                        matcher.appendReplacement(sb, pronounceSeparately(hashString, true));
                    }
                }
            } else if (!this.currencyDictionary.containsKey(upperCasedWordString))
                matcher.appendReplacement(sb, pronounceSeparately(hashString, true));
        }
        matcher.appendTail(sb);
        textString = sb.toString();

        return textString;
    }
}
