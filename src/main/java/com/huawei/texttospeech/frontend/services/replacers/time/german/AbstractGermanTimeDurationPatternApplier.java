package com.huawei.texttospeech.frontend.services.replacers.time.german;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;

import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Base Time Duration Pattern Applier for German language
 */
public abstract class AbstractGermanTimeDurationPatternApplier extends AbstractPatternApplierWithMeta<GermanMetaNumber> {
    /**
     * Group 0 is the whole match.
     */
    public static final int ENTITY_MATCHER_GROUP = 0;

    /**
     * will help to verbalize integer numbers.
     */
    public final GermanVerbalizer verbalizer;

    /**
     * Creates the variable times replacer with default matcher group
     *
     * @param pattern    pattern to match against
     * @param verbalizer verbalizer to verbalize integers
     */
    public AbstractGermanTimeDurationPatternApplier(String pattern, GermanVerbalizer verbalizer) {
        super(pattern, ENTITY_MATCHER_GROUP);
        init(pattern, ENTITY_MATCHER_GROUP);
        this.verbalizer = verbalizer;
    }

    /**
     * Creates the variable times replacer with custom matcher group
     *
     * @param pattern    pattern to match against
     * @param verbalizer verbalizer to verbalize integers
     */
    public AbstractGermanTimeDurationPatternApplier(String pattern,
                                                    GermanVerbalizer verbalizer,
                                                    int matcherGroup) {
        super(pattern, matcherGroup);
        init(pattern, matcherGroup);
        this.verbalizer = verbalizer;
    }

    /**
     * Gets the next word group from the exact subclass of {@link AbstractGermanTimeDurationPatternApplier}
     *
     * @return next word group
     */
    public abstract int getNextWordGroup();

    /**
     * Subclasses choose, through getNextWordGroup, which group holds the word after the number.
     */
    @Override
    public GermanMetaNumber getContextMeta(TokenizedText context, Matcher matcher) {
        // That group must have matched; a null group throws NullPointerException here instead of
        // yielding a meta.
        String next = Objects.requireNonNull(matcher.group(getNextWordGroup()));
        GermanMetaNumber defaultMeta = GermanVerbalizer.DEFAULT_META_CARDINAL;

        // The default cardinal meta keeps its cardinal and quantifying flags; only the following
        // word is added, so inflection can agree with it.
        return GermanMetaNumber.createMeta(defaultMeta, defaultMeta.isCardinal(),
            defaultMeta.isQuantifyingNumber(),
            null,
            next);
    }
}
