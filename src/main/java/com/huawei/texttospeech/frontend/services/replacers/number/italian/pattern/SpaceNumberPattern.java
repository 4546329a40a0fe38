/*
 * Verbalizes integers written with space-separated thousands groups, such as "1 234 567",
 * optionally with a comma or period fraction and one following word. Spaces are stripped from the
 * integer before verbalizeInteger or verbalizeFloat is called, and the following word is appended
 * unchanged after one space.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpaceNumberPattern extends AbstractItalianNumberPatternApplier {
    public static final Pattern SPACE = Pattern.compile(" ");
    /**
     * Groups: 1 is the spaced integer, 3 the fraction with its separator, 5 the fraction digits,
     * and 6 the word after the number.
     */
    public static final int FIRST_WORD_GROUP = 6;

    /**
     * Constructor
     * @param verbalizer - verbalizer for the words
     */
    public SpaceNumberPattern(final ItalianVerbalizer verbalizer) {
        super(verbalizer);
        // Each group after the first must have exactly three digits, so "12 34" does not match
        // while "12 345" does.
        final String regex = String.format(Locale.ROOT,
            "%s(\\d{1,3}(\\s\\d{3})+)((\\.|\\,)(\\d+))?(?:\\s([%s]+))?%s",
            verbalizer.standardPatternStart(),
            verbalizer.allCharactersReg(),
            verbalizer.standardPatternEnd());
        init(regex);
    }

    @Override
    public String replace(final Matcher m, final String origin) {
        Objects.requireNonNull(m);
        Objects.requireNonNull(origin);
        if (m.group(1) == null) {
            return "";
        }
        final String integerNumber = Utils.matcherGetOrDefault(m, 1, Utils.ORIGIN_STR, "");

        // a number with a decimal part is read with its fraction
        if (m.group(3) != null) {
            // For "1 234,5 euro" the integer "1234" and the fraction "5" go to verbalizeFloat, and
            // "euro" follows the result.
            final String verbalizedFloat = ((ItalianVerbalizer) verbalizer).verbalizeFloat(
                SPACE.matcher(integerNumber).replaceAll(""), m.group(5), new ItalianMetaNumber());
            return m.group(FIRST_WORD_GROUP) == null ? verbalizedFloat
                : StringUtils.join(" ", verbalizedFloat, m.group(FIRST_WORD_GROUP));
        }


        // no word follows the number
        if (m.group(FIRST_WORD_GROUP) == null) {
            return ((ItalianVerbalizer) verbalizer).verbalizeInteger(
                SPACE.matcher(integerNumber).replaceAll(""), new ItalianMetaNumber());
        }

        return StringUtils.join(" ",
            ((ItalianVerbalizer) verbalizer).verbalizeInteger(
                SPACE.matcher(integerNumber).replaceAll(""), new ItalianMetaNumber()),
            m.group(FIRST_WORD_GROUP) != null ? m.group(FIRST_WORD_GROUP) : "");
    }
}
