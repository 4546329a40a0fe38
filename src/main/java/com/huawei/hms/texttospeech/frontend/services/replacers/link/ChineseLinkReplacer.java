/*
 * Rewrites links, dotted hosts, MAC addresses and path slashes in Chinese text into speakable
 * words, then hands the text to the parent link replacer. The constructor rebuilds a static map of
 * named regexes that all instances share. replace then runs those regexes in a fixed order through
 * StringReplacer, each with a callback that turns a match into words. Each pass reads the text
 * left by the one before, so the order of passes decides which pattern sees a link first.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.link;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.ChineseVerbalizer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseLinkReplacer extends CommonLinkReplacer<ChineseVerbalizer> {

  /**
   * Capture group of the final letter run in the digital pattern, e.g. com in fry.7.com.
   */
  public static final int NUMBER_UNIT_INDEX = 3;

  /**
   * Capture group of the digit run between the two dots in the digital pattern.
   */
  public static final int NUMBER_INDEX = 2;

  public static final String DOT = "点";

  public static final String COLON_DOUBLE_SLASH_PATTERN_DIGITAL = "web/digital";

  public static final String COLON_DOUBLE_SLASH_PATTERN_LETTER = "web/letter";

  public static final String COLON_DOUBLE_SLASH_PATTERN_NEW = "abc://xyz.com.new";

  public static final String COLON_DOUBLE_SLASH_PATTERN_QQ = "@qq.com";

  public static final String COLON_DOUBLE_SLASH_PATTERN_FTP = "ftp_format";

  public static final String MAC = "MAC_format";

  public static final String COLON_PATTERN_SLASH = "com/login";

  /**
   * The leading space keeps the spoken separator apart from the scheme name, which the lookbehind
   * leaves outside the match.
   */
  public static final String COLON_DOUBLE_SLASH_WORD = " 冒号左斜杠左斜杠";

  /**
   * Static and reassigned on every construction, so all instances use whichever map was built
   * last.
   */
  public static Map<String, Pattern> linkPatternsChinese;

  public ChineseLinkReplacer(ChineseVerbalizer verbalizer) {
    super(verbalizer);
    setLinkPatternsChinese();
  }

  /**
   * Only the com-slash pattern calls this, and its match is the slash alone, so com/login becomes
   * com左斜杠login.
   */
  private String verbalizeChineseSlash(Matcher matcher) {
    String text = "";
    text += matcher.group(0).replaceAll("\\/", "左斜杠");
    return text;
  }

  private String verbalizeChineseMidleLetter(Matcher matcher) {
    String text = "";
    text += matcher.group(0).replaceAll("\\.", "点").replaceAll("(qq)", " q q ");
    return text;
  }

  private String verbalizeChineseColonDoubleSlash(Matcher matcher) {
    String text = "";
    text += COLON_DOUBLE_SLASH_WORD + matcher.group(1).replaceAll("\\.", "点");
    return text;
  }

  /**
   * Unlike the scheme pass, this keeps the dots in the host as they are.
   */
  private String verbalizeChineseColonDoubleSlashftp(Matcher matcher) {
    String text = "";
    text += COLON_DOUBLE_SLASH_WORD + matcher.group(1);
    return text;
  }

  /** 中间的数字逐个读出，前后部分用点连接，如 fry.7.com 变成 fry点7点com */
  private String separateNumbers(Matcher matcher) {
    // If the digit group did not take part, the callback returns an empty string for the whole
    // match.
    if (matcher.group(NUMBER_INDEX) == null) {
      return "";
    }

    // The verbalizer reads the digits one at a time, and the dots around them are rebuilt as 点.
    String separatedNumbers = verbalizer.readOneByOne(matcher.group(NUMBER_INDEX), 1);

    return matcher.group(1)
        + DOT
        + separatedNumbers
        + DOT
        + matcher.group(NUMBER_UNIT_INDEX);
  }

  /** Separates the characters of a MAC address with spaces; colons and dashes are read out and 'a' is written as "ay" */
  private String separateMACNumbers(Matcher matcher) {
    // Lowercasing comes first so that upper-case A also becomes ay. Spacing runs after the colon
    // swap, so every character of 冒号 is spaced as well. ay is inserted last so that it is not
    // split.
    String separatedNumbers =
        matcher.group(0).toLowerCase(Locale.ENGLISH).replaceAll("(\\:|-)", "冒号")
            .replaceAll("(.{1})", "$1 ")
            .replaceAll("a", "ay");
    return separatedNumbers;
  }

  /**
   * The scheme and ftp patterns only match :// when a letter or digit comes before it, and that
   * character stays outside the match. The digital and letter patterns take three dot-separated
   * runs whose last run is letters.
   */
  public static void setLinkPatternsChinese() {
    String tld_pattern_name = "[a-zA-Z]";
    String word_pattern = "[a-zA-Z\\d]";
    String tld_pattern_digital = "[0-9]";

    linkPatternsChinese = new HashMap<>();

    // 用于abc://xyz.com.new式匹配
    linkPatternsChinese.put(
        COLON_DOUBLE_SLASH_PATTERN_NEW,
        Pattern.compile(
            "(?<=" + word_pattern + ")" + "://(" + word_pattern + "+\\." + word_pattern + "+\\."
                + tld_pattern_name + "+)"));

    // 用于include fry.7.com式匹配
    linkPatternsChinese.put(
        COLON_DOUBLE_SLASH_PATTERN_DIGITAL,
        Pattern.compile(
            "("
                + word_pattern
                + "+)\\."
                + "("
                + tld_pattern_digital
                + "++)\\."
                + "("
                + tld_pattern_name
                + "+)"));

    // 用于include fry.a.com式匹配
    linkPatternsChinese.put(
        COLON_DOUBLE_SLASH_PATTERN_LETTER,
        Pattern.compile(
            "("
                + word_pattern
                + "+)\\."
                + "("
                + tld_pattern_name
                + "++)\\."
                + "("
                + tld_pattern_name
                + "+)"));

    // 用于@qq.com
    linkPatternsChinese.put(
        COLON_DOUBLE_SLASH_PATTERN_QQ,
        Pattern.compile(
            "("
                + tld_pattern_name
                + "++)\\.("
                + tld_pattern_name
                + "+)"));

    // 用于MAC地址
    String macpattern = "([\\dA-Za-z]+(:)){5,}\\s?([\\dA-Za-z]+)";

    // The MAC pattern needs at least five letter-or-digit runs that each end in a colon, then an
    // optional space and one last run.
    linkPatternsChinese.put(
        MAC, Pattern.compile(macpattern));

    // 用于include fry.2.4.com ftp
    linkPatternsChinese.put(
        COLON_DOUBLE_SLASH_PATTERN_FTP,
        Pattern.compile(
            "(?<=" + word_pattern + ")" + "://(" + word_pattern + "+\\." + word_pattern + "+\\."
                + word_pattern + "+)"));

    // used to verbalize symbols in path (e.g. com/login)
    linkPatternsChinese.put(COLON_PATTERN_SLASH,
        Pattern.compile("(?<=(com))(\\/)(?=[a-zA-Z])"));

  }

  @Override
  public TokenizedText replace(TokenizedText text) {

    // Runs before the ftp pass. Once this pass has replaced ://, the ftp pattern can no longer
    // match that link. The ftp pass therefore gets only links this pattern misses, such as
    // ://fry.2.4, whose last run is not letters.
    text.text = StringReplacer.replace(text.text, linkPatternsChinese.get(COLON_DOUBLE_SLASH_PATTERN_NEW),
        new StringReplacerCallback() {
          @Override
          public String replace(Matcher matcher) {
            return verbalizeChineseColonDoubleSlash(matcher);
          }
        });

    // ://fry.2.4 becomes ' 冒号左斜杠左斜杠fry.2.4'.
    text.text = StringReplacer.replace(text.text, linkPatternsChinese.get(COLON_DOUBLE_SLASH_PATTERN_FTP),
        new StringReplacerCallback() {
          @Override
          public String replace(Matcher matcher) {
            return verbalizeChineseColonDoubleSlashftp(matcher);
          }
        });

    text.text = StringReplacer.replace(text.text,
        linkPatternsChinese.get(COLON_DOUBLE_SLASH_PATTERN_DIGITAL),
        new StringReplacerCallback() {
          @Override
          public String replace(Matcher matcher) {
            return separateNumbers(matcher);
          }
        });

    // fry.a.com becomes fry点a点com.
    text.text = StringReplacer.replace(text.text,
        linkPatternsChinese.get(COLON_DOUBLE_SLASH_PATTERN_LETTER),
        new StringReplacerCallback() {
          @Override
          public String replace(Matcher matcher) {
            return verbalizeChineseMidleLetter(matcher);
          }
        });

    // This matches any two letter runs joined by a dot that are still left in the text, not just
    // qq.com.
    text.text = StringReplacer.replace(text.text,
        linkPatternsChinese.get(COLON_DOUBLE_SLASH_PATTERN_QQ),
        new StringReplacerCallback() {
          @Override
          public String replace(Matcher matcher) {
            return verbalizeChineseMidleLetter(matcher);
          }
        });

    text.text = StringReplacer.replace(text.text,
        linkPatternsChinese.get(MAC),
        new StringReplacerCallback() {
          @Override
          public String replace(Matcher matcher) {
            return separateMACNumbers(matcher);
          }
        });

    // Runs after the dot passes, so com is still found before the slash once xyz.com has become
    // xyz点com.
    text.text = StringReplacer.replace(text.text, linkPatternsChinese.get(COLON_PATTERN_SLASH),
        new StringReplacerCallback() {
          @Override
          public String replace(Matcher matcher) {
            return verbalizeChineseSlash(matcher);
          }
        });

    // The parent pass works on the already rewritten text. Its return value is ignored, and this
    // same object is returned.
    super.replace(text);

    return text;
  }

}
