/*
 * Turns degrees, optional minutes and optional seconds plus a direction letter into spoken
 * geographic coordinates. Through the setters, subclasses set the group indexes and whether the
 * letter comes before or after the numbers. They also supply the direction map and the entity
 * factory. replace reads the groups by those indexes, maps the letter to a GeoCoordsDirection and
 * calls the verbalize method for that placement; a match with no letter, or one that raises
 * IllegalArgumentException inside the try, is returned unchanged.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.utils.FileUtils;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.geocords.AbstractGeoCoordsEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.geocords.GeoCoordsDirection;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * An generic architecture that works with GeoCoordinates
 */
public abstract class GeoCoordinatesPatternApplier extends AbstractPatternApplier {
  /**
   * Relative to its own start, the groups are: 1 degrees (one to three digits) before °, 3 minutes
   * (one or two digits) before an apostrophe, and 5 seconds with an optional dot or comma fraction
   * before a double prime or quote. For example, 48° 51' 24,5″ gives 48, 51 and 24,5.
   */
  public static final String DIRECTION_PATTERN = "(\\d{1,3})\\s?°"
      + "(\\s?(\\d{1,2})\\s?\\'(\\s?(\\d{1,2}([\\.\\,]\\d+)?)\\s?[\"″])?)?";

  /**
   * Each index stays 0, which names the whole match, until a subclass sets it, so the setters must
   * run before replace is used.
   */
  public int directionLetterIndex;

  public int degreeNumberIndex;

  public int minutesNumberIndex;

  public int secondsNumberIndex;

  public boolean isDirectionBefore;

  public GeoCoordinatesPatternApplier(Verbalizer verbalizer) {
    super(verbalizer);
  }

  public abstract Map<String, GeoCoordsDirection> symbolToDirectionMap();

  public abstract AbstractGeoCoordsEntity initializeGeoCoordsEntity(Integer degrees,
                                                                     Integer minutes,
                                                                     Double seconds,
                                                                     GeoCoordsDirection direction);

  @Override
  public String replace(Matcher matcher, String text) {
    Objects.requireNonNull(matcher);
    // The value passed when the degrees group is absent is 0, while minutes and seconds get null,
    // so a missing optional part reaches the entity as null.
    int degrees = Utils.matcherGetOrDefault(matcher, degreeNumberIndex, Utils.PARSE_INT, 0);
    Integer minutes = Utils.matcherGetOrDefault(matcher, minutesNumberIndex, Utils.PARSE_INT, null);
    String secondsString = Utils.getMatcher(matcher, secondsNumberIndex);
    // the seconds may use a decimal comma
    Double seconds = secondsString != null ? Double.parseDouble(secondsString.replace(',', '.')) : null;
    try {
      String directionLetter =
          Utils.matcherGetOrDefault(matcher, directionLetterIndex, Utils.ORIGIN_STR, "").trim();
      // An empty letter means there is no direction, and the text is kept as written. A non-empty
      // letter that is not in the map falls back to NORTH, the default passed to getOrDefault.
      if (!directionLetter.isEmpty()) {
        GeoCoordsDirection direction =
            FileUtils.getOrDefault(symbolToDirectionMap(), directionLetter, GeoCoordsDirection.NORTH);
        return isDirectionBefore
            ? initializeGeoCoordsEntity(degrees, minutes, seconds, direction).verbalizeDirectionBefore()
            : initializeGeoCoordsEntity(degrees, minutes, seconds,
                direction).verbalizeDirectionAfter();
      } else {
        return matcher.group();
      }
    } catch (IllegalArgumentException e) {
      return matcher.group();
    }
  }

  public void setDegreeNumberIndex(int degreeNumberIndex) {
    this.degreeNumberIndex = degreeNumberIndex;
  }

  public void setDirectionBefore(boolean directionBefore) {
    isDirectionBefore = directionBefore;
  }

  public void setDirectionLetterIndex(int directionLetterIndex) {
    this.directionLetterIndex = directionLetterIndex;
  }

  public void setMinutesNumberIndex(int minutesNumberIndex) {
    this.minutesNumberIndex = minutesNumberIndex;
  }

  public void setSecondsNumberIndex(int secondsNumberIndex) {
    this.secondsNumberIndex = secondsNumberIndex;
  }
}
