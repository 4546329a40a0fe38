/*
 * Splits a German compound that ends in one of a fixed set of head words into its prefix and that
 * head, with a space between them. The constructor builds the regex and passes it to init, and
 * replace joins the two captured parts.
 */
package com.huawei.texttospeech.frontend.services.replacers.compounds.german.pattern;

import com.huawei.hms.mlkit.tts.synthesis.PatternBuilder;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Detaches compounds with predefined set of head.
 */
public class GermanDetachHeadComponentsApplier extends AbstractPatternApplier {

    /**
     * Group numbers follow the pattern's parentheses: 1 is the outer group around the whole
     * compound, 2 the prefix and 3 the head word.
     */
    public static final int ENTITY_MATCHER_GROUP = 1;
    public static final int PREFIX_GROUP = 2;
    public static final int HEAD_WORD_GROUP = 3;
    /**
     * Joined with "|" into group 3, so they match as written, in lowercase.
     */
    public static final List<String> COMPOUND_HEAD_COMPONENTS =
            Arrays.asList("temperaturen", "klass", "prozess", "protokol");

    public final GermanVerbalizer germanVerbalizer;

    /**
     * Constructor
     *
     * @param verbalizer - language-specific Verbalizer
     */
    public GermanDetachHeadComponentsApplier(GermanVerbalizer verbalizer) {
        super(verbalizer);

        // The prefix needs at least one non-hyphen word character, so a bare head word alone is
        // never split.
        String pattern =
                PatternBuilder.start("(([")
                        .append(verbalizer.allWordCharactersRegWithoutHyphen())
                        .append("]").append("+")
                        .append(")")
                        .append("(")
                        .append(StringUtils.join("|", COMPOUND_HEAD_COMPONENTS))
                        .append(")")
                        .append(")")
                        .append(verbalizer.standardPatternEnd())
                        .toString();
        init(pattern, ENTITY_MATCHER_GROUP);
        this.germanVerbalizer = verbalizer;
    }

    /**
     * Replaces matched entities in the text.
     *
     * @param m - Matcher of the given text
     * @param text - input text
     * @return replaced string
     */
    @Override
    public String replace(Matcher m, String text) {
        // For "Hochtemperaturen" group 2 is "Hoch" and group 3 is "temperaturen", giving "Hoch
        // temperaturen".
        return  m.group(PREFIX_GROUP) + " " + m.group(HEAD_WORD_GROUP);
    }
}
