/*
 * Verbalizes an Italian number followed by a simple or compound unit, such as "1.500 km/h" or "3
 * m²". The constructor builds an exception pattern and a main pattern from the inherited sorted
 * additive and unit alternations. For each match, replace skips exception words, normalizes the
 * number and the powers, and passes them to an ItalianUnitEntity.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.italian.patterns;

import android.text.TextUtils;

import com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns.ComposedUnitPattern;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.StringFunction;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.italian.ItalianUnitEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItalianComposedUnitPattern extends ComposedUnitPattern implements ItalianUnitExceptions {
    public static final int INTEGER_PART_GROUP = 1;
    public static final int FLOAT_PART_GROUP = 2;
    public static final int NUMERATOR_ADDITIVE_GROUP = 3;
    public static final int NUMERATOR_UNIT_GROUP = 4;
    public static final int NUMERATOR_POWER_GROUP = 5;
    /**
     * Group 6 wraps the whole optional denominator and group 7 holds its slash or "p", so the
     * denominator groups start at 8.
     */
    public static final int DENOMINATOR_ADDITIVE_GROUP = 8;
    public static final int DENOMINATOR_UNIT_GROUP = 9;
    public static final int DENOMINATOR_POWER_GROUP = 10;
    public static final char ZERO_CHAR = '0';
    /**
     * In replace, a decimal part whose length is a multiple of FLOAT_LENGTH and that ends in
     * ZERO_CHAR is read as thousands groups.
     */
    public static final int FLOAT_LENGTH = 3;
    public final ItalianVerbalizer verbalizer;

    /**
     * This instance field is set before the constructor body runs, so the constructor can assign
     * the same list to exceptionList.
     */
    public List<String> EXCEPTIONS = Arrays.asList("TT", "al", "ha", "mi", "ab", "PC", "usa", "alt", "[Mm]ica", "ch", "al\\s",
            "per\\s", "[Ii]l\\s", "[Uu]n\\s", "[\u0110\u0111]\u1ed3");

    /**
     * List of words forming potential exceptions
     */
    public final List<String> exceptionList;

    public Pattern exceptionsPattern;

    /**
     * ItalianComposedUnitPattern constructor
     *
     * @param verbalizer text verbalizer
     */
    public ItalianComposedUnitPattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        this.verbalizer = verbalizer;
        exceptionList = EXCEPTIONS;
        String exceptionsStr = StringUtils.join("", "\\b(", StringUtils.join("|", exceptionList), ")\\b");
        // Matches one exception word, or two joined by a slash such as "TT/al", as whole words.
        exceptionsPattern = Pattern.compile(String.format(Locale.ENGLISH, "(%s(\\/%s)?)", exceptionsStr, exceptionsStr));
        // Needs a preceding character other than '.', an apostrophe or ';', so a number at the
        // very start of the text is not matched. A number right after '^' or '^-' is skipped.
        // Exactly one whitespace must separate the number and the unit, and the next character
        // can't be a word character or an apostrophe.
        String pattern = "(?<=[^.';])(?<=\\b)(?<!\\^[\u2212\\-]|\\^)(\\d{1,3}(?:\\s?\\d{0,3})+)(?:(?:\\.|\\,)(\\d+))?\\s("
                + StringUtils.join("|", additivesSortedReg)
                + ")?(" + StringUtils.join("|", universalUnitsSortedReg) + ")\\^?(\\d|\u00b2|\u00b3)?(\\s?(\\/|p)\\s?("
                + StringUtils.join("|", additivesSortedReg) + ")?(" + StringUtils.join("|", universalUnitsSortedReg) + "))?"
                + "\\^?(\\d|\u00b2|\u00b3)?(?=[^\\w'])";
        init(pattern);
    }

    @Override
    public String replace(Matcher matcher, String textBlock) {
        Objects.requireNonNull(matcher);
        Objects.requireNonNull(textBlock);

        // Check for potential exceptions
        if (exceptionsPattern.matcher(matcher.group()).find()) {
            // An exception word anywhere in the match keeps the whole matched text as written.
            return matcher.group();
        }

        // Strips digit separators, decimal symbols and spaces from the integer part, so "1 500"
        // becomes "1500".
        String leadingDigits = matcher.group(INTEGER_PART_GROUP)
                .replaceAll(StringUtils.join("|",
                        verbalizer.digitSeparatorReg(), verbalizer.floatingPointSymbolReg(), " "),
                        "");

        if (TextUtils.isEmpty(leadingDigits)) {
            leadingDigits = "0";
        }

        String decimalDigits = Utils.matcherGetOrDefault(matcher, FLOAT_PART_GROUP, Utils.ORIGIN_STR, "");
        // E.g. "1.500" gives the decimal "500", which has three digits and ends in 0, so the
        // leading part becomes "1500" with no decimal; "1.125" and "1.5" keep their decimals.
        if (!decimalDigits.isEmpty() && decimalDigits.length() % FLOAT_LENGTH == 0
                && decimalDigits.charAt(decimalDigits.length() - 1) == ZERO_CHAR) {
            leadingDigits = StringUtils.join("", leadingDigits, decimalDigits);
            decimalDigits = "";
        }

        String numeratorAdditive = Utils.matcherGetOrDefault(matcher, NUMERATOR_ADDITIVE_GROUP, Utils.ORIGIN_STR, "");
        String numeratorUnit = Utils.matcherGetOrDefault(matcher, NUMERATOR_UNIT_GROUP, Utils.ORIGIN_STR, "");
        // NFKD turns a superscript ² or ³ into a plain digit, so both spellings of a power reach
        // the entity alike.
        String numeratorPower = Utils.matcherGetOrDefault(matcher, NUMERATOR_POWER_GROUP,
                new StringFunction<String>() {
            @Override
            public String exec(String s) {
                return Normalizer.normalize(s, Normalizer.Form.NFKD);
            }
        }, "");

        String denominatorAdditive = Utils.matcherGetOrDefault(matcher, DENOMINATOR_ADDITIVE_GROUP, Utils.ORIGIN_STR, "");
        String denominatorUnit = Utils.matcherGetOrDefault(matcher, DENOMINATOR_UNIT_GROUP, Utils.ORIGIN_STR, "");
        String denominatorPower = Utils.matcherGetOrDefault(matcher, DENOMINATOR_POWER_GROUP,
                new StringFunction<String>() {
            @Override
            public String exec(String s) {
                return Normalizer.normalize(s, Normalizer.Form.NFKD);
            }
        }, "");

        // The number meta depends only on the numerator unit, not on the denominator or the
        // surrounding text.
        ItalianMetaNumber numberMeta = this.verbalizer.numberMetaOf(numeratorUnit);

        ItalianUnitEntity entity = new ItalianUnitEntity(verbalizer, numeratorAdditive, numeratorUnit, numeratorPower,
                denominatorAdditive, denominatorUnit, denominatorPower, leadingDigits, decimalDigits, numberMeta);
        return entity.verbalize();
    }
}
