/*
 * Maps the exact lowercase articles 'der', 'den', 'dem' and 'des' to nominative, accusative,
 * dative and genitive. Any other string, capitalised 'Der' included, gets null from HashMap.get.
 */
package com.huawei.texttospeech.frontend.services.annotators.german;

import com.huawei.texttospeech.frontend.services.annotators.Annotator;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;

import java.util.HashMap;
import java.util.Map;

public class GermanMasculineDeterminerCaseAnnotator implements Annotator<CaseGerman> {

  public GermanMasculineDeterminerCaseAnnotator() {}

  @Override
  public CaseGerman getTag(String word) {
    return determinerCases.get(word);
  }

  public Map<String, CaseGerman> determinerCases = new HashMap<String, CaseGerman>() {

    {
      put("der", CaseGerman.NOMINATIV);
      put("den", CaseGerman.AKKUSATIV);
      put("dem", CaseGerman.DATIV);
      put("des", CaseGerman.GENITIV);
    }
  };
}
