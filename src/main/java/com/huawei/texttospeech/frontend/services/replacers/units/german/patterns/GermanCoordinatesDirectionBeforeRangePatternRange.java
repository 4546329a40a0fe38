/*
 * Builds the regex for a range of two coordinates, each with its direction letter before the
 * degrees, for example N24°10'20" - S17°03'01". The group numbers for each end are packed into
 * CoordinatesParameters for GermanCoordinateRangeCommonApplier, and setDirectionBefore(true) marks
 * the letter as leading. The ends may be separated by one or two hyphens, an en dash or a single
 * space.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.german.patterns;

import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;

/**
 * German coordinates with direction before degrees pattern.
 * e.g. N24°10'20" - S17°03'01" [meaning 24 degrees 10 minutes 20 seconds North, 17 degrees 03 minutes 01 seconds
 * South]
 */
public class GermanCoordinatesDirectionBeforeRangePatternRange extends GermanCoordinateRangeCommonApplier {
    /**
     * The direction group comes first, followed by the six coordinate groups, so the second end
     * starts at 8. For N24°10'20" - S17°03'01", group 1 is "N", 2 is "24", 4 is "10", 6 is "20", 8
     * is "S", 9 is "17", 11 is "03" and 13 is "01".
     */
    public static final int START_DEGREE_GROUP = 2;
    public static final int START_MINUTES_GROUP = 4;
    public static final int START_SECONDS_GROUP = 6;
    public static final int START_DIRECTION_GROUP = 1;

    public static final int END_DEGREE_GROUP = 9;
    public static final int END_MINUTES_GROUP = 11;
    public static final int END_SECONDS_GROUP = 13;
    public static final int END_DIRECTION_GROUP = 8;

    /**
     * Static and not final, so both parameter objects are shared by all instances of this class.
     */
    public static CoordinatesParameters startParameters =
            new CoordinatesParameters(START_DEGREE_GROUP, START_MINUTES_GROUP, START_SECONDS_GROUP,
            START_DIRECTION_GROUP);
    
    public static CoordinatesParameters endParameters =
            new CoordinatesParameters(END_DEGREE_GROUP, END_MINUTES_GROUP, END_SECONDS_GROUP, END_DIRECTION_GROUP);

    public GermanCoordinatesDirectionBeforeRangePatternRange(GermanVerbalizer verbalizer,
            GermanNumberSequenceVerbalizer numberSequenceVerbalizer) {
        super(verbalizer, numberSequenceVerbalizer, startParameters, endParameters);
        setDirectionBefore(true);
        String directionGroup = StringUtils.join("|", symbolToDirectionMap().keySet());
        // Minutes and seconds are optional, so "N24° - S17°" also matches. The direction
        // alternation is built from the map's keys, and whitespace is allowed between each letter
        // and its degrees.
        init(String.format(Locale.ENGLISH, "%s(%s)\\s?%s\\s?(?:-{1,2}|–| )\\s?(%s)\\s?%s%s",
            verbalizer.standardPatternStart(), directionGroup,
            "(\\d{1,3})\\s?\u00b0(\\s?(\\d{1,2})\\s?\\'(\\s?(\\d{1,2}([\\.\\,]\\d+)?)\\s?[\"\u2033])?)?", directionGroup,
            "(\\d{1,3})\\s?\u00b0(\\s?(\\d{1,2})\\s?\\'(\\s?(\\d{1,2}([\\.\\,]\\d+)?)\\s?[\"\u2033])?)?",
            verbalizer.standardPatternEnd()));
    }
}
