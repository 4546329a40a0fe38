/*
 * Verbalizes a dotted IPv4 address in Spanish. The constructor compiles four dot-separated groups
 * of one to three digits between the verbalizer's standard start and end patterns. replace
 * converts each group to words with one shared number meta and joins them with the word punto.
 */
package com.huawei.texttospeech.frontend.services.replacers.link.pattern.spanish;

import com.huawei.texttospeech.frontend.services.replacers.link.pattern.AbstractLinkPatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.SpanishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

public class SpanishIpPatternApplier<TVerbalizer extends Verbalizer> extends AbstractLinkPatternApplier<TVerbalizer> {
    public static final String SPANISH_POINT = "punto";
    public static final int MAX_IP_ADDRESS_PART = 255;
    public static final int NUMBER_GROUP_COUNT = 4;

    /**
     * One instance is shared by every replace call and passed to numberToWords for all four
     * groups.
     */
    public static final SpanishMetaNumber DEFAULT_META =
            new SpanishMetaNumber(true, GenderEuropean.NEUTER);

   public SpanishIpPatternApplier(TVerbalizer verbalizer) {
        super(verbalizer);

       final String ipPattern = String.format(Locale.ENGLISH, "%s(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})%s",
                verbalizer.standardPatternStart(),
                verbalizer.standardPatternEnd());

        init(ipPattern);
    }

    @Override
    public String replace(Matcher matcher, String input) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < NUMBER_GROUP_COUNT; ++i) {
            final long number = Long.parseLong(matcher.group(i + 1));
            if (noIpAddressPart(number)) {
                return matcher.group(0);
            }

            builder.append(verbalizer.numberToWords().convert(number, DEFAULT_META));
            if (i < NUMBER_GROUP_COUNT - 1) {
                builder.append(" ").append(SPANISH_POINT).append(" ");
            }
        }
        return builder.toString();
    }

    private boolean noIpAddressPart(long part) {
        return part > MAX_IP_ADDRESS_PART || part < 0;
    }
}
