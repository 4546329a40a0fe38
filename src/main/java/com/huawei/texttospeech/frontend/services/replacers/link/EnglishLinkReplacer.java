/*
 * English link replacer that runs three regex passes over the text before the shared link
 * replacement in the parent. Each pass rewrites its matches in place: a "://" scheme host, a
 * dotted host with an all-digit middle part, and colon-separated MAC groups. The pattern map is
 * built in the constructor, and its keys are the example strings held in the constants.
 */
package com.huawei.texttospeech.frontend.services.replacers.link;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.EnglishVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**.
 *针对英语的link
 */
public class EnglishLinkReplacer extends CommonLinkReplacer<EnglishVerbalizer> {

  public static final String COLON_DOUBLE_SLASH_WORD = " colon slash slash ";

  /**
   * This constant and the next two are only lookup keys into linkPatternsEnglish; their text shows
   * the kind of input each pattern targets.
   */
  public static final String COLON_DOUBLE_SLASH_PATTERN_NEW = "abc://xyz.com.new";

  public static final String COLON_DOUBLE_SLASH_PATTERN_DIGITAL = "www.163.com";

  public static final String MAC = "MAC 00:1A:56:C0:00:01";

  /**
   * Filled by setLinkPatternsEnglish in the constructor; replace looks its patterns up by the
   * constant keys.
   */
  public Map<String, Pattern> linkPatternsEnglish;

  /**.
   * 构造函数
   *
   * @param verbalizer 规格化器
   */
  public EnglishLinkReplacer(final EnglishVerbalizer verbalizer) {
    super(verbalizer);
    setLinkPatternsEnglish();
  }

  /**
   * Traced on "00:1A": it is lowercased to "00:1a", the colon becomes a comma to give "00,1a",
   * each character gets a trailing space to give "0 0 , 1 a ", and "a" becomes "ay" to give "0 0 ,
   * 1 ay ".
   */
  private String separateMACNumbers(final Matcher match) {
    final String input = match.group(0).toLowerCase(Locale.ROOT);
    if (input == null) {
      return "";
    }
    return input.replaceAll("\\:", ",").replaceAll("(.{1})", "$1 ").replaceAll("a", "ay");
  }

  /**.
   * Replaces the dots around a numeric link part with the spoken dot word.
   *
   * @param match match Matcher
   * @return string after numeric substitution
   */
  private String separateNumbers(final Matcher match) {
    final String dotLinkTranslation = verbalizer.context().dotLinkTranslation();
    final String inputText = match.group(2);
    if (inputText == null) {
      return "";
    }
    final String[] wordArray = inputText.split("");
    final List<String> numbersListString = new ArrayList<>();
    for (final String numaric : wordArray) {
      numbersListString.add(StringUtils.join(" ", numaric.split("")));
    }
    return match.group(1)
            + " " + dotLinkTranslation + " "
            + StringUtils.join(" ", numbersListString)
            + " " + dotLinkTranslation + " "
            + match.group(3);
  }


  /**
   * set linke patterns english.
   */
  private void setLinkPatternsEnglish() {
    // An anonymous HashMap subclass with an instance initializer; it declares serialVersionUID
    // because HashMap is Serializable.
    linkPatternsEnglish = new HashMap<String, Pattern>() {

          /**.
     * serialVersionUID
     */
    public static final long serialVersionUID = 2342639311154522131L;

    {
            put(COLON_DOUBLE_SLASH_PATTERN_NEW,
                    Pattern.compile("(?<=[a-zA-Z\\d])://([a-zA-Z\\d]+\\.[a-zA-Z\\d]+\\.[a-zA-Z]+)"));
            put(COLON_DOUBLE_SLASH_PATTERN_DIGITAL,
                    Pattern.compile("([a-zA-Z\\d]+)\\.([0-9]++)\\.([a-zA-Z]+)"));
            // Needs five or more "group:" pieces in capitals or digits, plus a final group, with a
            // non-word character on both sides, so a MAC address at the very start or end of the
            // text is not matched.
            put(MAC, Pattern.compile("(?<=\\W)([\\dA-Z]+(:)){5,}\\s?([\\dA-Z]+)(?=\\W)"));
          }
        };
  }

  private String verbalizeEnglishColonDoubleSlash(final Matcher match) {
    final String dot = verbalizer.context().dotLinkTranslation();
    return COLON_DOUBLE_SLASH_WORD + match.group(1).replaceAll("\\.", " " + dot + " ");
  }

  @Override
  public TokenizedText replace(final TokenizedText input) {
    // Passes run in a fixed order, and each one sees the text already rewritten by the passes
    // before it; the parent replacement runs last on the result.
    input.text = StringReplacer.replace(input.text, linkPatternsEnglish.get(COLON_DOUBLE_SLASH_PATTERN_NEW),
            new StringReplacerCallback() {
      @Override
      public String replace(final Matcher match) {
        return verbalizeEnglishColonDoubleSlash(match);
      }
    });
    input.text = StringReplacer.replace(input.text, linkPatternsEnglish.get(COLON_DOUBLE_SLASH_PATTERN_DIGITAL),
            new StringReplacerCallback() {
      @Override
      public String replace(final Matcher match) {
        return separateNumbers(match);
      }
    });
    input.text = StringReplacer.replace(input.text, linkPatternsEnglish.get(MAC), new StringReplacerCallback() {
      @Override
      public String replace(final Matcher match) {
        return separateMACNumbers(match);
      }
    });
    super.replace(input);
    return input;
  }

}
