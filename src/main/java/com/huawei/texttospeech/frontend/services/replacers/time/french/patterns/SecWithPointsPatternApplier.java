/*
 * Turns a seconds value into French words, such as '1,5 s'. The value may use dots as thousands
 * separators and may have a comma decimal part. The constructor builds the regex and hands it to
 * init. replace then reads the integer part from group 1 and the decimals from group 3. It
 * verbalizes both with a feminine meta whose grammatical number follows the integer part only.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.french.patterns;

import com.huawei.hms.mlkit.tts.synthesis.TextBuilder;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Verbalizes seconds with an optional decimal part, such as '1,5 s'
 */
public class SecWithPointsPatternApplier extends AbstractFrenchTimePatternApplier {

    /**
     * Group indices count from the start of the whole expression, so they hold only while the
     * standard start pattern adds no capturing group. Group 2 is the repeated thousands chunk and
     * is never read.
     */
    public static final int SECONDS_GROUP = 1;
    public static final int SECONDS_FLOAT_GROUP = 3;

    public final FrenchVerbalizer frenchVerbalizer;

    /**
     * Creates the French "sec with points" replacer.
     */
    public SecWithPointsPatternApplier(FrenchVerbalizer frenchVerbalizer) {
        super(frenchVerbalizer);
        this.frenchVerbalizer = frenchVerbalizer;
        init(String.format(Locale.ENGLISH, "%s(\\d{1,3}(\\.?\\d{3})*)(,\\d{1,3})?\\s?s%s",
            frenchVerbalizer.standardPatternStart(), frenchVerbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String str) {

        String durationMatch = matcher.group(SECONDS_GROUP);

        if (durationMatch != null) {

            // Dots are thousands separators, so '1.500' parses as 1500.
            long seconds = Long.parseLong(durationMatch.replaceAll("\\.", ""));

            // Only the integer part picks the word. '1,5 s' gives 1 and stays singular 'seconde',
            // while '0,5 s' gives 0 and takes 'secondes'.
            String secondWord = (seconds == 1) ? "seconde" : "secondes";

            GramNumberEuropean grammaticalNumber =
                (seconds == 1) ? GramNumberEuropean.SINGULAR : GramNumberEuropean.PLURAL;

            FrenchMetaNumber meta = new FrenchMetaNumber(grammaticalNumber, GenderEuropean.FEMININE);

            String matchFloat = matcher.group(SECONDS_FLOAT_GROUP);
            String firstPart = frenchVerbalizer.verbalizeInteger(String.valueOf(seconds), meta);

            if (matchFloat != null) {

                // substring(1) drops the leading comma of group 3; decimals with a leading zero are
                // read digit by digit, others as a whole integer.
                String decimals = matchFloat.substring(1);
                // Example: '2,05' has decimals '05', two digits with a leading zero, so it is read
                // digit by digit over two positions. '2,5' reads '5' as a plain integer.
                String secondPart = (decimals.length() > 1 && decimals.startsWith("0"))
                    ? frenchVerbalizer.verbalizeIntegerAsSequence(decimals, decimals.length(), meta)
                    : frenchVerbalizer.verbalizeInteger(decimals, meta);
                return firstPart + " " + frenchVerbalizer.floatingPointWord() + " " +
                    secondPart + " " + secondWord;
            } else {
                return TextBuilder.concat(firstPart, " ", secondWord);
            }
        }

        String.format(Locale.ENGLISH, "Failed to convert string '%s'.", matcher.group(0));
        return "";
    }
}
