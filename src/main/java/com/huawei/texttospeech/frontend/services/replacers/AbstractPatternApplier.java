/*
 * Base for regex rewriters over TokenizedText. A subclass compiles its pattern with one of the
 * init overloads, and apply then replaces each match in input.text with the string that the
 * subclass's replace(Matcher, String) returns.
 */
package com.huawei.texttospeech.frontend.services.replacers;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 抽象的模式适用器.
 * @param <TVerbalizer> TVerbalizer
 */
public abstract class AbstractPatternApplier<TVerbalizer extends Verbalizer> implements PatternApplier {
    public final TVerbalizer verbalizer;

    public Pattern pattern;

    public AbstractPatternApplier(TVerbalizer verbalizer) {
        Objects.requireNonNull(verbalizer);
        this.verbalizer = verbalizer;
    }

    public abstract String replace(Matcher matcher, String input);

    @Override
    public void apply(TokenizedText input) {
        try {
            input.text = StringReplacer.replace(input.text, pattern, new StringReplacerCallback() {
                /**
                 * replace.
                 * @param matcher Matcher.
                 * @return String.
                 */
                @Override
                public String replace(Matcher matcher) {
                    // input.text still holds the text from before this apply call, because the
                    // field is reassigned only after StringReplacer.replace returns.
                    return AbstractPatternApplier.this.replace(matcher, input.text);
                }
            });
        } catch (IllegalArgumentException | NullPointerException ex) {
            // On either exception nothing has been assigned, so input.text keeps its previous
            // value and this pattern is skipped for that text.
            SmartLog.w("AbstractPatternApplier", "failed to replace entity", ex);
        }
    }

    public void init(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public void init(String pattern, int flags) {
        this.pattern = Pattern.compile(pattern, flags);
    }
}
