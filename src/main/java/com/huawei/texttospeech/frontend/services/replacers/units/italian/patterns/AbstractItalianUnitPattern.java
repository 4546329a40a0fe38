/*
 * Base for Italian unit replacers that use the project's own regex Pattern and Matcher. A subclass
 * compiles its expression through init in its constructor. apply then rewrites the tokenized text,
 * calling the subclass's replace for each hit. The initializeUnitEntity helpers build the
 * ItalianUnitEntity that subclasses verbalize.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.italian.patterns;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns.CommonUnitPattern;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback2;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.utils.regex.Pattern;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.italian.ItalianUnitEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Binds the verbalizer type to ItalianVerbalizer and shares the exception words, the percent sign
 * and the power words with subclasses.
 */
public abstract class AbstractItalianUnitPattern extends CommonUnitPattern<ItalianVerbalizer> implements ItalianUnitExceptions {
    public static final int MAX_GROUP_LENGTH = 3;

    public static final int MIN_GROUP_LENGTH = 1;

    public static final int ZERO_GROUP_LENGTH = 0;

    /**
     * Maps an exponent digit to two Italian words, singular then plural, e.g. "2" to quadrato and
     * quadrati. It is filled by an instance initializer.
     */
    public static final HashMap<String, String[]> POWER = new HashMap<String, String[]>(){
        public static final long serialVersionUID = -6762566270434189203L;
        {
            put("2", new String[]{"quadrato", "quadrati"});
            put("3", new String[]{"cubo", "cubi"});
        }
    };
    public static final ItalianMetaNumber DEFAULT_META = new ItalianMetaNumber();

    /**
     * These are regex fragments, not plain words: subclasses join them with "|" inside word
     * boundaries, so "al\\s" or "[Mm]ica" act as patterns.
     */
    public List<String> EXCEPTIONS = Arrays.asList("TT", "al", "ha", "mi", "ab", "PC", "usa", "alt", "[Mm]ica", "ch", "al\\s",
            "per\\s", "[Ii]l\\s", "[Uu]n\\s", "[\u0110\u0111]\u1ed3");

    /**
     * Compared with the matched numerator unit to choose the percent form of range verbalization.
     */
    public String PERCENT = "%";

    public final ItalianVerbalizer verbalizer;

    /**
     * regex pattern applied to the text
     */
    public Pattern pattern;

    /**
     * Constructor
     *
     * @param verbalizer text verbalizer
     */
    public AbstractItalianUnitPattern(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        this.verbalizer = verbalizer;
    }

    @Override
    public void apply(final TokenizedText input) {
        try {
            // input.text is reassigned only after StringReplacer returns, so each callback sees
            // the text as it stood before this pass.
            input.text = StringReplacer.replace(input.text, pattern, new StringReplacerCallback2() {

                /**
                 * Combined with a pattern, replaces the string for a passage with regex.
                 *
                 * @param matcher Results of regular expression match
                 * @return method return the replacement.
                 */
                @Override
                public String replace(Matcher matcher) {
                    return AbstractItalianUnitPattern.this.replace(matcher, input.text);
                }
            });
        } catch (IllegalArgumentException | NullPointerException e) {
            // On either exception the assignment is skipped, so input.text keeps its value from
            // before this pass.
            SmartLog.w("AbstractPatternApplier", "failed to replace entity", e);
        }
    }

    @Override
    public void init(String str) {
        // Subclass constructors must call an init overload, because pattern stays null until then
        // and apply has nothing to match.
        pattern = Pattern.compile(str);
    }

    @Override
    public void init(String str, int flags) {
        pattern = Pattern.compile(str, flags);
    }

    /**
     * Forwards to the matching ItalianUnitEntity constructor; the overloads differ in which unit
     * and number parts they pass.
     */
    public ItalianUnitEntity initializeUnitEntity(ItalianVerbalizer verbalizer, String numeratorAdditive, String numeratorUnit,
                                                     String numeratorPower, String denominatorAdditive, String denominatorUnit,
                                                     String denominatorPower, String leadingDigits, String decimalDigits,
                                                     ItalianMetaNumber numberMeta) {
        return new ItalianUnitEntity(verbalizer, numeratorAdditive, numeratorUnit, numeratorPower, denominatorAdditive,
                denominatorUnit, denominatorPower, leadingDigits, decimalDigits, numberMeta);
    }

    public ItalianUnitEntity initializeUnitEntity(ItalianVerbalizer verbalizer, String numeratorAdditive, String numeratorUnit,
                                                     String numeratorPower, String denominatorAdditive, String denominatorUnit,
                                                     String denominatorPower) {
        return new ItalianUnitEntity(verbalizer, numeratorAdditive, numeratorUnit, numeratorPower, denominatorAdditive,
                denominatorUnit, denominatorPower);
    }

    public ItalianUnitEntity initializeUnitEntity(ItalianVerbalizer verbalizer, String numeratorUnit) {
        return new ItalianUnitEntity(verbalizer, numeratorUnit);
    }

    public ItalianUnitEntity initializeUnitEntity(ItalianVerbalizer verbalizer, String additive, String unit, String power,
                                                     ItalianMetaNumber metaNumber) {
        return new ItalianUnitEntity(verbalizer, additive, unit, power, metaNumber);
    }

    /**
     * Receives the utils Matcher for one hit and the whole text from before this pass, and returns
     * the spoken replacement.
     */
    public abstract String replace(Matcher matcher, String textBlock);
}
