/*
 * Tags French nouns with number and gender. The dictionary passed to the constructor goes to
 * DictRuleAnnotator, and normal forms come from the FrenchInflector. getOovRuleBasedTag guesses a
 * singular tag from static suffix sets: masculine endings are tried first unless a strictly longer
 * feminine ending also fits, and masculine is the final fallback. gramNumber answers number
 * separately, from the dictionary or from plural endings. The suffix sets are filled by static
 * initializers, so they are complete before any instance exists.
 */
package com.huawei.texttospeech.frontend.services.annotators.french;

import com.huawei.texttospeech.frontend.services.annotators.DictRuleAnnotator;
import com.huawei.texttospeech.frontend.services.annotators.PatternAnnotator;
import com.huawei.texttospeech.frontend.services.grammar.french.FrenchInflector;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchNounMeta;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class FrenchNounMetaAnnotator extends DictRuleAnnotator<FrenchNounMeta> {

  public final FrenchInflector inflector;

  /**
   * Objects.requireNonNull makes a null inflector fail here with a NullPointerException rather
   * than at the first transformToNormalForm call.
   */
  public FrenchNounMetaAnnotator(FrenchInflector frenchInflector, Map<String, FrenchNounMeta> map) {
    super(map);
    // Set before the masculine pattern is registered, because that pattern uses it as its tag.
    this.localDefaultTag = FRENCH_NOUN_META_SINGULAR_MASCULINE;
    inflector = Objects.requireNonNull(frenchInflector);
    // Fills a HashMap-backed PatternAnnotator with one regular expression for feminine endings,
    // mapped to the singular feminine tag, and one for masculine endings, mapped to
    // localDefaultTag.
    genderPatternAnnotator = new PatternAnnotator<>(new HashMap<>());
    Pattern femiminAnnotatorPattern = Pattern.compile(
        "((euille|ouille|eille|prise|aison|aille|onde|esse|erte|orte|eure|ille|oire|aise|asse|"
            + "ette|ique|otte|elle|ance|anse|ence|ade|ame|rte|ion|gue|ote|ute|oie|ude|eur|nne|"
            + "ine|ise|ure|ue|oi|\u00E9e|t\u00E9|ie|rice|erie|erle|\u00E8re)s?)"
            + "|(oix)$");
    genderPatternAnnotator.addOnePattern(femiminAnnotatorPattern, FRENCH_NOUN_META_SINGULAR_FEMININE);
    Pattern mascAnnotatorPattern = Pattern.compile(
        "((phone|scope|teur|ment|arme|euil|"
            + "ouil|iste|kel|bre|vre|aud|ard|art|are|ier|lon|oir|non|\u00E7on|ome|"
            + "ate|ron|sme|ton|age|ien|ail|eil|oir|\u00E2t|ot|ar|al|in|an|eu|ut|"
            + "at|ge|ur|it|er|ed|et|m|c|k|i|d|g|t|u|o|\u00E9)s?)$"
            + "|(eaux|aux|aux|eux|au|eau|iz|ez|ix|us|is|ux)$"
    );
    genderPatternAnnotator.addOnePattern(mascAnnotatorPattern, localDefaultTag);
  }

  /**
   * Builds a new map on each call from the dictionary, keeping each word's gender and dropping its
   * number.
   */
  public HashMap<String, GenderEuropean> getWordToGenderMap() {
    HashMap<String, GenderEuropean> wordToGenderMap = new HashMap<>();
    for (Map.Entry<String, FrenchNounMeta> entry : getWord2tag().entrySet()) {
      wordToGenderMap.put(entry.getKey(), entry.getValue().gender());
    }
    return wordToGenderMap;
  }

  /**
   * Looks the word up by exact dictionary key, with no normal form computed first, then checks
   * endings. 'ès' and 'us' mark singular before the plural endings are checked, so 'bus' stays
   * singular while 'chats' and 'nez' count as plural. Anything else is singular.
   */
  public GramNumberEuropean gramNumber(String word) {
    Map<String, FrenchNounMeta> word2tag = getWord2tag();
    if (word2tag.containsKey(word)) {
      return word2tag.get(word).getNumber();
    }
    // The exceptions must be tested first, since 'us' also ends in the plural 's'.
    for (String singularEnding : SINGULAR_ENDINGS_EXCEPTIONS) {
      if (word.endsWith(singularEnding)) {
        return GramNumberEuropean.SINGULAR;
      }
    }
    for (String pluralEnding : PLURAL_ENDINGS) {
      if (word.endsWith(pluralEnding)) {
        return GramNumberEuropean.PLURAL;
      }
    }
    return GramNumberEuropean.SINGULAR;
  }

  @Override
  public String transformToNormalForm(String word) {
    return inflector.getNormalForm(word);
  }

  @Override
  public FrenchNounMeta getDefaultTag() {
    return localDefaultTag;
  }

  @Override
  public FrenchNounMeta getOovRuleBasedTag(String word) {
    // Masculine sets are tried before feminine ones, but a masculine ending gives way to a longer
    // feminine one that fits: "fleur" is feminine by "eur" over "ur", "moteur" masculine by "teur".
    // Within a set, iteration follows Utils.lengthComparator, and the first ending found decides.
    // Every rule tag is SINGULAR, plural-looking words included.
    for (String s : MASC_ENDS_S) {
      // The plural form counts one extra character. For 'fleurs', the masculine 'ur' fits only as
      // 'urs', length 3, and the feminine 'eur' fits as 'eurs', length 4, so the masculine ending
      // is skipped.
      if ((word.endsWith(s) || word.endsWith(s + S_ENDINS))
          && !longerFeminineEndingFits(word, word.endsWith(s) ? s.length() : s.length() + 1)) {
        return new FrenchNounMeta(GramNumberEuropean.SINGULAR, GenderEuropean.MASCULINE);
      }
    }
    for (String s : MASC_ENDS_NO_S) {
      // Example: 'voix' ends in masculine 'ix', but the longer feminine 'oix' fits, so the word
      // falls through to FEM_ENDS_NO_S and comes out feminine.
      if (word.endsWith(s) && !longerFeminineEndingFits(word, s.length())) {
        return new FrenchNounMeta(GramNumberEuropean.SINGULAR, GenderEuropean.MASCULINE);
      }
    }
    for (String s : FEM_ENDS_S) {
      if (word.endsWith(s) || word.endsWith(s + S_ENDINS)) {
        return new FrenchNounMeta(GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE);
      }
    }
    for (String s : FEM_ENDS_NO_S) {
      if (word.endsWith(s)) {
        return new FrenchNounMeta(GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE);
      }
    }
    // No ending matched, and this includes the empty string: the tag is masculine singular.
    return new FrenchNounMeta(GramNumberEuropean.SINGULAR, GenderEuropean.MASCULINE);
  }

  /**
   * Whether a feminine ending longer than the masculine one (its plural "s" counted in both)
   * fits the word.
   */
  private static boolean longerFeminineEndingFits(String word, int masculineLength) {
    for (String s : FEM_ENDS_S) {
      if ((word.endsWith(s) && s.length() > masculineLength)
          || (word.endsWith(s + S_ENDINS) && s.length() + 1 > masculineLength)) {
        return true;
      }
    }
    for (String s : FEM_ENDS_NO_S) {
      if (word.endsWith(s) && s.length() > masculineLength) {
        return true;
      }
    }
    return false;
  }

  /**
   * Public and mutable: getDefaultTag returns whatever it holds, initially singular masculine.
   */
  public FrenchNounMeta localDefaultTag;
  public PatternAnnotator<FrenchNounMeta> genderPatternAnnotator;

  /**
   * Optional plural suffix appended to every ending in the _S sets; the _NO_S sets are matched
   * only as written.
   */
  public static final String S_ENDINS = "s";
  public static final String AUX = "aux";
  public static final FrenchNounMeta FRENCH_NOUN_META_SINGULAR_MASCULINE = new FrenchNounMeta(
      GramNumberEuropean.SINGULAR, GenderEuropean.MASCULINE);
  public static final FrenchNounMeta FRENCH_NOUN_META_SINGULAR_FEMININE = new FrenchNounMeta(
      GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE);

  /**
   * Endings that also match with a trailing 's'. They are ordered by Utils.lengthComparator, which
   * sets the order in which getOovRuleBasedTag tries them.
   */
  public static final Set<String> FEM_ENDS_S = new TreeSet<>(Utils.lengthComparator());

  static {
    Collections.addAll(FEM_ENDS_S, "euille", "ouille", "aille", "aison", "eille", "prise",
                       "aise", "ance", "anse", "asse", "elle", "ence", "erie", "erle", "erte",
                       "esse", "ette", "eure", "ille", "ique", "oire", "onde", "orte", "otte",
                       "rice", "ade", "ame", "eur", "gue", "ine", "ion", "ise", "nne", "oie",
                       "ote", "rte", "ude", "ure", "ute", "\u00E8re", "ie", "oi", "t\u00E9",
                       "ue", "\u00E9e");
  }

  public static final Set<String> FEM_ENDS_NO_S = new TreeSet<>(Utils.lengthComparator());

  static {
    Collections.addAll(FEM_ENDS_NO_S, "oix");
  }

  public static final Set<String> MASC_ENDS_S = new TreeSet<>(Utils.lengthComparator());

  static {
    Collections.addAll(MASC_ENDS_S, "phone", "scope", "arme", "euil", "iste", "ment", "ouil",
                       "teur", "age", "ail", "ard", "are", "art", "ate", "aud", "bre", "eil", "ien",
                       "ier", "kel", "lon", "non", "oir", "ome", "ron", "sme", "ton", "vre", "\u00E7on",
                       "al", "an", "ar", "at", "ed", "er", "et", "eu", "ge", "in", "it", "ot", "ou",
                       "ur", "ut", "yn", "\u00E2t", "c", "d", "g", "i", "k", "m", "o", "t", "u", "h",
                       "\u00E9");
  }

  public static final Set<String> MASC_ENDS_NO_S = new TreeSet<>(Utils.lengthComparator());

  static {
    // Masculine endings matched only as written, with no extra 's' appended.
    Collections.addAll(MASC_ENDS_NO_S, "eaux", AUX, AUX, "eau", "eux", "au", "ez", "is", "ix", "iz", "us", "ux");
  }

  /**
   * Natural string order suffices here, because any match gives PLURAL.
   */
  public static final Set<String> PLURAL_ENDINGS = new TreeSet<>();

  static {
    Collections.addAll(PLURAL_ENDINGS, S_ENDINS, "x", "z", AUX, "ous", "eux");
  }

  public static final Set<String> SINGULAR_ENDINGS_EXCEPTIONS = new TreeSet<>();

  static {
    Collections.addAll(SINGULAR_ENDINGS_EXCEPTIONS, "\u00E8s", "us");
  }

}
