/*
 * Turns an hour followed by a Polish time-of-day phrase, such as "5 rano", into the hour in words
 * plus the unchanged phrase.
 */
package com.huawei.texttospeech.frontend.services.replacers.time.polish.pattern;

import com.huawei.texttospeech.frontend.services.tokens.PolishMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.PolishVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

public class HamPmTimeFormatPatternApplier extends AbstractPolishTimePatternApplier {

  public static final int MAX_HOURS_12H = 12;
  public static final String TEMPLATE = "%s %s";

  public HamPmTimeFormatPatternApplier(PolishVerbalizer verbalizer) {
    super(verbalizer);
    init(
        verbalizer.standardPatternStart()
        +"(\\d{1,2})\\s(po południu|rano|w nocy)"
            + verbalizer.standardPatternEnd()
    );
  }

  @Override
  public String replace(Matcher matcher, String source) {
    // The text before the number and everything after it to the end of the source, trimmed and
    // stripped of commas and periods, let the morphology analyzer predict the number's grammatical
    // form, which is then set to non-cardinal.
    String prefix = source.substring(0, matcher.start(1)).trim().replaceAll("[,.]", "");
    String postfix = source.substring(matcher.end(1)).trim().replaceAll("[,.]", "");
    PolishMetaNumber metaNumber = verbalizer.morphologyAnalyzer().predictMetaForTime(prefix, postfix);
    metaNumber.setCardinal(Boolean.FALSE);
    // Only hours 1 to 12 are spoken; 0, or 13 and above, leave the match as written.
    if (Integer.parseInt(matcher.group(1)) > 0 &&  Integer.parseInt(matcher.group(1)) <= MAX_HOURS_12H) {
      return String.format(Locale.ROOT, TEMPLATE, ((PolishVerbalizer) verbalizer).verbalizeInteger(matcher.group(1), metaNumber), matcher.group(2));
    }
    return matcher.group(0);
  }
}
