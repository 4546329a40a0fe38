/*
 * Rewrites a bracketed pair such as "[1, 5]" into the verbalizer's "from" word, the first value,
 * its "to" word and the second value. The constructor builds the regex between the verbalizer's
 * standard start and end patterns, and replace turns each match into words or leaves it as it was.
 */
package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.italian;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern replacer class for checking if in text there is an interval, if it is, then
 * replace it with the verbalizer's "from" and "to" words
 *
 */
public class ItalianIntervalPattern extends AbstractPatternApplier {

    public static final Pattern SPACE_PATTERN = Pattern.compile("\\s");
    public static final int EXPRESSION_ONE = 2;
    public static final int EXPRESSION_TWO = 3;

    /**
     * Constructor for replacer of Interval pattern in input ItalianVerbalizer
     */
    public ItalianIntervalPattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        // The first (.+) is greedy, so the split falls on the last comma inside the brackets:
        // "[1,2,3]" gives "1,2" and "3".
        final String currentRegex = String.format(Locale.ENGLISH,
                "%s(\\[)(.+),(.+)(])%s", verbalizer.standardPatternStart(), verbalizer.standardPatternEnd());
        init(currentRegex);
    }

    @Override
    public String replace(Matcher matcher, String original) {
        Objects.requireNonNull(matcher);
        String firstNumber = matcher.group(EXPRESSION_ONE) != null ? matcher.group(EXPRESSION_ONE) : "";
        String lastNumber = matcher.group(EXPRESSION_TWO) != null ? matcher.group(EXPRESSION_TWO) : "";
        // All whitespace is removed, so "[ 1 , 5 ]" yields "1" and "5", while a side holding only
        // spaces becomes empty.
        firstNumber = SPACE_PATTERN.matcher(firstNumber).replaceAll("");
        lastNumber = SPACE_PATTERN.matcher(lastNumber).replaceAll("");
        if (!firstNumber.isEmpty() && !lastNumber.isEmpty()) {
            return StringUtils.join(" ", verbalizer.fromWord(),
                firstNumber, verbalizer.toWord(), lastNumber);
        }
        // If either side is empty after stripping, the whole match, including what the start and
        // end patterns consumed, goes back unchanged.
        return matcher.group();
    }
}
