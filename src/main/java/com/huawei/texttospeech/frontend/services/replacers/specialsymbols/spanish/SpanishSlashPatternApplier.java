/*
 * Finds two runs of the verbalizer's lowercase characters joined by a slash, with a space, a
 * punctuation mark or a text edge on each side, and replaces the slash with " , ". The constructor
 * composes the regex once, and replace receives each match and rewrites only the slash.
 */
package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.spanish;

import com.huawei.hms.mlkit.tts.synthesis.StringBuilderFactory;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.verbalizers.SpanishVerbalizer;

import java.util.regex.Matcher;

/**
 * The class tracks slash symbols between two lowercase words and replaces the slash with a comma
 * separator, e.g. "word/word" becomes "word , word"
 *
 */
public class SpanishSlashPatternApplier extends AbstractPatternApplier {
    public static final String SLASH_PATTERN = "\\/";
    public static final String WORD_BOUNDARY_LEFT = "(?:^|[\\s,.!?:;])";
    public static final String WORD_BOUNDARY_RIGHT = "(?:$|[\\s,.!?:;])";
    /**
     * This capturing group appears twice in the regex, so the left word is group 1 and the right
     * word is group 2. Replace also tests each side against it.
     */
    public String wordPattern;

    /**
     * The constructor.
     *
     * @param verbalizer A verbalizer for Spanish language
     */
    public SpanishSlashPatternApplier(SpanishVerbalizer verbalizer) {
        super(verbalizer);
        wordPattern = StringBuilderFactory.create("(")
                .append("[").append(verbalizer.allLowerCaseCharactersReg()).append("]+)").toString();
        init(StringBuilderFactory.create(WORD_BOUNDARY_LEFT)
                .append(wordPattern).append(SLASH_PATTERN).append(wordPattern).append(WORD_BOUNDARY_RIGHT).toString());
    }

    @Override
    public String replace(Matcher matcher, String input) {
        // Group 0 includes the boundary characters consumed by the non-capturing groups, so they
        // stay in the returned text; with lowercase words, " casa/perro," becomes " casa ,
        // perro,".
        String matched = matcher.group(0);
        String left = matcher.group(1);
        String right = matcher.group(2);
        if (left.matches(wordPattern) && right.matches(wordPattern)) {
            matched = matched.replaceAll(SLASH_PATTERN, " , ");
        }
        return matched;
    }
}
