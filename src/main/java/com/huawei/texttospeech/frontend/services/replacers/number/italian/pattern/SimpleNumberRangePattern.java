/*
 * Matches a range of two integers joined by one or two hyphens or an en dash, such as "3-5" or
 * "10–20", and hands both ends to processRange for verbalization.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class SimpleNumberRangePattern extends AbstractItalianNumberPatternApplier {
    public static final int START_GROUP = 1;
    public static final int END_GROUP = 2;
    public static final String PATTERN = "%s(-?\\d+)%s(-?\\d+)%s%s";
    /**
     * The range is rejected when " anni" follows it. Otherwise it must end at whitespace, the end
     * of the text, or a period not followed by a digit, so "1-2.5" is not taken.
     */
    public static final String NEG_LOOKAHEAD = "(?!\\sanni)";
    public static final String POS_LOOKAHEAD = "(?=\\s|$|\\.(?!\\d))";

    /**
     * Constructor
     * @param verbalizer - verbalizer for the words
     */
    public SimpleNumberRangePattern(final ItalianVerbalizer verbalizer) {
        super(verbalizer);
        final String regex = String.format(Locale.ITALIAN,
            PATTERN,
            verbalizer.standardPatternStart(),
            // one or two hyphens or an en dash
            "(?:-{1,2}|\u2013)",
            NEG_LOOKAHEAD,
            POS_LOOKAHEAD);
        init(regex);
    }

    @Override
    public String replace(final Matcher m, final String origin) {
        Objects.requireNonNull(m);
        final String start = Utils.matcherGetOrDefault(m, START_GROUP, Utils.ORIGIN_STR, "");
        final String end = Utils.matcherGetOrDefault(m, END_GROUP, Utils.ORIGIN_STR, "");
        // Both ends are parsed as int, so a digit run outside the int range makes parseInt throw
        // NumberFormatException.
        return processRange(m, Integer.parseInt(start), Integer.parseInt(end));
    }
}
