/*
 * Shared base for Polish date appliers. It keeps the month regex taken from the verbalizer and
 * offers two helpers that subclasses call from their replace methods. processDmy picks a
 * verbalizer call by which of day, month and year are non-null, checks the date first and
 * otherwise falls back to the matched text. processRange speaks a strictly ascending numeric
 * range.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.polish.pattern;

import com.huawei.texttospeech.frontend.services.replacers.date.commonpatterns.AbstractDatePatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.PolishMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.PolishVerbalizer;

import java.util.Calendar;
import java.util.regex.Matcher;

/**.
 *
 * <p>
 *     抽象的波兰语日期提取类
 * </p>
 */
public abstract class AbstractPolishDatePatternApplier extends AbstractDatePatternApplier<PolishVerbalizer> {

  /**
   * Fixed year used to check a day and month when no year was matched.
   */
  public static final int ONE_THOUSAND_YEAR = 1000;

  /**
   * Month regex read once from the verbalizer in the constructor; subclasses splice it into their
   * own patterns.
   */
  public final String monthReg;

  /**
   * 构造器
   * @param verbalizer 规格化器
   * @param indexToken token索引
   * @param spokenDate 口语化的日期
   */
  public AbstractPolishDatePatternApplier(final PolishVerbalizer verbalizer, final int indexToken,
                                          final Calendar spokenDate) {
    super(verbalizer, indexToken, spokenDate);
    this.monthReg = this.verbalizer.getMonthReg();
  }

  /**.
   * 处理日月年
   * @param matcher 正则
   * @param day 日
   * @param month 月
   * @param year 年
   * @param token token
   */
  public String processDmy(final Matcher matcher, final Integer day, final Integer month, final Integer year,
                              final String token) {
    // The text on each side of the match, with commas and periods removed, is the context the
    // morphology analyzer uses to pick case and form.
    final String leftContext =
        token.substring(0, matcher.start(0)).trim().replaceAll("[,.]", "");
    final String rightContext =
        token.substring(matcher.end(0)).trim().replaceAll("[,.]", "");
    final PolishMetaNumber meta = verbalizer.morphologyAnalyzer().predictMetaForDate(leftContext, rightContext);
    // Dates are spoken as ordinals, so the predicted meta is forced to non-cardinal before any
    // branch uses it.
    meta.setCardinal(Boolean.FALSE);
    // Branches are tried from most to least complete: day and year, then day and month, then month
    // and year, then year alone; the first that fits decides the output.
    if (year != null && day != null) {
      int fourYear = twoDigit2foreDigitYear(year);
      if (isDateValid(day, month, fourYear)) {
        return verbalizer.verbalizeDateDayFirst(day, month, fourYear, meta);
      } else {
        // An invalid full date is not spoken; only its dots become spaces, so "31.02.2020" turns
        // into "31 02 2020".
        return matcher.group(0).replaceAll("\\.", " ");
      }
    }
    if (day != null && month != null) {
      if (isDateValid(day, month, ONE_THOUSAND_YEAR)) {
        return verbalizer.verbalizeDayWithMeta(day, month, meta);
      }
      return matcher.group(0);
    }
    // The month-year check uses day 1, so any month valid in that year passes.
    if (year != null && month != null) {
      int fourYear = twoDigit2foreDigitYear(year);
      if (isDateValid(1, month, fourYear)) {
        return verbalizer.verbalizeMonthYear(month, fourYear, meta);
      }
      return matcher.group(0);
    }
    if (year != null) {
      int fourYear = twoDigit2foreDigitYear(year);
      return verbalizer.verbalizeYearWithMeta(fourYear, meta);
    }
    return matcher.group(0);
  }

  /**.
   * 处理用于标记范围的字符"-"
   * @param matcher 正则
   * @param before 之前的值
   * @param after 之后的值
   */
  public String processRange(final Matcher matcher, final int before, final int after) {
    // Equal or descending bounds such as "5-3" or "4-4" leave the matched text unchanged.
    if (before >= after) {
      return matcher.group(0);
    }
    return verbalizer.verbalizeRangePl(before, after);
  }
}
