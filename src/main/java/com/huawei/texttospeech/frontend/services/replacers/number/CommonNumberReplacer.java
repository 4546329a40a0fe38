package com.huawei.texttospeech.frontend.services.replacers.number;

import com.huawei.hms.mlkit.tts.synthesis.SynthesisStrings;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.AbstractReplacer;
import com.huawei.texttospeech.frontend.services.tokens.EnglishMetaNumber;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common implementation of number with digits in any language
 *
 */
public class CommonNumberReplacer<TVerbalizer extends Verbalizer> extends AbstractReplacer<TVerbalizer> {
    public Pattern numbersWithSeparatorsReg;
    public Pattern floatingPointReg;
    public Pattern numbersWithPunctuationsReg;
    public Pattern ordinalNumberReg;
    public Map<String, Pattern> patterns = new HashMap<String, Pattern>();

    public CommonNumberReplacer(TVerbalizer verbalizer) {
        super(verbalizer);
        // Runs before any subclass constructor body or field initializer, so an override may rely
        // only on the verbalizer passed to super.
        setPatterns();
    }

    /**
     * Override this to provide language specific patterns needed for replacing numbers
     * Override this with utmost care if you do not fully understand lookbehind and lookahead patterns
     */
    public void setPatterns() {
        // Retrieve ordinal suffix patterns from the language verbalizer
        ordinalNumberReg = Pattern.compile(
            SynthesisStrings.newBuilder("(?<=\\W)((\\d+)(\\s|-)?(").append(verbalizer.ordinalSuffixReg()).append("))(?=\\W)")
                .toString());

        // (?<=[^\.\,\:\;\d])(-?\d{1,3}(<digit separator>\d{3})+)(?=([\.\,\:\;\s]\D|\s))
        numbersWithSeparatorsReg = Pattern.compile(SynthesisStrings.newBuilder("(?<=[^\\.\\,\\:\\;\\d])(-?\\d{1,3}(")
            .append(verbalizer.digitSeparatorReg()).append("\\d{3})+)(?=([\\.\\,\\:\\;\\s]\\D|\\s))").toString());

        // (?<=[^\.\,\:\;\d])(-?\d*)<floating point symbol>(\d+)(?=([\.\,\:\;\s]\D|\s))
        floatingPointReg = Pattern.compile(SynthesisStrings.newBuilder("(?<=[^\\.\\,\\:\\;\\d])(-?\\d*)")
            .append(verbalizer.floatingPointSymbolReg()).append("(\\d+)(?=([\\.\\,\\:\\;\\s]\\D|\\s))").toString());

        // (?<=\D)((\d+[,.`:\-\|\(\)]{1,2})+\d+)(?=\W)
        numbersWithPunctuationsReg = Pattern.compile("(?<=\\D)((\\d+[\\,\\.\\`\\:\\-\\|\\(\\)]{1,2})+\\d+)(?=\\W)");
    }

    /**
     * Verbalizes a floating point number from its integer and fractional groups
     * 
     * @param matcher match of the floating point pattern
     * @return verbalized number
     */
    private String handleFloatingPoints(Matcher matcher) {
        // Group 1 comes from \d* and may be empty or hold only a minus, e.g. ".5" gives "" and
        // "5".
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);
        String leftPart = matcher.group(1);
        String rightPart = matcher.group(2);
        return verbalizer.verbalizeFloat(leftPart, rightPart, metaNumber);
    }

    /**
     * Just some helping function : this handle separators like : , . ` - : | ( ) among numbers
     * 
     * @param punctuationsNumber numbers mixed with punctuation
     * @return verbalized numbers separated by spaces
     */
    private String handlePunctuationMixup(String punctuationsNumber) {
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);
        // Every punctuation character is a split point, so "12:30" gives "12" and "30".
        String[] subParts = punctuationsNumber.split("[\\,\\.\\`\\:\\-\\|\\(\\)]");
        String result = "";
        for (String number : subParts) {
            result = SynthesisStrings.newBuilder(result).append(verbalizer.verbalizeInteger(number, metaNumber)).append(" ")
                .toString();
        }
        // The match always contains digits, so there is at least one piece and one trailing space;
        // this drops that last space.
        return result.substring(0, result.length() - 1);
    }

    /**
     * Everything put together in a single replace function
     * Override this at your own risk
     */
    @Override
    public TokenizedText replace(TokenizedText input) {

        final EnglishMetaNumber metaCardinal = new EnglishMetaNumber(true);
        final EnglishMetaNumber metaOrdianl = new EnglishMetaNumber(false);

        // 1 - Replace all ordinal
        input.text = StringReplacer.replace(input.text, ordinalNumberReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    // Ordinals go first so later steps never see the bare digits of "21st". Group
                    // 2 holds only the digits, so the suffix and the optional space or hyphen are
                    // dropped.
                    String cardinal = matcher.group(2);
                    // A digit run above Long.MAX_VALUE makes Long.valueOf throw
                    // NumberFormatException.
                    long number = Long.valueOf(cardinal);
                    // The lookbehind character stays in the text, and the leading space keeps the
                    // words apart from it.
                    return SynthesisStrings.newBuilder(" ").append(verbalizer.numberToWords().convert(number, metaOrdianl))
                        .toString();
                }
            });

        // 2 - Replace all numbers with separators
        input.text = StringReplacer.replace(input.text, numbersWithSeparatorsReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    // Group 1 may start with a minus. Every separator is removed before
                    // conversion, e.g. "1,234,567" becomes "1234567" when the separator is a
                    // comma. digitSeparatorReg is used as a regex here.
                    String numberWithSeparator = matcher.group(1);
                    return verbalizer.verbalizeInteger(
                        numberWithSeparator.replaceAll(verbalizer.digitSeparatorReg(), ""), metaCardinal);
                }
            });

        // 3 - Replace all floating points
        input.text = StringReplacer.replace(input.text, floatingPointReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    // Runs after step 2, so digits already grouped by separators are words by now
                    // and cannot be read as a float here.
                    return handleFloatingPoints(matcher);
                }
            });

        // 4 - Replace all numbers with punctuation mix-up (the worst case, it must be handled here)
        input.text = StringReplacer.replace(input.text, numbersWithPunctuationsReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    // Only digit runs left by steps 2 and 3 reach here, such as times or ranges.
                    // Each run is spoken as a separate integer.
                    String punctuationNumber = matcher.group(1);
                    return handlePunctuationMixup(punctuationNumber);
                }
            });

        // 5- Separate '-' and ':' before all single numbers so not to lose them
        // (?<=\w)[-|:](\d+)(?=\W)
        input.text = StringReplacer.replace(input.text, Pattern.compile("(?<=\\w)[-|:](\\d+)(?=\\W)"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    // Only a '-', '|' or ':' right after a letter, digit or underscore matches.
                    // The whole match, symbol included, becomes a space plus the words, e.g. "A-5
                    // " gives "A" followed by the words for 5.
                    String integerNumber = matcher.group(1);
                    return SynthesisStrings.newBuilder(" ").append(verbalizer.verbalizeInteger(integerNumber, metaCardinal))
                        .toString();
                }
            });

        // 6 - All single numbers that are surrounded by non-words or spaces are replaced with their verbalization
        // (?<=\W)(-?\d+)(?=\W)
        input.text = StringReplacer.replace(input.text, Pattern.compile("(?<=\\W)(-?\\d+)(?=\\W)"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    // The optional minus stays in the string passed to verbalizeInteger. The
                    // lookarounds need a character on each side, so numbers at the very start or
                    // end of the text wait for step 7.
                    String integerNumber = matcher.group(1);
                    return SynthesisStrings.newBuilder(" ").append(verbalizer.verbalizeInteger(integerNumber, metaCardinal))
                        .toString();
                }
            });

        // 7 - Replace every number left alone (With no pattern match) with their verbalization
        // (\d+)
        input.text = StringReplacer.replace(input.text, Pattern.compile("(\\d+)"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    // Catches digits touching letters, as in "abc12def", and numbers at either end
                    // of the text. Spaces on both sides keep the words apart from neighbouring
                    // letters.
                    return SynthesisStrings.newBuilder(" ")
                        .append(verbalizer.verbalizeInteger(matcher.group(1), metaCardinal)).append(" ").toString();
                }
            });

        // input is changed in place, and the same object is returned.
        return input;
    }
}
