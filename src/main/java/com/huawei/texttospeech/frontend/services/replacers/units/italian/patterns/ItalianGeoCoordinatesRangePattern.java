/*
 * Speaks a range between two geographic coordinates, such as 45°30'N - 46°N, by running the
 * parent's single-coordinate replacement twice. The pattern joins two degree/minute/second blocks
 * with a hyphen, double hyphen or en dash, and each block is followed by a direction symbol from
 * symbolToDirectionMap. replace points the parent's group indices at the first block and
 * verbalizes it. It then repoints them at the second block and hands both texts to
 * verbalizeSimpleRange.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.italian.patterns;

import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

public class ItalianGeoCoordinatesRangePattern extends ItalianGeoCoordinatesAfterPattern {
    /**
     * Group numbers count six groups per coordinate block (degrees, minute wrapper, minutes,
     * seconds wrapper, seconds, seconds decimals) plus one for its direction, so the second block
     * starts at 8.
     */
    public static final int START_DEGREE_GROUP = 1;

    public static final int START_MINUTES_GROUP = 3;

    public static final int START_SECONDS_GROUP = 5;

    public static final int START_DIRECTION_GROUP = 7;

    public static final int END_DEGREE_GROUP = 8;

    public static final int END_MINUTES_GROUP = 10;

    public static final int END_SECONDS_GROUP = 12;

    public static final int END_DIRECTION_GROUP = 14;

    /**
     * This constructor is used for initializing ItalianGeoCoordinatesRangePattern object
     *
     * @param italianVerbalizer Verbalizer object
     */
    public ItalianGeoCoordinatesRangePattern(ItalianVerbalizer italianVerbalizer) {
        super(italianVerbalizer);
        // Direction symbols follow the numbers in this pattern instead of preceding them.
        setDirectionBefore(false);

        String directionSymbols = StringUtils.join("|", symbolToDirectionMap().keySet());
        String latLongPattern =
            "(\\d{1,3})\\s?\u00B0(\\s?(\\d{1,2})\\s?\\'(\\s?(\\d{1,2}([\\.\\,]\\d+)?)\\s?[\"\u2033])?)?";

        init(String.format(Locale.ENGLISH, "%s%s\\s?(%s)\\s?(?:-{1,2}|\u2013)\\s?%s\\s?(%s)%s",
            italianVerbalizer.standardPatternStart(),
            latLongPattern,
            directionSymbols,
            latLongPattern,
            directionSymbols,
            italianVerbalizer.standardPatternEnd()));
    }

    @Override
    public String replace(Matcher matcher, String text) {
        Objects.requireNonNull(matcher);
        // start coordinate groups
        setDegreeNumberIndex(START_DEGREE_GROUP);
        setMinutesNumberIndex(START_MINUTES_GROUP);
        setSecondsNumberIndex(START_SECONDS_GROUP);
        setDirectionLetterIndex(START_DIRECTION_GROUP);
        String minCoordinate = super.replace(matcher, text);
        // end coordinate groups
        setDegreeNumberIndex(END_DEGREE_GROUP);
        setMinutesNumberIndex(END_MINUTES_GROUP);
        setSecondsNumberIndex(END_SECONDS_GROUP);
        setDirectionLetterIndex(END_DIRECTION_GROUP);
        String maxCoordinate = super.replace(matcher, text);
        return verbalizer.verbalizeSimpleRange(minCoordinate, maxCoordinate);
    }
}
