/*
 * Recognizes clock times like "14:30" or "8:05:12 Uhr" and replaces them with spoken German
 * through GermanTimeEntity. Matching uses TIME_PATTERN_START plus TIME_REGEX, with group 1 as the
 * time itself. getContextMeta ignores the surrounding text and always supplies the default
 * cardinal meta, which replace hands to verbalize.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.german;

import com.huawei.hms.mlkit.tts.b.j;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.fetcher.LinguisticContextFetcher;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.time.german.GermanTimeEntity;

import java.util.Objects;
import java.util.regex.Matcher;

public class GermanTimePatternApplier extends AbstractPatternApplierWithMeta<GermanMetaNumber> {
    public static final int TIME_GROUP = 1;
    /**
     * Hours take one or two digits, minutes exactly two, and optional seconds one or two. A
     * following Uhr or uhr is matched but kept out of group 1.
     */
    public static final String TIME_REGEX =
        "((\\d{1,2}):(\\d{2})(:(\\d{1,2}))?)\\s*([Uu]hr)?";
    /**
     * Unlike the duration start, this also bars a colon before the match, so the "2:30" inside
     * "1:2:30" is not taken as a time.
     */
    public static final String TIME_PATTERN_START =
            "(?<=[^A-Za-z\u00e4\u00c4\u00f6\u00d6\u00df\u00fc\u00dc'\\d_:]|^)";
    public static final int HOUR_GROUP = 2;
    public static final int MIN_GROUP = 3;
    public static final int SECOND_GROUP = 5;
    public final GermanVerbalizer verbalizer;
    public LinguisticContextFetcher contextFetcher;

    public GermanTimePatternApplier(GermanVerbalizer verbalizer, LinguisticContextFetcher fetcher) {
        super(TIME_PATTERN_START + TIME_REGEX, TIME_GROUP);
        init(TIME_PATTERN_START + TIME_REGEX, TIME_GROUP);
        this.verbalizer = verbalizer;
        contextFetcher = fetcher;
    }

    /**
     * Returns null for an absent group, so a time without seconds reaches GermanTimeEntity with a
     * null second.
     */
    private Integer stringToInt(String str) {
        if (str == null) {
            return null;
        }
        return Integer.valueOf(str);
    }

    @Override
    public GermanMetaNumber getContextMeta(TokenizedText text, Matcher matcher) {
        return GermanVerbalizer.DEFAULT_META_CARDINAL;
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber meta) {
        Integer hour = j.b(matcher.group(HOUR_GROUP));
        Integer min = j.b(matcher.group(MIN_GROUP));
        Integer sec = stringToInt(matcher.group(SECOND_GROUP));
        return new GermanTimeEntity(verbalizer,
                false,
            false,
            Objects.requireNonNull(hour),
            Objects.requireNonNull(min),
            sec
        ).verbalize(meta) + " ";
    }
}
