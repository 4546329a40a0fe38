/*
 * Builds the regex for a range of two coordinates, each written with its direction letter after
 * the degrees, minutes and seconds. For example, 24°10'20"E - 17°03'01"S becomes one match. The
 * group numbers for each end are packed into CoordinatesParameters and handed to
 * GermanCoordinateRangeCommonApplier, and setDirectionBefore(false) tells that base class the
 * letter follows the numbers. The two ends may be separated by one or two hyphens, an en dash or a
 * single space.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.german.patterns;

import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;

/**
 * German coordinates with direction after degrees pattern.
 * e.g. 24°10'20"E - 17°03'01"S
 * [meaning 24 degrees 10 minutes 20 seconds East, 17 degrees 03 minutes 01 seconds South]
 */
public class GermanCoordinatesDirectionAfterRangePatternRange extends GermanCoordinateRangeCommonApplier {

    /**
     * Each coordinate sub-pattern has six groups (degrees, minutes block, minutes, seconds block,
     * seconds, fraction), followed by a direction group, so the second end is offset by 7. For
     * 24°10'20"E, group 1 is "24", 3 is "10", 5 is "20" and 7 is "E".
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
     * Static and not final, so both parameter objects are shared by all instances of this class.
     */
    public static CoordinatesParameters startParameters =
            new CoordinatesParameters(START_DEGREE_GROUP, START_MINUTES_GROUP, START_SECONDS_GROUP,
            START_DIRECTION_GROUP);
    
    public static CoordinatesParameters endParameters =
            new CoordinatesParameters(END_DEGREE_GROUP, END_MINUTES_GROUP, END_SECONDS_GROUP, END_DIRECTION_GROUP);

    
    public GermanCoordinatesDirectionAfterRangePatternRange(GermanVerbalizer verbalizer,
            GermanNumberSequenceVerbalizer numberSequenceVerbalizer) {
        super(verbalizer, numberSequenceVerbalizer, startParameters, endParameters);
        setDirectionBefore(false);
        String directionGroup = StringUtils.join("|", symbolToDirectionMap().keySet());
        // Minutes and seconds are optional, so "24°E - 17°S" also matches. Seconds may carry a
        // fraction after a dot or comma and may end with either a straight quote or a double
        // prime.
        init(String.format(Locale.ENGLISH, "%s%s\\s?(%s)\\s?(?:-{1,2}|–| )\\s?%s\\s?(%s)%s",
            verbalizer.standardPatternStart(),
            "(\\d{1,3})\\s?\u00b0(\\s?(\\d{1,2})\\s?\\'(\\s?(\\d{1,2}([\\.\\,]\\d+)?)\\s?[\"\u2033])?)?", directionGroup,
            "(\\d{1,3})\\s?\u00b0(\\s?(\\d{1,2})\\s?\\'(\\s?(\\d{1,2}([\\.\\,]\\d+)?)\\s?[\"\u2033])?)?", directionGroup,
            verbalizer.standardPatternEnd()));
    }
}
