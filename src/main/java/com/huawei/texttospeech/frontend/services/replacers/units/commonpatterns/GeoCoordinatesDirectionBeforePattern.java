package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;

/**
 * A common architecture that works with GeoCoordinates that are in format
 * a direction followed by degrees, minutes and seconds. Works similar to
 * {@link GeoCoordinatesDirectionAfterPattern} but instead takes into account
 * that direction comes before degrees.
 */
public abstract class GeoCoordinatesDirectionBeforePattern extends GeoCoordinatesPatternApplier {
  /**
   * The direction letters come first as group 1, shifting every DIRECTION_PATTERN group by one:
   * degrees 2, minutes 4, seconds 6.
   */
  public static final int DIRECTION_LETTER_INDEX = 1;

  public static final int DEGREE_NUMBER_INDEX = 2;

  public static final int MINUTES_NUMBER_INDEX = 4;

  public static final int SECONDS_NUMBER_INDEX = 6;

  public GeoCoordinatesDirectionBeforePattern(Verbalizer verbalizer) {
    super(verbalizer);
    this.setDirectionBefore(true);
    this.setDirectionLetterIndex(DIRECTION_LETTER_INDEX);
    this.setDegreeNumberIndex(DEGREE_NUMBER_INDEX);
    this.setMinutesNumberIndex(MINUTES_NUMBER_INDEX);
    this.setSecondsNumberIndex(SECONDS_NUMBER_INDEX);
    // Map keys go into the regex unescaped, so each must read as a literal regex.
    String directionCharacters = StringUtils.join("|", symbolToDirectionMap().keySet());
    String patternString = String.format(Locale.ENGLISH, "%s(%s)\\s?%s\\s?%s",
        verbalizer.standardPatternStart(), directionCharacters, DIRECTION_PATTERN,
        verbalizer.standardPatternEnd());
    init(patternString);
  }
}
