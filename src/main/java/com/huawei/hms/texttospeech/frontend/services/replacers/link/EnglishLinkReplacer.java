/*
 * Rewrites scheme links, hosts with a numeric middle part, and upper-case MAC addresses in English
 * text into speakable words, then lets the parent link replacer finish. The constructor fills an
 * instance map with three named regexes. replace runs them in order through StringReplacer
 * callbacks, and each pass reads the text left by the previous one. The spoken word for a dot
 * comes from the verbalizer's context rather than being fixed here.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.link;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.utils.StringUtils;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.EnglishVerbalizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * English implementation of language dependent link replacer
 */
public class EnglishLinkReplacer extends CommonLinkReplacer<EnglishVerbalizer> {

  public static final String COLON_DOUBLE_SLASH_PATTERN_DIGITAL = "web/digital";

  public static final String COLON_DOUBLE_SLASH_PATTERN_NEW = "abc://xyz.com.new";

  public static final String COLON_DOUBLE_SLASH_WORD = " colon slash slash ";

  public static final String MAC = "MAC_format";

  /**
   * Filled once per instance by the constructor, keyed by the name constants above.
   */
  public Map<String, Pattern> linkPatternsEnglish = new HashMap<>();

  public EnglishLinkReplacer(EnglishVerbalizer verbalizer) {
    super(verbalizer);
    setLinkPatternsEnglish();
  }

  private String verbalizeEnglishColonDoubleSlash(Matcher matcher) {

    String dot = verbalizer.context().dotLinkTranslation();
    String text = COLON_DOUBLE_SLASH_WORD + matcher.group(1).replaceAll("\\.", " " + dot + " ");

    return text;
  }

  /** Reads the digits between the dots one by one, separated by commas, e.g. fry.12.com becomes fry dot 1, 2 dot com */
  private String separateNumbers(Matcher matcher) {

    String dot = verbalizer.context().dotLinkTranslation();
    String numbers = matcher.group(2);

    if (numbers == null) {
      return "";
    }

    // Each element is a single character, so the inner split and join leave it unchanged. The
    // comma separators come from the outer join, so 305 gives 3, 0, 5.
    String[] splittedNumbers = numbers.split("");
    List<String> finalNumbers = new ArrayList<>();

    for (String s : splittedNumbers) {
      finalNumbers.add(StringUtils.join(" ", s.split("")));
    }
    String separatedNumbers = StringUtils.join(", ", finalNumbers);

    // Each dot becomes dotLinkTranslation with a space on each side.
    return matcher.group(1) + " " + dot + " " + separatedNumbers + " " + dot + " " + matcher.group(3);
  }

  /** Separates the characters of a MAC address with spaces; colons become commas and 'a' is written as "ay" */
  private String separateMACNumbers(Matcher matcher) {
    // Spacing runs after the colon swap, so each comma gets its own gap, and ay is inserted last
    // so it stays whole. For example, 0A: becomes '0 ay , '.
    String separatedNumbers =
            matcher.group(0).toLowerCase(Locale.ENGLISH).replaceAll("\\:", ",")
                    .replaceAll("(.{1})", "$1 ")
                    .replaceAll("a", "ay");
    return separatedNumbers;
  }

  private void setLinkPatternsEnglish() {
    String tld_pattern_name = "[a-zA-Z]";
    String word_pattern = "[a-zA-Z\\d]";
    String tld_pattern_digital = "[0-9]";

    // used for abc://xyz.com.new
    linkPatternsEnglish.put(
        COLON_DOUBLE_SLASH_PATTERN_NEW,
        Pattern.compile(
            "(?<=" + word_pattern + ")" + "://(" + word_pattern + "+\\." + word_pattern + "+\\."
                + tld_pattern_name + "+)"));

    // used for include fry.7.com
    linkPatternsEnglish.put(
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

    // used for MAC address
    String macpattern = "(?<=\\W)([\\dA-Z]+(:)){5,}\\s?([\\dA-Z]+)(?=\\W)";

    // This pattern takes only digits and upper-case letters, and it needs a non-word character on
    // both sides. A MAC address at the very start or end of the text therefore does not match.
    linkPatternsEnglish.put(
            MAC, Pattern.compile(macpattern));
  }

  @Override
  public TokenizedText replace(TokenizedText text) {

    // Runs before the digital pass, so a host after :// such as fry.7.com gets the scheme wording,
    // with its digits kept whole and its dots already rewritten.
    text.text =
        StringReplacer.replace(
            text.text,
            linkPatternsEnglish.get(COLON_DOUBLE_SLASH_PATTERN_NEW),
            new StringReplacerCallback() {
              @Override
              public String replace(Matcher matcher) {

                return verbalizeEnglishColonDoubleSlash(matcher);
              }
            });

    text.text =
            StringReplacer.replace(
                    text.text,
                    linkPatternsEnglish.get(COLON_DOUBLE_SLASH_PATTERN_DIGITAL),
                    new StringReplacerCallback() {
                      @Override
                      public String replace(Matcher matcher) {
                        return separateNumbers(matcher);
                      }
                    });

    text.text =
            StringReplacer.replace(
                    text.text,
                    linkPatternsEnglish.get(MAC),
                    new StringReplacerCallback() {
                      @Override
                      public String replace(Matcher matcher) {
                        return separateMACNumbers(matcher);
                      }
                    });

    // The parent pass works on the already rewritten text. Its return value is ignored, and this
    // same object is returned.
    super.replace(text);

    return text;
  }
}
