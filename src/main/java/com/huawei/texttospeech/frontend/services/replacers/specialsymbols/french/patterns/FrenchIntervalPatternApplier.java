/*
 * Reads a bracketed pair such as "[a,b]" as the French interval "de a à b". The regex captures the
 * opening bracket, the two expressions and the closing bracket as groups 1 to 4. replace uses only
 * groups 2 and 3, so the brackets and the comma are dropped.
 */
package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.french.patterns;

import com.huawei.texttospeech.frontend.services.annotators.french.FrenchNounMetaAnnotator;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Pattern applier for intervals of numbers
 *
 */
public class FrenchIntervalPatternApplier extends AbstractFrenchSpecialSymbolPatternApplier {
    public static final int EXPRESSION_ONE = 2;

    public static final int EXPRESSION_TWO = 3;

    public static final String FRENCH_FROM = "de";

    public static final String FRENCH_TO = "à";

    /**
     * FrenchIntervalPatternApplier constructor
     *
     * @param frenchVerbalizer an instance of FrenchVerbalizer
     * @param frenchNounMetaAnnotator an instance of FrenchNounMetaAnnotator
     */
    public FrenchIntervalPatternApplier(FrenchVerbalizer frenchVerbalizer,
        FrenchNounMetaAnnotator frenchNounMetaAnnotator) {
        super(frenchVerbalizer, frenchNounMetaAnnotator);
        // Both expression groups are greedy over any character, so the split falls at the last
        // comma in the matched span. "[1,2,3]" gives group 2 "1,2" and group 3 "3", which is read
        // "de 1,2 à 3".
        init(String.format(Locale.ENGLISH, "%s(\\[)([\\s\\S]+),([\\s\\S]+)(])%s",
            frenchVerbalizer.standardPatternStart(), frenchVerbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String sentence) {
        String expressionOne = matcher.group(EXPRESSION_ONE);
        String expressionTwo = matcher.group(EXPRESSION_TWO);
        StringBuilder convertedString = new StringBuilder();

        // If the second expression is empty, the result stops at "de a". If the first is empty,
        // the matched text is returned unchanged.
        if (expressionOne != null && !expressionOne.isEmpty()) {
            convertedString.append(FRENCH_FROM);
            convertedString.append(" ");
            convertedString.append(expressionOne);
            if (expressionTwo != null && !expressionTwo.isEmpty()) {
                convertedString.append(" ");
                convertedString.append(FRENCH_TO);
                convertedString.append(" ");
                convertedString.append(expressionTwo);
            }
            return convertedString.toString();
        }
        return matcher.group(0);
    }
}
