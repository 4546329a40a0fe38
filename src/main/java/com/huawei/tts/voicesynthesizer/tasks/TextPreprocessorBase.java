/*
 * Shared text pipeline for the language preprocessors. prenormalize cleans raw text, turns line
 * breaks into sentence ends, spaces out punctuation, and spells single letters or long numbers
 * through pronounceSeparately. normalize runs the Normalizer and lower-cases the result;
 * postnormalize is a hook that returns its input. splitIntoSentences cuts text into pieces shorter
 * than a limit, and stringToArray maps each piece's phonemes to model indices.
 */
package com.huawei.tts.voicesynthesizer.tasks;

import com.huawei.texttospeech.frontend.services.normalizers.Normalizer;
import com.huawei.texttospeech.frontend.services.utils.FileUtils;
import com.huawei.tts.voicesynthesizer.configuration.TextPreprocessorConfiguration;
import com.huawei.tts.voicesynthesizer.services.PhonemesExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextPreprocessorBase implements TextPreprocessor {

    /**
     * Key of the end-of-statement entry in the phoneme replacement table; stringToArray appends
     * that index to every sentence.
     */
    public static final String STATEMENT_END = "~";

    public final static Pattern LONG_NUMBER_PATTERN =
            Pattern.compile("(?<=(\\A| ))\\d{5,}(?: |\\.?\\z|\\.[^\\d])");
    public final static Pattern NOT_WORD_CHARACTERS = Pattern.compile("^\\W*$");

    public final Normalizer textNormalizer;
    public final TextPreprocessorConfiguration configuration;
    public final PhonemesExtractor phonemesExtractor;


    public TextPreprocessorBase(
            Normalizer textNormalizer,
            PhonemesExtractor phonemesExtractor,
            TextPreprocessorConfiguration configuration
    ) {
        this.textNormalizer = textNormalizer;
        this.configuration = configuration;
        this.phonemesExtractor = phonemesExtractor;
    }

    @Override
    public Map<String, Integer> getPhonemesReplacements() {
        return this.configuration.getPhonemesReplacements();
    }

    @Override
    public String normalize(String s) {
        if (s.isEmpty())
            return s;
        return textNormalizer.normalize(s)
                             .toLowerCase(configuration.getLocale());
    }

    @Override
    public String prenormalize(String textString) {
        if (textString.isEmpty())
            return textString;
        textString = textString.replaceAll("[\\p{C}&&[^\\p{Space}]]", ""); // remove control characters except \n and \t
        // Each newline becomes ". ", so every line ends a sentence for splitIntoSentences, which
        // cuts after . ? or ! followed by whitespace.
        textString = textString.replaceAll("\\n", "\\. ");
        textString = textString.replaceAll("\\p{Space}", " ");
        // each punctuation regexp gets a space inserted between its captured groups
        for (String regexp : configuration.getPunctuationRegexps())
            textString = textString.replaceAll(regexp, "$1$2$3 $4$5");
        // Puts a space after , ! ? or ; when a letter follows directly, ignoring case:
        // "yes,please" becomes "yes, please"; the next line does the same before a digit when a
        // letter precedes.
        textString = textString.replaceAll("(?i)([,!?;])([" + configuration.getLetters() + "])", "$1 $2");
        textString = textString.replaceAll("(?i)([" + configuration.getLetters() + "])([,!?;])([0-9])", "$1$2 $3");

        // the first 1-letter word found is pronounced as a letter; the rest of the processing is then skipped
        Matcher matcher = configuration.getOneLetterPattern().matcher(textString);
        StringBuffer sb = new StringBuffer();
        if (matcher.find()) {
            // The letter is spelled with no separator, and this early return also skips the
            // long-number step and the final whitespace collapse.
            matcher.appendReplacement(sb, pronounceSeparately(textString.substring(matcher.start(), matcher.end()), false));
            matcher.appendTail(sb);
            return sb.toString();
        }

        matcher = LONG_NUMBER_PATTERN.matcher(textString);
        // numbers of 5 or more digits followed by a space, a dot or the end of the text are pronounced digit by digit
        sb = new StringBuffer();
        while (matcher.find())
            matcher.appendReplacement(sb, Matcher.quoteReplacement(pronounceSeparately(textString.substring(matcher.start(), matcher.end()), true)));
        matcher.appendTail(sb);
        textString = sb.toString();

        textString = textString.replaceAll("[\\s]+", " ");

        return textString;
    }

    /**
     * Builds the spoken form one character at a time. A digit becomes its digit2Word entry plus a
     * space, whatever spaced is. A configured letter, compared in upper case, becomes its phoneme
     * dictionary entry plus the separator. Any other character is copied and followed by the
     * separator. With spaced true, "b2" gives B's entry, a space, the word for 2, and a space.
     * Each configured letter needs an entry keyed by its upper-case form.
     */
    public String pronounceSeparately(String s, boolean spaced) {
        StringBuilder sb = new StringBuilder();
        String separator = spaced ? " " : "";
        for (int i = 0; i < s.length(); i++) {

            if (!Character.isDigit(s.charAt(i))) {
                boolean pronounced = false;
                char c = Character.toUpperCase(s.charAt(i));
                for (int k = 0; k < configuration.getLetters().length(); k++)
                    if (configuration.getLetters().charAt(k) == c) {
                        sb.append(configuration.getPhonemesDictionary().get(String.valueOf(c)));
                        sb.append(separator);
                        pronounced = true;
                        break;
                    }
                if (!pronounced) {
                    sb.append(s.charAt(i));
                    sb.append(separator);
                }

            } else {
                sb.append(configuration.getDigit2Word()[Character.getNumericValue(s.charAt(i))]);
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    @Override
    public int[] stringToArray(String sentence) {
        // Phonemes with no index are dropped without error, and the STATEMENT_END index always
        // comes last. For ["h", "@", "q"] with h→5, @→7, ~→2 and no q, the result is [5, 7, 2].
        String[] phonemes = phonemesExtractor.extract(sentence);
        List<Integer> phonemesIdxs = new ArrayList<>();
        for (String phoneme : phonemes) {
            Integer phonemeIdx = configuration.getPhonemesReplacements().get(phoneme);
            if (phonemeIdx != null)
                phonemesIdxs.add(phonemeIdx);
        }
        phonemesIdxs.add((Integer) FileUtils.getOrDefault(configuration.getPhonemesReplacements(),
                STATEMENT_END, 1));
        int[] phonemesIdxsArray = new int[phonemesIdxs.size()];
        int phoneme_num = 0;
        for (Integer phonemesIdx : phonemesIdxs) {
            phonemesIdxsArray[phoneme_num] = phonemesIdx;
            phoneme_num++;
        }
        return phonemesIdxsArray;
    }

    @Override
    public String postnormalize(String textString) {
        return textString;
    }

    @Override
    public List<String> splitIntoSentences(String inputString, int maximumSentenceLength) {
        // The lookbehind keeps each . ? or ! and the whitespace after it at the end of the earlier
        // piece: "Hi. Go!" splits into "Hi. " and "Go!".
        String[] sentences = inputString.split("(?<=[\\.\\?\\!]\\s)");
        List<String> result = new ArrayList<>();
        for (String sentence : sentences) {
            if (sentence.isEmpty() || NOT_WORD_CHARACTERS
                                                            .matcher(sentence).matches())
                continue;
            // A piece is cut while its length is at least the limit: at the last space at or
            // before index maximumSentenceLength, or hard at the limit when there is no such space
            // or it sits at index 0. With "hello world foo" and a limit of 8, the result is
            // "hello", " world", " foo". The limit must be positive: with 0, the cut index stays 0
            // and the loop never ends.
            while (sentence.length() >= maximumSentenceLength) {
                int lastWhiteSpaceIndex = sentence.lastIndexOf(' ', maximumSentenceLength);
                if (lastWhiteSpaceIndex == -1 || lastWhiteSpaceIndex == 0)
                    lastWhiteSpaceIndex = maximumSentenceLength;
                String element = sentence.substring(0, lastWhiteSpaceIndex);
                result.add(element);
                sentence = sentence.substring(lastWhiteSpaceIndex);
            }
            result.add(sentence);
        }
        return result;
    }
}
