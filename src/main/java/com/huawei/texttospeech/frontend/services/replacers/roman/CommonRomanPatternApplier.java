/*
 * Finds Roman numerals, or whatever the subclass's extra regex catches, between the verbalizer's
 * standard start and end patterns, and replaces each with its spoken form. Subclasses supply the
 * grammatical meta from the surrounding context through getContextMeta, and replace hands that
 * meta to CommonRomanNumberEntity for verbalizing.
 */
package com.huawei.texttospeech.frontend.services.replacers.roman;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.romannumber.CommonRomanNumberEntity;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public abstract class CommonRomanPatternApplier<TVerbalizer extends Verbalizer, TMeta extends TokenMetaNumber>
        extends AbstractPatternApplierWithMeta<TMeta> {
    public TVerbalizer verbalizer;
    public TMeta meta;

    public static final int ROMAN_GROUP = 1;

    public CommonRomanPatternApplier(String regexToCatchDigital, TVerbalizer verbalizer, TMeta meta) {

        // Group 1 is the numeral. The (?!(XL)) guard rejects any candidate starting with XL. The
        // {2,} lookahead means a lone letter such as "I" is caught only through
        // regexToCatchDigital. Example: "XIV" parses as X in the tens part, then IV in the units
        // part.
        super(String.format(Locale.ENGLISH,"%s((?!(XL))(%s|(?=[MCDXLVI]{2,})(M{0,4}(CM|CD|D?C{0,3})(XC|XL|L?X{0,3})(IX|IV|V?I{0,3}))))%s",
                verbalizer.standardPatternStart(), regexToCatchDigital, verbalizer.standardPatternEnd()), ROMAN_GROUP);

        init(String.format(Locale.ENGLISH,"%s((?!(XL))(%s|(?=[MCDXLVI]{2,})(M{0,4}(CM|CD|D?C{0,3})(XC|XL|L?X{0,3})(IX|IV|V?I{0,3}))))%s",
                verbalizer.standardPatternStart(), regexToCatchDigital, verbalizer.standardPatternEnd()), ROMAN_GROUP);
        this.verbalizer = verbalizer;
        this.meta = meta;
    }

    @Override
    public abstract TMeta getContextMeta(TokenizedText input, Matcher matcher);

    @Override
    public String replace(Matcher matcher, TMeta contextMeta) {
        Objects.requireNonNull(matcher);
        // Group 1 holds the matched text as written, e.g. "XIV", and the entity does the
        // conversion.
        String arabicNumber = matcher.group(ROMAN_GROUP);

        return new CommonRomanNumberEntity<>(verbalizer, arabicNumber).verbalize(contextMeta);
    }
}
