/*
 * Base class for Italian hour-minute appliers that match with the project's own regex Pattern and
 * Matcher rather than java.util.regex. Either init overload compiles the expression into the
 * pattern field. apply then runs that pattern over the tokenized text and passes each match to the
 * subclass's replace.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.italian.patterns;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback2;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.utils.regex.Pattern;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

/**
 * Abstract class for pattern applier for Italian Hm times
 */
public abstract class AbsHmTimeFormatPatternApplier extends AbstractItalianTimePatternApplier {

    /**
     * Stays null until a subclass constructor calls init.
     */
    public Pattern pattern;

    public AbsHmTimeFormatPatternApplier(ItalianVerbalizer verbalizer) {
        super(verbalizer);
    }

    public abstract String replace(Matcher matcher, String input);

    @Override
    public void init(String expression) {
        pattern = Pattern.compile(expression);
    }

    @Override
    public void init(String expression, int flags) {
        pattern = Pattern.compile(expression, flags);
    }

    @Override
    public void apply(TokenizedText input) {

        try {
            input.text = StringReplacer.replace(input.text, this.pattern,
                new StringReplacerCallback2() {
                    @Override
                    public String replace(Matcher matcher) {
                        // input.text here is still the text from before this pass, because the new
                        // value is assigned only after StringReplacer returns. Match offsets
                        // therefore line up with it.
                        return AbsHmTimeFormatPatternApplier.this.replace(matcher, input.text);
                    }
                });
        } catch (IllegalArgumentException | NullPointerException e) {
            // On these exceptions the assignment is skipped and the text stays as it was.
            SmartLog.w("AbstractPatternApplier", "failed to replace entity", e);
        }
    }
}
