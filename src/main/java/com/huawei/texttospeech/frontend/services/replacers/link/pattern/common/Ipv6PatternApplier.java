/*
 * Speaks IPv6-like addresses for languages that read them symbol by symbol. The regex built in the
 * constructor matches three to seven colon-terminated groups of up to four hex digits, plus an
 * optional last group. The one-argument verbalizeIpv6 that replace uses returns the match as
 * written. The overload that takes number metadata splits on colons, converts each group through
 * convertAsNumbers and joins the groups with the delimiter.
 */
package com.huawei.texttospeech.frontend.services.replacers.link.pattern.common;

import com.huawei.texttospeech.frontend.services.replacers.link.pattern.AbstractLinkPatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**.
 * 拼音语种的Ipv6
 */
public class Ipv6PatternApplier extends AbstractLinkPatternApplier {

  /**
   * group regex.
   */
  public static final String GROUP_REGEX = "[0-9A-Fa-f]";
  /**
   * max group count.
   */
  public static final int MAX_GROUP_COUNT = 7;
  /**
   * min group count.
   */
  public static final int MIN_GROUP_COUNT = 3;
  /**
   * max group length.
   */
  public static final int MAX_GROUP_LENGTH = 4;
  /**
   * min group length.
   */
  public static final int MIN_GROUP_LENGTH = 0;


  /**
   * Word put between converted groups by the metadata form of verbalizeIpv6.
   */
  public final String delimiter;

  /**.
   * 构造器

   * @param verbalizer 规格化器
   * @param delimiter 分隔符
   */
  public Ipv6PatternApplier(final Verbalizer verbalizer, final String delimiter) {
    super(verbalizer);
    this.delimiter = delimiter;
    // Group length may be 0, so empty groups from "::" still fit the pattern, as in "fe80::1".
    init(String.format(Locale.ROOT, "%s(%s{%s,%s}%s){%s,%s}(%s{%s,%s})?%s",
            verbalizer.standardPatternStart(),
            GROUP_REGEX, MIN_GROUP_LENGTH, MAX_GROUP_LENGTH,
            ":", MIN_GROUP_COUNT, MAX_GROUP_COUNT,
            GROUP_REGEX, MIN_GROUP_LENGTH, MAX_GROUP_LENGTH,
            verbalizer.standardPatternEnd()));
  }

  @Override
  public String replace(final Matcher match, final String ignoredToken) {
    // Delegates to the one-argument verbalizeIpv6, which gives back the matched text unchanged.
    return verbalizeIpv6(match);
  }

  /**.
   * 将数字转成英文单词
   * @param word 单词
   * @param metaNumber 数字的元数据
   */
  public String convertAsNumbers(final String word, final TokenMetaNumber metaNumber) {
    if (word.isEmpty()) {
      return word;
    }
    final List<String> converted = new ArrayList<>();
    final StringBuilder digits = new StringBuilder();
    // Digits accumulate until a non-digit arrives, so each run of digits is spoken as one number
    // and each letter is spelled alone: "2a01" gives words for 2, the letter a, and then 1,
    // because "01" parses to 1.
    for (int i = 0; i < word.length(); ++i) {
      final char c = word.charAt(i);
      if (Character.isDigit(c)) {
        digits.append(c);
      } else {
        if (digits.length() > 0) {
          converted.add(verbalizer.numberToWords().convert(
                  Long.parseLong(digits.toString()), metaNumber));
          digits.setLength(0);
        }
        converted.add(toLowerCase(c));
      }
    }
    // Flushes a digit run that ends the word, which the loop itself never reaches.
    if (digits.length() > 0) {
      converted.add(verbalizer.numberToWords().convert(
              Long.parseLong(digits.toString()), metaNumber));
      digits.setLength(0);
    }
    return StringUtils.join(" ", converted);
  }

  /**.
   * 将word按照single number进行规格化
   *
   * @param word 单词
   * @param metaNumber 数字的元数据
   * @return 规格化结果
   */
  public String convertSequentially(final String word, final TokenMetaNumber metaNumber) {
    if (word.isEmpty()) {
      return word;
    }
    final List<String> converted = new ArrayList<>();
    for (int i = 0; i < word.length(); ++i) {
      final char c = word.charAt(i);
      // Unlike convertAsNumbers, every digit is converted on its own, so "01" becomes the words
      // for 0 and 1.
      if (Character.isDigit(word.charAt(i))) {
        converted.add(verbalizer.numberToWords().convert(Long.parseLong(String.valueOf(c)), metaNumber));
      } else {
        converted.add(toLowerCase(c));
      }
    }
    return StringUtils.join(" ", converted);
  }

  /**.
   * 转成小写
   * @param ignoredC char
   * @return 小写的word
   */
  public String toLowerCase(final char ignoredC) {
    // The character is not lowercased here; it is spelled through the verbalizer's uppercase
    // characterwise speller.
    return verbalizer.spellUppercaseWordCharacterwise(String.valueOf(ignoredC));
  }

  /**.
   * 对ipv6进行规格化
   * @param match 正则
   * @return 规格化的字符串
   */
  public String verbalizeIpv6(final Matcher match) {
    return match.group(0);
  }

  /**.
   * 根据元数据对Ipv6进行规格化
   * @param match 正则
   * @param metaNumber 数字的元数据
   * @return 规格化的字符串
   */
  public String verbalizeIpv6(final Matcher match, final TokenMetaNumber metaNumber) {
    // Java's split keeps the empty string between the colons of "::" but drops trailing empties,
    // so "fe80::1" gives "fe80", "", and "1"; the empty part becomes "" and leaves two delimiters
    // in a row.
    final String[] ipv6Elements = match.group().split(":");
    final List<String> ipv6Converted = new ArrayList<>();
    for (int i = 0; i < ipv6Elements.length; ++i) {
      ipv6Converted.add(convertAsNumbers(ipv6Elements[i], metaNumber));
      // The delimiter goes only between groups, never after the last one.
      if (i < ipv6Elements.length - 1) {
        ipv6Converted.add(delimiter);
      }
    }
    return StringUtils.join(" ", ipv6Converted);
  }

}
