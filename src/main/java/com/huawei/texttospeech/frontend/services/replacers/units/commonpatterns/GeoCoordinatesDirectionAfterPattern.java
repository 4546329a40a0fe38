package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Locale;

/**
 * A common architecture that works with GeoCoordinates that are in format
 * degrees, minutes and seconds followed by a direction. Works similar to
 * {@link GeoCoordinatesDirectionBeforePattern} but instead takes into account
 * that direction comes after degrees.
 */
public abstract class GeoCoordinatesDirectionAfterPattern extends GeoCoordinatesPatternApplier {
  /**
   * DIRECTION_PATTERN holds groups 1 to 6 and the direction letters form group 7.
   * standardPatternStart must add no capturing groups.
   */
  public static final int DIRECTION_LETTER_INDEX = 7;

  public static final int DEGREE_NUMBER_INDEX = 1;

  public static final int MINUTES_NUMBER_INDEX = 3;

  public static final int SECONDS_NUMBER_INDEX = 5;

  public GeoCoordinatesDirectionAfterPattern(Verbalizer verbalizer) {
    super(verbalizer);
    this.setDirectionBefore(false);
    this.setDirectionLetterIndex(DIRECTION_LETTER_INDEX);
    this.setDegreeNumberIndex(DEGREE_NUMBER_INDEX);
    this.setMinutesNumberIndex(MINUTES_NUMBER_INDEX);
    this.setSecondsNumberIndex(SECONDS_NUMBER_INDEX);
    // Map keys go into the regex unescaped, so each must read as a literal regex.
    String directionCharacters = StringUtils.join("|", symbolToDirectionMap().keySet());
    String patternString = String.format(Locale.ENGLISH, "%s%s\\s?(%s)%s",
        verbalizer.standardPatternStart(), DIRECTION_PATTERN, directionCharacters,
        verbalizer.standardPatternEnd());
    init(patternString);
  }
}
