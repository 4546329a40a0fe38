package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.italian;

import com.huawei.hms.mlkit.tts.synthesis.StringBuilderFactory;
import com.huawei.texttospeech.frontend.services.replacers.specialsymbols.common.CommonExpressionPatternApplier;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.common.ArithmeticalExpressionVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;

/**
 * The applier of arithmetic operations in the text.
 *
 */
public class ItalianArithmeticPatternApplier extends CommonExpressionPatternApplier {
    /**
     * Passed to getCommonArithmeticRegex together with the number regex below.
     */
    public static final int MAX_NESTED_BRACKETS_LEVEL = 3;
    /**
     * Optional sign, then the separator and optional digits, so a number with no integer part,
     * such as "-<sep>5" or "<sep>5".
     */
    public static final String FLOAT_PART_ONLY = "(([\\+\\-±])?([%s](\\d+)?))";
    /**
     * Optional sign and required digits here, then an optional separator with optional digits,
     * e.g. "3", "+3" or "-3<sep>25".
     */
    public static final String FLOAT_WITHOUT_SEPARATOR = "(([\\+\\-±]?\\d+)([%s](\\d+)?)?)";

    /**
     * The constructor - creates necessary arithmetic patterns
     *
     * @param verbalizer A verbalizer for Italian language
     * @param expressionVerbalizer A verbalizer for arithmetic operations and groups in Italian language
     */
    public ItalianArithmeticPatternApplier(Verbalizer verbalizer, ArithmeticalExpressionVerbalizer expressionVerbalizer) {
        super(verbalizer, expressionVerbalizer);
        final String start = verbalizer.standardPatternStart();
        final String end = verbalizer.standardPatternEnd();

        // floatingPointSymbolReg is placed inside "[...]", so it must be valid as character-class
        // content.
        final String floatWithoutSeparator = String.format(Locale.ROOT, FLOAT_WITHOUT_SEPARATOR,
                verbalizer.floatingPointSymbolReg());
        final String floatPartOnly = String.format(Locale.ROOT, FLOAT_PART_ONLY, verbalizer.floatingPointSymbolReg());
        // Wrapping the alternation in its own group keeps "|" from splitting the regex built
        // around it. The form with an integer part is tried first.
        final String float_reg = StringBuilderFactory.create("(")
                .append(StringUtils.join("|", floatWithoutSeparator, floatPartOnly))
                .append(")").toString();

        final String currentRegex = StringUtils.join("", start, expressionVerbalizer
                .getCommonArithmeticRegex(float_reg, MAX_NESTED_BRACKETS_LEVEL), end);
        init(currentRegex);
    }
}
