/*
 * Speaks a decade or year written with a trailing period, such as "1990." or "80.", as a plural
 * ordinal.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.polish.pattern;

import com.huawei.texttospeech.frontend.services.tokens.PolishMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.PolishVerbalizer;

import java.util.Calendar;
import java.util.regex.Matcher;

/**.
 *
 * 1990.
 */
public class YearPeriodDateFormatPatternApplier extends AbstractPolishDatePatternApplier {

  /**
   * Value given to the meta's number so the ordinal takes its plural form.
   */
  public static final int PLURAL_NUMBER = 2;

  /**
   * 构造函数
   * @param verbalizer 规格化器
   * @param indexToken token索引
   * @param spokenDate 口语化的日期
   */
  public YearPeriodDateFormatPatternApplier(final PolishVerbalizer verbalizer, final int indexToken,
                                            final Calendar spokenDate) {
    super(verbalizer, indexToken, spokenDate);
    // The number must not start with 0, must end in 0 and has two to four digits, so "1990." and
    // "80." match but "1995." and "5." do not.
    init((verbalizer.standardPatternStart() + "([1-9]\\d{0,2}0)\\."
        + verbalizer.standardPatternEnd()));
  }

  @Override
  public String replace(final Matcher match, final String token) {
    final PolishMetaNumber metaNumber = new PolishMetaNumber();
    metaNumber.setCardinal(Boolean.FALSE);
    metaNumber.setNumber(PLURAL_NUMBER);
    return ((PolishVerbalizer)verbalizer).verbalizeInteger(match.group(1), metaNumber);
  }
}
