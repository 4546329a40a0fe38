package com.huawei.texttospeech.frontend.services.replacers.specialsymbols.common;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.common.SetExpressionVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.regex.Matcher;

/**
 * Pattern applier for simple intervals given by two limits
 */
public abstract class AbstractCommonSimpleIntervalPatternApplier extends AbstractPatternApplier {
    public static final String FIRST_LIMIT_GROUP_NAME = "firstLimitGName";

    public static final String SECOND_LIMIT_GROUP_NAME = "secondLimitGName";

    public static final String ONE_OR_BOTH_LIMITS_ARE_EMPTY_EXCEPTION = "At least one limit is empty exception";

    /**
     * The word to be used at the beginning of the first limit of the interval
     */
    public final String fromWord;

    /**
     * The word that separates the limits of the interval
     */
    public final String toWord;

    /**
     * The setExpressionVerbalizer required for this applier
     */
    public final SetExpressionVerbalizer setExpressionVerbalizer;

    /**
     * AbstractCommonSimpleIntervalPatternApplier constructor
     * @param verbalizer verbalizer instance
     * @param setExpressionVerbalizer  required for the applier
     * @param fromWord  required for the applier
     * @param toWord required for the applier
     */
    public AbstractCommonSimpleIntervalPatternApplier(Verbalizer verbalizer,
                                                      SetExpressionVerbalizer setExpressionVerbalizer,
                                                      String fromWord, String toWord) {
        super(verbalizer);
        this.fromWord = fromWord;
        this.toWord = toWord;
        this.setExpressionVerbalizer = setExpressionVerbalizer;
        // getNumberRegex() is called from this constructor before subclass fields are initialized.
        // Implementations must not depend on their own instance fields.
        this.init(setExpressionVerbalizer
            .getSimpleIntervalRegex(getNumberRegex(), FIRST_LIMIT_GROUP_NAME, SECOND_LIMIT_GROUP_NAME));
    }

    /**
     * Return a regex string from the number that determines what the limits of
     * the range contain
     *
     * @return the regex string
     */
    public abstract String getNumberRegex();

    @Override
    public String replace(Matcher matcher, String sentence) {
        try {
            String firstLimit = Utils.matcherGetOrDefault(matcher, FIRST_LIMIT_GROUP_NAME, Utils.ORIGIN_STR, "");

            String secondLimit = Utils.matcherGetOrDefault(matcher, SECOND_LIMIT_GROUP_NAME, Utils.ORIGIN_STR, "");

            // A missing or empty limit is thrown here and caught below, so the interval is left as
            // written.
            if (firstLimit.isEmpty() || secondLimit.isEmpty()) {
                throw new IllegalArgumentException(ONE_OR_BOTH_LIMITS_ARE_EMPTY_EXCEPTION);
            }

            // An IllegalArgumentException from verbalizing either limit also falls back to the
            // original match text.
            firstLimit = setExpressionVerbalizer.verbalizeIntervalLimit(firstLimit);

            secondLimit = setExpressionVerbalizer.verbalizeIntervalLimit(secondLimit);

            String[] intervalSeparatedWords = {fromWord, firstLimit, toWord, secondLimit};
            // Joined with single spaces. For example, fromWord "from" and toWord "to" give "from
            // <first> to <second>".
            return StringUtils.join(" ", intervalSeparatedWords);
        } catch (IllegalArgumentException e) {
            return matcher.group();
        }
    }
}
