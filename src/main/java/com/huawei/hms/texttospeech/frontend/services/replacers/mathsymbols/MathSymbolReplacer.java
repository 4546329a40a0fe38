/*
 * Turns arithmetic and comparison expressions into words in three stages. First, expressions with
 * operators on both sides of a comparison get fixed English words for their symbols. Next,
 * repeat-symbol regexes from the verbalizer's context dictionary are applied to the whole text.
 * Last, numeric expressions with and without a comparison sign are found, and only those spans are
 * rewritten with the context's math-symbol regexes. The constructor builds all patterns and both
 * maps once.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.mathsymbols;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.replacers.AbstractReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * replacer for math symbols
 *
 */
public class MathSymbolReplacer<TVerbalizer extends Verbalizer> extends AbstractReplacer<TVerbalizer> {

  public static final String REPEATSYMBOL = "repeatSymbol";
  public static final String MATHSYMBOL = "mathSymbol";

  /**
   * Keys are compiled from the dictionary keys. Values are the spoken words with one space added
   * on each side, so they do not run into the neighbouring text.
   */
  public Map<Pattern, String> repeatSymbolPatterns = new HashMap<>();

  public Map<Pattern, String> mathSymbolPatterns = new HashMap<>();

  /**
   * Matches operand-and-operator chains on both sides of a comparison, such as 1+2=3+0.
   */
  public Pattern expresstionRegM;

  /**
   * Matches numbers joined by + - * / % x or X, followed by a comparison sign and a single number.
   * A match cannot start right after an operator or word character, or right after a digit that
   * follows - or :.
   */
  public Pattern numWithEquals;
  /**
   * Matches numbers joined only by + or *, with optional brackets and a leading sign. A match
   * cannot have a digit, bracket or operator directly before or after it.
   */
  public Pattern numWithOutEquals;

  private void setPatterns() {
    numWithEquals = Pattern.compile("(?!^\\d+$)(?![^=><≈≠≥≤]+$)(?<![-+*/%\\w])(?<![-:]\\d)([-+]?\\d+(?:\\.\\d+)?%?(?:\\s*[-+*/%xX]\\s*\\d+(?:\\.\\d+)?%?)+\\s*[=<>≈≠≥≤]\\s*\\d+(?:\\.\\d+)?%?)(?![-+*/%\\w=<>])(?!:\\d)");
    numWithOutEquals = Pattern.compile("(?!^\\d+$)(?<![\\d\\(\\)+\\-*/])(?:\\(*[+-]?\\d+(?:\\.\\d+)?(?:\\(*\\s*[+\\*]\\s*\\d+(?:\\.\\d+)?\\)*)+)(?![\\d\\(\\)+\\-*/])");

    // Both dictionary keys must exist and hold string-to-string maps. If a key is missing, the
    // loop below throws NullPointerException.
    Map<String,String> repeat = (Map<String,String>) verbalizer.context().mathSymbolDict().get(REPEATSYMBOL);
    Map<String,String> math = (Map<String,String>)verbalizer.context().mathSymbolDict().get(MATHSYMBOL);
    for (Map.Entry<String, String> set : repeat.entrySet()) {
      repeatSymbolPatterns.put(Pattern.compile(set.getKey()),
              ' ' + set.getValue() + ' ');
    }

    for (Map.Entry<String, String> set : math.entrySet()) {
      mathSymbolPatterns.put(Pattern.compile(set.getKey()),
              ' ' + set.getValue() + ' ');
    }

    expresstionRegM =
    Pattern.compile(
            // Operands (a number or a single letter) are joined by operation symbols,
            // e.g. [100][+][200][*][300] = [400][-][x]

            // First, start capturing group
                    "(" +

            // The operand is a number, optionally with thousands group and decimals, or a single letter
            "((\\d+(\\,\\d{3})?(\\.\\d+)?)|[a-zA-Z])" +

            // Optional space between operand and symbol
            "\\s?" +

            // Now it adds operation symbols as an OR of single characters
            "(\\+|-|\\*|\\/|\\:)" +

            // At least one operand with a symbol must exist
            "){1,}" +
            "((\\d+(\\,\\d{3})?(\\.\\d+)?)|[a-zA-Z])" +
            "\\s?" +

            // Adds in an =, \u2264, >, \u2265, <, as an OR of single characters
            "(\\=|\u2264|<|>|\u2265|>=|<=)" +

            // The right side again needs at least one operand with a symbol
            "\\s?" +
                    "(" +
            "((\\d+(\\,\\d{3})?(\\.\\d+)?)|[a-zA-Z])" +
            "\\s?" +
            "(\\+|-|\\*|\\/|\\:)" +

            "\\s?" +
                    "){1,}" +
            "((\\d+(\\,\\d{3})?(\\.\\d+)?)|[a-zA-Z])"
    );
  }
  public MathSymbolReplacer(TVerbalizer newVerbalizer) {
    super(newVerbalizer);
    // setPatterns reads the dictionaries through the verbalizer, so it must run after the
    // verbalizer is passed to the parent.
    setPatterns();
  }

  @Override
  public TokenizedText replace(TokenizedText text) {
    // Each later pass reads the text produced by the pass before it.
    text.text = StringReplacer.replace(text.text, expresstionRegM,
            new StringReplacerCallback() {
              @Override
              public String replace(Matcher matcher) {

                return replaceExpressionSymbol(matcher);
              }
            });
    text.text = StringReplacer.replaceMap(text.text, repeatSymbolPatterns);
    Matcher matcher = numWithEquals.matcher(text.text);
    text.text = handleNum(matcher, text.text);
    matcher = numWithOutEquals.matcher(text.text);
    text.text = handleNum(matcher, text.text);
    return text;
  }
  /**
   * The words are fixed English whatever the verbalizer is, and each replaceAll works on the
   * previous result. For example, 1+2=3+0 becomes '1 plus 2 equals 3 plus 0'.
   */
  private String replaceExpressionSymbol(Matcher matcher) {
    String group0 = matcher.group(0);
    if (group0 == null) {
      return "";
    }
    // None of the inserted words contain a symbol handled later, so each step only changes
    // characters from the original match.
    String mathlSymblplus = group0.replaceAll("\\+", " plus ");
    String mathlSymblminus = mathlSymblplus.replaceAll("\\-", " minus ");
    String mathlSymblmultiply = mathlSymblminus.replaceAll("\\*", " multiply ");
    String mathlSymblDivide = mathlSymblmultiply.replaceAll("\\/", " divide ");
    String mathlSymbColon = mathlSymblDivide.replaceAll("\\:", " to ");
    String mathlSymbBrackets = mathlSymbColon.replaceAll("\\(|\\)", " bracket ");
    String mathlSymblequals = mathlSymbBrackets.replaceAll("\\=", " equals ");
    String mathlSymblGreater = mathlSymblequals.replaceAll("\\>", " greater than ");
    String mathlSymblLess = mathlSymblGreater.replaceAll("\\<", " less than ");
    String mathlSymblgreaterOrEq = mathlSymblLess.replaceAll("\\<=", " is greater than or equal to ");
    String mathlSymblgreaterOrEq2 = mathlSymblgreaterOrEq.replaceAll("\\\u2264" , " is less than or equal to ");
    String mathlSymblgreaterOrEq3 = mathlSymblgreaterOrEq2.replaceAll("\\\u2265"  , " is greater than or equal to  ");
    return mathlSymblgreaterOrEq3.replaceAll("\\>=" , " is greater than or equal to ");
  }

  /**
   * Copies the text between matches unchanged and passes each matched span through the math-symbol
   * map. A match that starts at index 0 is not rewritten; it is copied along with the text before
   * the next match.
   */
  private String handleNum (Matcher matcher, String text) {
    StringBuilder sb = new StringBuilder();
    int lastEnd = 0;

    // For 'x 1+2' with a match from 2 to 5, 'x ' is copied, then the rewritten '1+2', and lastEnd
    // becomes 5.
    while (matcher.find()) {
      if(matcher.start()>0) {
        sb.append(text.substring(lastEnd, matcher.start()));
        String replace = StringReplacer.replaceMap(text.substring(matcher.start(), matcher.end()),
                mathSymbolPatterns);
        sb.append(replace);
        lastEnd = matcher.end();
      }
    }
    // Adds whatever follows the last rewritten match. With no rewritten match lastEnd stays 0, so
    // the whole text comes back unchanged, and empty text returns empty.
    if (lastEnd < text.length()) {
      String res = sb.append(text.substring(lastEnd, text.length())).toString();
      sb.setLength(0);
      sb.append(res);
    }
    String replaced = sb.toString();
    return replaced;
  }
}
