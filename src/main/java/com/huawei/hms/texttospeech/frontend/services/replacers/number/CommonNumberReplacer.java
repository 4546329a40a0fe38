/*
 * Rewrites the digit sequences in a tokenized text as spoken words. It applies a fixed cascade of
 * regexes that runs from the most specific forms (ordinal ranges, ordinals, grouped thousands,
 * numbered items, decimal ranges, decimals, punctuated digit runs) down to a catch-all for bare
 * digits. The constructor compiles every pattern once through setPatterns, using regex fragments
 * supplied by the verbalizer. replace runs the patterns in order, each on the previous step's
 * output, and the private handlers build words through the verbalizer's integer and float methods.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.number;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.replacers.AbstractReplacer;
import com.huawei.hms.texttospeech.frontend.services.tokens.EnglishMetaNumber;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.utils.StringUtils;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonNumberReplacer<TVerbalizer extends Verbalizer> extends AbstractReplacer<TVerbalizer> {
    /**
     * Assigned by setPatterns; each handler reads fixed capture group numbers from these, so
     * changing a pattern's groups means changing its handler too.
     */
    public Pattern ordinalNumberRangeReg, ordinalNumberReg, numbersWithSeparatorsReg;
    public Pattern floatingPointReg, floatingPointBeforeReg;
    public Pattern numbersWithNo;
    public Pattern numbersWithPunctuationsReg;

    /**
     * replace looks these up by key, so a renamed key must be renamed there as well.
     */
    public Map<String, Pattern> numberPatterns;

    public CommonNumberReplacer(TVerbalizer verbalizer) {
        // setPatterns reads fragments from the verbalizer stored by super, so it must run after
        // the super call.
        super(verbalizer);
        setPatterns();
    }

    /**
     * @param matcher match of two floating point numbers separated by "-".
     * @return string in which both numbers are verbalized and joined by " to ".
     */
    private String handleBeforeFloatingPoints(Matcher matcher) {
        // here Grouping is allowed: EnglishMetaNumber(true)
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);

        // Groups 1 to 4 line up only when floatingPointSymbolReg adds no capturing group of its
        // own.
        String integerPart = matcher.group(1);
        String fractionPart = matcher.group(2);

        String integerSecond = matcher.group(3);
        String fractionSecond = matcher.group(4);

        String numberOne = verbalizer.verbalizeFloat(integerPart, fractionPart, metaNumber);
        String numberSecond = verbalizer.verbalizeFloat(integerSecond, fractionSecond, metaNumber);

        return numberOne + " to " + numberSecond;
    }

    private String handleFloatingPoints(Matcher matcher) {
        // here Grouping is allowed: EnglishMetaNumber(true)
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);

        String integerPart = matcher.group(1);
        String fractionPart = matcher.group(2);

        return verbalizer.verbalizeFloat(integerPart, fractionPart, metaNumber);
    }

    private String handleNumberWithNO(String digitsText) {
        // here Grouping is allowed: EnglishMetaNumber(true)
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);

        // The match consumes "No" and the symbol, so the result carries its own leading space to
        // stay apart from the preceding word.
        return " number " + verbalizer.verbalizeInteger(digitsText, metaNumber);
    }

    /**
     * @return string in which ordinal number range is verbalized.
     */
    private String handleOrdinalNumRange(Matcher matcher) {
        // here Grouping is NOT allowed: EnglishMetaNumber(false)
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(false);

        String startNumber = matcher.group(1);
        // Group 5 is the end number only if ordinalSufixReg holds exactly one capturing group: 1
        // is the start, 2 the optional suffix block, 3 its separator and 4 inside the suffix. The
        // ordinal suffixes themselves are dropped from the output.
        String endNumber = matcher.group(5);

        return verbalizer.verbalizeInteger(startNumber, metaNumber) + " to " + verbalizer.verbalizeInteger(endNumber, metaNumber);
    }

    /**
     * @param mixedNumber input string
     * @return verbalized text depending on the type of punctuation symbols.
     */
    private String handlePunctuationMixup(String mixedNumber) {
        // here Grouping is allowed: EnglishMetaNumber(true)
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);

        // Adjacent separators, as in "1--2", leave an empty part that is still passed to the
        // verbalizer.
        String[] interParts = mixedNumber.split("[\\,\\.\\`\\:\\-\\|\\(\\)]");
        StringBuilder builder = new StringBuilder();

        int dotCount = 0;
        for (int i = 0; i < mixedNumber.length(); i++) {
            if ('.' == mixedNumber.charAt(i)) {
                dotCount++;
            }
        }
        boolean threeDots = mixedNumber.contains(".") && (dotCount == 3);
        boolean dash = mixedNumber.contains("-");

        if (threeDots) {
            for (String s : interParts) {
                builder.append(verbalizer.verbalizeIntegerAsSingleNumber(s, metaNumber));
                builder.append(" dot ");
            }
            // The builder ends in "X dot ", and deleting from length-5 to length-1 removes " dot"
            // but keeps the final space.
            builder.delete(builder.length() - 5, builder.length() - 1);
        } else if (dash) {
            List<String> verbalizedParts = new ArrayList<>();
            for (String s : interParts) verbalizedParts.add(verbalizer.verbalizeInteger(s, metaNumber));
            // "1-5" gives the words for 1, then " to ", then the words for 5; the added space is
            // trimmed like the other branches.
            builder.append(StringUtils.join(" to ", verbalizedParts));
            builder.append(" ");
        } else {
            for (String s : interParts) {
                builder.append(verbalizer.verbalizeInteger(s, metaNumber));
                builder.append(" ");
            }
        }

        // Every branch leaves exactly one trailing space, which is cut here.
        return builder.substring(0, builder.length() - 1);
    }

    private void setPatterns() {
        ordinalNumberRangeReg = Pattern.compile("(?<=\\W)(\\d+)((\\s|-)?" + verbalizer.ordinalSufixReg() + ")?\\s*-\\s*(\\d+)(\\s|-)?" + verbalizer.ordinalSufixReg());
        ordinalNumberReg = Pattern.compile("(?<=\\W)((\\d+)(\\s|-)?" + verbalizer.ordinalSufixReg() + "(?=\\W))");
        // The lookarounds keep decimals out: in "1,000.5" the dot is followed by a digit, so the
        // lookahead fails and floatingPointReg handles it later.
        numbersWithSeparatorsReg = Pattern.compile("(?<=[^\\.\\,\\:\\;\\d])(-?\\d{1,3}(" +
                verbalizer.digitSeparatorReg() + "\\d{3})+)(?=([\\.\\,\\:\\;\\s]\\D|\\s))");

        floatingPointBeforeReg = Pattern.compile("(?<=\\W)(\\+?\\d+)" + verbalizer.floatingPointSymbolReg() + "(\\d+)\\s*-\\s*(\\+?\\d+)" + verbalizer.floatingPointSymbolReg() + "(\\d+)(?=\\W)");
        // The integer part may be empty, so handleFloatingPoints can receive "" or a lone "-" as
        // group 1.
        floatingPointReg = Pattern.compile("(?<=[^\\.\\,\\:\\;\\d])(-?\\d*)" + verbalizer.floatingPointSymbolReg() + "(\\d+)(?=([\\.\\,\\:\\;\\-\\s]\\D|\\s))");

        // Needs at least one run of one to four separators between digit runs, so a bare 1040 is
        // left to the catch-all patterns.
        numbersWithPunctuationsReg = Pattern.compile("(?<=\\D)((\\d+[\\,\\.\\`\\:\\-\\|\\(\\)]{1,4})+\\d+)(?=\\W)");
        numbersWithNo = Pattern.compile("No" + verbalizer.floatingPointSymbolReg() + "(\\d+)");

        numberPatterns = new HashMap<>();
        // A word character must come right before the -, | or :, which the match consumes, so
        // "U-576" keeps "U" and gains the spoken number.
        numberPatterns.put("U-576", Pattern.compile("(?<=\\w)[-|:](\\d+)(?=\\W)"));
        numberPatterns.put("number", Pattern.compile("(?<=\\W)([+\\-]?\\d+)(?=\\W)"));
        // It has no lookarounds and catches any digits still left, so its output is padded with a
        // space on both sides.
        numberPatterns.put("numberInWords", Pattern.compile("(\\d+)"));
    }

    @Override
    public TokenizedText replace(TokenizedText tokenized) {
        EnglishMetaNumber metaNumberWithGrouping = new EnglishMetaNumber(true);
        EnglishMetaNumber metaNumberWithoutGrouping = new EnglishMetaNumber(false);

        // The order of the steps below matters: specific patterns run first and consume their
        // digits, and later, looser patterns only see the digits left over.
        String text = tokenized.text;

        // e.g. `10`th - `11`th
        text = StringReplacer.replace(text, ordinalNumberRangeReg, this::handleOrdinalNumRange);

        // e.g. `21`st.
        text = StringReplacer.replace(text, ordinalNumberReg, match -> // here grouping is NOT allowed
                " " + verbalizer.numberToWords().verbalizeInteger(Long.parseLong(match.group(2)), metaNumberWithoutGrouping));

        // e.g. 100,000 / -100,000
        text = StringReplacer.replace(text, numbersWithSeparatorsReg, match ->
                verbalizer.verbalizeInteger(match.group(1).replaceAll(verbalizer.digitSeparatorReg(), ""), metaNumberWithGrouping));

        text = StringReplacer.replace(text, numbersWithNo, match -> handleNumberWithNO(match.group(1)));

        // This runs before floatingPointReg so that a decimal range is read as one range instead
        // of two separate decimals.
        text = StringReplacer.replace(text, floatingPointBeforeReg, this::handleBeforeFloatingPoints);
        // Numbers with floating point e.g 3.55
        text = StringReplacer.replace(text, floatingPointReg, this::handleFloatingPoints);

        // Numbers which are mixed up with comma, dot, dash etc.
        text = StringReplacer.replace(text, numbersWithPunctuationsReg, match -> handlePunctuationMixup(match.group(1)));

        // e.g. U-576
        text = StringReplacer.replace(text, numberPatterns.get("U-576"), match -> " " + verbalizer.verbalizeInteger(match.group(1), metaNumberWithGrouping));
        // e.g. 1040
        text = StringReplacer.replace(text, numberPatterns.get("number"), match -> " " + verbalizer.verbalizeInteger(match.group(1), metaNumberWithGrouping));
        // e.g. 11
        text = StringReplacer.replace(text, numberPatterns.get("numberInWords"), match -> " " + verbalizer.verbalizeInteger(match.group(1), metaNumberWithGrouping) + " ");

        // The input object is changed in place and returned as the same instance.
        tokenized.text = text;

        return tokenized;
    }
}
