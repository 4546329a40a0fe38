/*
 * Base for symbol appliers that run on the project's own regex Pattern and Matcher types instead
 * of java.util.regex. init compiles the pattern into this class's field, and apply rewrites
 * input.text through StringReplacer. apply passes each match to the subclass's replace method.
 */
package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.common;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback2;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.utils.regex.Pattern;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

/**
 * Pattern applier for replacing symbols to readable forms
 */
public abstract class AbsCommonSymbolPatternApplier extends AbstractPatternApplier {
    public AbsCommonSymbolPatternApplier(Verbalizer abstractVerbalizer) {
        super(abstractVerbalizer);
    }

    /**
     * Assigned only by init, so a subclass has to call init before apply reads this field.
     */
    public Pattern pattern;

    @Override
    public void apply(TokenizedText input) {
        try {
            // input.text is reassigned only after StringReplacer returns. Every callback therefore
            // gets the unmodified text as sentence, and when an exception is caught the text stays
            // exactly as it was.
            input.text = StringReplacer.replace(input.text, pattern, new StringReplacerCallback2() {
                @Override
                public String replace(Matcher matcher) {
                    return AbsCommonSymbolPatternApplier.this.replace(matcher, input.text);
                }
            });
        } catch (IllegalArgumentException | NullPointerException e) {
            SmartLog.w("AbstractPatternApplier", "failed to replace entity", e);
        }

    }

    @Override
    public void init(String patternString) {
        this.pattern = Pattern.compile(patternString);
    }

    @Override
    public void init(String patternString, int flags) {
        this.pattern = Pattern.compile(patternString, flags);
    }

    public abstract String replace(Matcher matcher, String sentence);

}
