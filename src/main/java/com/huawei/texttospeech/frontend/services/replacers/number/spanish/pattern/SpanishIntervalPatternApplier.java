package com.huawei.texttospeech.frontend.services.replacers.number.spanish.pattern;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.verbalizers.SpanishVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Represent pattern for expanding intervals of a specific words.
 */
public class SpanishIntervalPatternApplier extends AbstractPatternApplier {

  public static final int EXPRESSION_ONE = 2;
  public static final int EXPRESSION_TWO = 3;
  public static final String SPANISH_FROM = "de";
  public static final String SPANISH_TO = "a";

  /**
   * Constructor of Spanish number interval constructor.
   *
   * @param verbalizer of Spanish number.
   */
  public SpanishIntervalPatternApplier(SpanishVerbalizer verbalizer) {
    super(verbalizer);
    // "[x,y]": groups 2 and 3 lie either side of a comma. The first group is greedy, so "[a,b,c]"
    // splits into "a,b" and "c".
    init(
        String.format(
            Locale.ENGLISH,
            "%s(\\[)([\\s\\S]+),([\\s\\S]+)(])%s",
            verbalizer.standardPatternStart(),
            verbalizer.standardPatternEnd()));
  }

  @Override
  public String replace(Matcher matcher, String input) {
    String word1 = matcher.group(EXPRESSION_ONE);
    String word2 = matcher.group(EXPRESSION_TWO);
    StringBuilder full = new StringBuilder();
    // With no first part the match is returned unchanged.
    if (word1 == null || word1.isEmpty()) {
      return matcher.group(0);
    }

    full.append(SPANISH_FROM);
    full.append(" ").append(word1);
    if (word2 != null && !word2.isEmpty()) {
      // A single space follows "a", whatever spacing the second part carries: "[5, 10]" and
      // "[5,10]" both become "de 5 a 10".
      full.append(" ").append(SPANISH_TO).append(" ").append(word2.trim());
    }

    return full.toString();
  }
}
