package com.huawei.texttospeech.frontend.services.replacers.shortening.patterns;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.utils.FileUtils;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Pattern applier that replaces a known prefix and capitalizes the rest of the word
 */
public class CommonPrefixPatternApplier extends AbstractPatternApplier {
    /**
     * Fills to "<start>(<prefix>)(\w+)<end>". At least one word character must follow the prefix,
     * so a bare prefix is never matched.
     */
    public static final String PATTERN = "%s(%s)(\\w+)%s";

    public static final int PREFIX_GROUP = 1;

    public static final int WORD_GROUP = 2;

    /**
     * This map is static, so every instance adds to and reads from the same entries. A later put
     * for the same prefix overwrites the earlier entity for all instances.
     */
    public static final Map<String, String> REPLACEMENT_MAP = new HashMap<>();

    /**
     * CommonPrefixPatternApplier constructor
     * @param verbalizer the verbalizer to be used
     * @param pref the prefix to change
     * @param entity the entity required
     */
    public CommonPrefixPatternApplier(Verbalizer verbalizer, String pref, String entity) {
        super(verbalizer);
        REPLACEMENT_MAP.put(pref, entity);
        init(String.format(Locale.ROOT, PATTERN, verbalizer.standardPatternStart(), pref,
            verbalizer.standardPatternEnd()));
    }

    /**
     * CommonPrefixPatternApplier constructor
     * @param verbalizer the verbalizer to use
     * @param replacement the map of abbreviations and entities
     */
    public CommonPrefixPatternApplier(Verbalizer verbalizer, Map replacement) {
        super(verbalizer);
        REPLACEMENT_MAP.putAll(replacement);
        // The keys are joined raw into one alternation, so regex metacharacters in a key act as
        // regex syntax. The alternation order follows the map's key order.
        init(String.format(Locale.ROOT, PATTERN, verbalizer.standardPatternStart(),
            StringUtils.join("|", replacement.keySet()), verbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String sentence) {
        Objects.requireNonNull(matcher);
        String prefix = Utils.matcherGetOrDefault(matcher, PREFIX_GROUP, Utils.ORIGIN_STR, "");
        String essence = Utils.matcherGetOrDefault(matcher, WORD_GROUP, Utils.ORIGIN_STR, "");

        // If the matched prefix is not a map key, it is kept as typed. Example: prefix "re" mapped
        // to "Re" with word "play" gives "RePlay".
        return StringUtils.join("", FileUtils.getOrDefault(REPLACEMENT_MAP, prefix, prefix),
                StringUtils.capitalize(essence));
    }
}
