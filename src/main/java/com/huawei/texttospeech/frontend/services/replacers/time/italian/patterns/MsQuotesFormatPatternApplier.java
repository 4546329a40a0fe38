/*
 * Verbalizes minutes and seconds written with quote marks, such as 5'30'' or 5'30", when "tra "
 * comes right before them. Both replace overloads, one for the project's regex Matcher and one for
 * java.util.regex.Matcher, read the named minutes and seconds groups and hand them, with no hours,
 * to the inherited processHms.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.italian.patterns;

import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

import java.util.Locale;
import java.util.Objects;

public class MsQuotesFormatPatternApplier extends AbsHmTimeFormatPatternApplier {

  public static final String MINUTES_GROUP = "minutes";
  public static final String SECONDS_GROUP = "seconds";

  /**
   * Minutes end with one apostrophe and seconds with two apostrophes or a double quote; each value
   * sits in a named group inside an unnamed wrapper group.
   */
  public static final String INNER_PATTERN = new StringBuilder()
      .append("(")
      .append(Utils.namedGroupRegex(MINUTES_GROUP, "\\d{1,2}"))
      .append("'")
      .append(")")
      .append("(")
      .append(Utils.namedGroupRegex(SECONDS_GROUP, "\\d{1,2}"))
      .append("(?:'{2}|\")")
      .append(")")
      .toString();

  /**
   * The lookbehind requires "tra " right before the minutes without consuming it, so the word
   * stays in the sentence; no standard start pattern is prepended.
   */
  public static final String PATTERN = "(?<=tra\\s)%s%s";

  public MsQuotesFormatPatternApplier(ItalianVerbalizer verbalizer) {
    super(verbalizer);

    init(String
        .format(
            Locale.ITALIAN,
            PATTERN,
            INNER_PATTERN,
            verbalizer.standardPatternEnd()));
  }

  @Override
  public String replace(Matcher matcher,
      String sentence) {
    Objects.requireNonNull(matcher);
    Objects.requireNonNull(sentence);

    Integer minutes = Utils.matcherGetOptionalOrDefault(
        matcher,
        MINUTES_GROUP,
        Utils.PARSE_INT,
        null);

    Integer seconds = Utils.matcherGetOptionalOrDefault(
        matcher,
        SECONDS_GROUP,
        Utils.PARSE_INT,
        null);

    return processHms(matcher, null, minutes, seconds, sentence);
  }

  @Override
  public String replace(java.util.regex.Matcher matcher,
      String sentence) {
    Objects.requireNonNull(matcher);
    Objects.requireNonNull(sentence);

    Integer minutes = Utils.matcherGetOptionalOrDefault(
        matcher,
        MINUTES_GROUP,
        Utils.PARSE_INT,
        null);

    Integer seconds = Utils.matcherGetOptionalOrDefault(
        matcher,
        SECONDS_GROUP,
        Utils.PARSE_INT,
        null);

    return processHms(matcher, null, minutes, seconds, sentence);
  }

}
