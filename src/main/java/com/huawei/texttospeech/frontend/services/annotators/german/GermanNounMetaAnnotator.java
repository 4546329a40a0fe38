/*
 * Tags German nouns with lists of number, gender and case metadata. The dictionary passed to the
 * constructor goes to the case-insensitive DictRuleAnnotator base, and normal forms come from the
 * GermanNounInflector. getOovRuleBasedTag returns one nominative meta, chosen by an
 * OrderedPatternAnnotator over suffixes for each gender and number plus a 'Ge' prefix.
 * GermanGenderAnnotator reads only the first meta of each list.
 */
package com.huawei.texttospeech.frontend.services.annotators.german;

import com.huawei.texttospeech.frontend.services.annotators.DictRuleAnnotatorCaseInsensitive;
import com.huawei.texttospeech.frontend.services.annotators.OrderedPatternAnnotator;
import com.huawei.texttospeech.frontend.services.grammar.german.GermanNounInflector;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanNounMeta;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class GermanNounMetaAnnotator extends DictRuleAnnotatorCaseInsensitive<List<GermanNounMeta>> {

  public GermanNounInflector inflector;

  /**
   * requireNonNull rejects a null inflector. localDefaultTag is set before the neuter and 'Ge'
   * patterns reuse it.
   */
  public GermanNounMetaAnnotator(GermanNounInflector germanNounInflector, Map<String, List<GermanNounMeta>> map) {
    super(map);
    localDefaultTag = GERMAN_NOUN_META_SINGULAR_NEUTER_NOM;
    inflector = Objects.requireNonNull(germanNounInflector);
    // Patterns are added in a fixed sequence: masculine singular, masculine plural, neuter
    // singular, neuter plural, feminine singular, feminine plural, then the 'Ge' rules. Endings
    // overlap across them: 'Titel' fits masculine 'el' and neuter 'tel', and 'Tage' fits masculine
    // plural 'tage' and feminine 'age'. Keep this sequence in mind when moving calls.
    genderPatternAnnotator = new OrderedPatternAnnotator<>(new ArrayList<>());

    Pattern mascPattern = Pattern
        .compile("(ismus|graph|lingsoph|ich|eur|ier|ist|ent|ant|nom|tag|log|loge|er|ig|us|or|\u00E4r|ar|el|al|at)$");
    genderPatternAnnotator.addOnePattern(mascPattern, GERMAN_NOUN_META_SINGULAR_MASCULINE_NOM);

    Pattern mascPluralPattern = Pattern
        .compile("(graphen|sophen|linge|isten|enten|anten|logen|iche|oren|eure|iere|aten|tage|loge|ige|are|ale)$");
    genderPatternAnnotator.addOnePattern(mascPluralPattern, GERMAN_NOUN_META_PLURAL_MASCULINE_NOM);

    Pattern neutPattern = Pattern.compile("(lein|chen|ment|land|stel|nis|sal|sel|ium|ett|tel|um)$");
    genderPatternAnnotator.addOnePattern(neutPattern, localDefaultTag);

    Pattern neutPluralPattern = Pattern.compile("(nisse|mente|seln)$");
    genderPatternAnnotator.addOnePattern(neutPluralPattern, GERMAN_NOUN_META_PLURAL_NEUTER_NOM);

    Pattern femPattern = Pattern
        .compile("(schaft|ienin|ette|tion|itis|age|t\u00E4t|\u00FCre|ive|lle|ung|\u00E4ne|ade|anz|enz|ie|ik|ur|it|ei|a)$");
    genderPatternAnnotator.addOnePattern(femPattern, GERMAN_NOUN_META_SINGULAR_FEMININE_NOM);

    Pattern femPluralPattern = Pattern
        .compile("(schaften|tionen|eiten|aisen|\u00E4nen|etten|ungen|t\u00E4ten|enzen|anzen|ieren|llen|agen|\u00FCren|iken|eien|iven|uren|aden|ien)$");
    genderPatternAnnotator.addOnePattern(femPluralPattern, GERMAN_NOUN_META_PLURAL_FEMININE_NOM);

    // This rule is added before the bare 'Ge' prefix rule, which also fits every word this rule
    // fits.
    Pattern pluPattern = Pattern.compile("^(Ge).+(en)$");
    genderPatternAnnotator.addOnePattern(pluPattern, GERMAN_NOUN_META_PLURAL_NEUTER_NOM);

    Pattern sglPattern = Pattern.compile("^(Ge)");
    genderPatternAnnotator.addOnePattern(sglPattern, localDefaultTag);
  }

  /**
   * Each dictionary list must hold at least one meta, since only the first one's gender is kept.
   */
  public Map<String, GenderEuropean> getWordToGenderMap() {
    HashMap<String, GenderEuropean> wordToGenderMap = new HashMap<>();
    for (Map.Entry<String, List<GermanNounMeta>> entry : getWord2tag().entrySet()) {
      wordToGenderMap.put(entry.getKey(), entry.getValue().get(0).gender());
    }
    return wordToGenderMap;
  }

  @Override
  public String transformToNormalForm(String word) {
    return inflector.getNormalForm(word);
  }

  @Override
  public List<GermanNounMeta> getDefaultTag() {
    // Returns a new immutable one-element list per call, holding neuter singular nominative unless
    // localDefaultTag was reassigned.
    return Collections.singletonList(localDefaultTag);
  }

  @Override
  public List<GermanNounMeta> getOovRuleBasedTag(String word) {
    // Whatever the pattern annotator returns, null included, is wrapped, so the list always has
    // one element.
    GermanNounMeta pattern = genderPatternAnnotator.getTag(word);
    return Collections.singletonList(pattern);
  }

  public GermanNounMeta localDefaultTag;
  public OrderedPatternAnnotator<GermanNounMeta> genderPatternAnnotator;

  /**
   * Every pattern tag registered above is one of these six constants, all nominative.
   */
  public static final GermanNounMeta GERMAN_NOUN_META_SINGULAR_MASCULINE_NOM =
      new GermanNounMeta(GramNumberEuropean.SINGULAR, GenderEuropean.MASCULINE, CaseGerman.NOMINATIV);
  public static final GermanNounMeta GERMAN_NOUN_META_SINGULAR_FEMININE_NOM =
      new GermanNounMeta(GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE, CaseGerman.NOMINATIV);
  public static final GermanNounMeta GERMAN_NOUN_META_SINGULAR_NEUTER_NOM =
      new GermanNounMeta(GramNumberEuropean.SINGULAR, GenderEuropean.NEUTER, CaseGerman.NOMINATIV);
  public static final GermanNounMeta GERMAN_NOUN_META_PLURAL_MASCULINE_NOM =
      new GermanNounMeta(GramNumberEuropean.PLURAL, GenderEuropean.MASCULINE, CaseGerman.NOMINATIV);
  public static final GermanNounMeta GERMAN_NOUN_META_PLURAL_FEMININE_NOM =
      new GermanNounMeta(GramNumberEuropean.PLURAL, GenderEuropean.FEMININE, CaseGerman.NOMINATIV);
  public static final GermanNounMeta GERMAN_NOUN_META_PLURAL_NEUTER_NOM =
      new GermanNounMeta(GramNumberEuropean.PLURAL, GenderEuropean.NEUTER, CaseGerman.NOMINATIV);

}
