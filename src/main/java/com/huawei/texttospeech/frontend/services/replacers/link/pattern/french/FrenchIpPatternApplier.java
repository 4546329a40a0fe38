/*
 * Turns a dotted IPv4 address into French words. The constructor compiles four dot-separated
 * groups of one to three digits, placed between the verbalizer's standard start and end patterns.
 * replace turns each group into a cardinal number and joins the groups with a comma marker and the
 * word point. If any group is above 255, the whole match is returned unchanged.
 */
package com.huawei.texttospeech.frontend.services.replacers.link.pattern.french;

import com.huawei.texttospeech.frontend.services.replacers.link.pattern.AbstractLinkPatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

public class FrenchIpPatternApplier extends AbstractLinkPatternApplier<FrenchVerbalizer> {
    public static final String FRENCH_POINT = "point";
    public static final int MAX_IP_ADDRESS_PART = 255;
    public static final int NUMBER_GROUP_COUNT = 4;
    public static final String PAUSATION_MARKER = " , ";

    public FrenchIpPatternApplier(FrenchVerbalizer verbalizer) {
        super(verbalizer);

        final String ipPattern = String.format(Locale.ENGLISH, "%s(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})%s",
                verbalizer.standardPatternStart(),
                verbalizer.standardPatternEnd());

        init(ipPattern);
    }

    @Override
    public String replace(Matcher matcher, String input) {
        StringBuilder builder = new StringBuilder();
        FrenchMetaNumber metaNumber = FrenchMetaNumber.createCardinalStandaloneNoNextWord();

        for (int i = 0; i < NUMBER_GROUP_COUNT; ++i) {
            final long number = Long.parseLong(matcher.group(i + 1));
            // The pattern allows up to 999 per group, so this rejects values such as 300. Three
            // digits can never overflow or be negative.
            if (noIpAddressPart(number)) {
                return matcher.group(0);
            }

            builder.append(verbalizer.numberToWords().convert(number, metaNumber));
            if (i < NUMBER_GROUP_COUNT - 1) {
                builder.append(" ");
                builder.append(PAUSATION_MARKER);
                builder.append(FRENCH_POINT);
                builder.append(" ");
            }
        }
        return builder.toString();
    }

    private boolean noIpAddressPart(long part) {
        return part > MAX_IP_ADDRESS_PART || part < 0;
    }
}
