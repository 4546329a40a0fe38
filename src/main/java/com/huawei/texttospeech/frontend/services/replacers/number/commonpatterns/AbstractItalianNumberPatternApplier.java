/*
 * Gives a base for appliers that rewrite every match of one pattern in a tokenized text, using the
 * project's own regex Pattern and Matcher types. A subclass sets the pattern through one of the
 * init methods and supplies replace, which apply calls once for each match.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.commonpatterns;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback2;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.utils.regex.Pattern;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

public abstract class AbstractItalianNumberPatternApplier<TVerbalizer extends Verbalizer>
    extends AbstractPatternApplier<TVerbalizer> {

    public Pattern pattern;

    public AbstractItalianNumberPatternApplier(TVerbalizer verbalizer) {
        super(verbalizer);
    }

    @Override
    public void apply(TokenizedText input) {
        try {
            input.text = StringReplacer.replace(input.text, pattern, new StringReplacerCallback2() {
                @Override
                public String replace(Matcher matched) {
                    // input.text still holds the text from before this pass here, because the
                    // field is assigned only after StringReplacer.replace returns.
                    return AbstractItalianNumberPatternApplier.this.replace(matched, input.text);
                }
            });
        } catch (IllegalArgumentException | NullPointerException e) {
            // On either exception the assignment never happens, so the text keeps its value from
            // before this pass and only a warning is logged.
            SmartLog.w("AbstractPatternApplier", "failed to replace entity", e);
        }
    }

    @Override
    public void init(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public void init(String pattern, int flags) {
        this.pattern = Pattern.compile(pattern, flags);
    }

    public abstract String replace(Matcher matched, String original);
}
