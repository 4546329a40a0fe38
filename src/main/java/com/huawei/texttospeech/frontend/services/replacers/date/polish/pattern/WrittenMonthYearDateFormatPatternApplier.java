/*
 * Matches a written month name followed by a three- or four-digit year, with an optional hyphen
 * and ordinal suffix. The month text is kept and the year is spoken as a genitive ordinal.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.polish.pattern;

import com.huawei.texttospeech.frontend.services.tokens.PolishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.PolishVerbalizer;

import java.util.Calendar;
import java.util.regex.Matcher;

/**.
 *
 * MMMM YYYY
 */
public class WrittenMonthYearDateFormatPatternApplier extends AbstractPolishDatePatternApplier {

  /**
   * 构造函数
   * @param verbalizer 规格化器
   * @param indexToken token索引
   * @param spokenDate 口语化的日期
   */
  public WrittenMonthYearDateFormatPatternApplier(final PolishVerbalizer verbalizer, final int indexToken,
                                                  final Calendar spokenDate) {
    super(verbalizer, indexToken, spokenDate);
    // Because the year is read as group 2, the month regex must contribute exactly one capturing
    // group ahead of it.
    init((monthReg + "\\s(\\d{3,4})-?(?:" + verbalizer.ordinalSuffixReg()
        + ")?" + verbalizer.standardPatternEnd()));
  }

  @Override
  public String replace(final Matcher match, final String token) {
    final PolishMetaNumber metaNumber = new PolishMetaNumber();
    metaNumber.setCardinal(Boolean.FALSE);
    // With genitive case and non-cardinal set, "maja 1990" keeps "maja" and speaks 1990 as the
    // genitive ordinal.
    metaNumber.setCase(CaseEuropean.GEN);
    return match.group(1) + " " + ((PolishVerbalizer) verbalizer).verbalizeInteger(
        match.group(2), metaNumber);
  }
}
