/*
 * Rewrites a TokenizedText in place: every match of the compiled pattern in its text is swapped
 * for the string a subclass's replace builds from that match. A subclass must call one of the init
 * overloads before apply, so that the pattern field is set. Matches reach replace as the project's
 * own regex Matcher, not java.util.regex. If replacing throws IllegalArgumentException or
 * NullPointerException, apply logs a warning and the text stays as it was.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.italian.pattern;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback2;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.utils.regex.Pattern;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

/**
 * AbstractItalianFloatingNumberPatternApplier
 *
 */
public abstract class AbstractItalianFloatingNumberPatternApplier extends AbstractItalianNumberPatternApplier {

    public Pattern pattern;

    /**
     * AbstractItalianFloatingNumberPatternApplier
     *
     * @param verbalizer verbalizer
     */
    public AbstractItalianFloatingNumberPatternApplier(ItalianVerbalizer verbalizer) {
        super(verbalizer);
    }

    @Override
    public void apply(final TokenizedText input) {
        try {
            input.text = StringReplacer.replace(input.text, pattern,
                new StringReplacerCallback2() {
                    @Override
                    public String replace(com.huawei.texttospeech.frontend.services.utils.regex.Matcher m) {
                        // The callback reads input.text while StringReplacer is still running,
                        // before the assignment above, so replace always gets the original,
                        // unchanged text.
                        return AbstractItalianFloatingNumberPatternApplier.this.replace(m, input.text);
                    }
                });
        } catch (IllegalArgumentException | NullPointerException e) {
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

    public abstract String replace(Matcher matcher, String input);
}
