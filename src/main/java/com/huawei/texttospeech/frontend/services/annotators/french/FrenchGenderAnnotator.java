/*
 * Derives a French word's grammatical gender by passing normalisation, dictionary lookup and
 * suffix rules through to a FrenchNounMetaAnnotator and keeping only the gender of the
 * FrenchNounMeta it returns.
 */
package com.huawei.texttospeech.frontend.services.annotators.french;

import com.huawei.texttospeech.frontend.services.annotators.DictRuleAnnotator;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchNounMeta;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;

public class FrenchGenderAnnotator extends DictRuleAnnotator<GenderEuropean> {

	public final FrenchNounMetaAnnotator nounMetaAnnotator;

	public FrenchGenderAnnotator(FrenchNounMetaAnnotator nounMetaAnnotator) {
		// Holds no dictionary of its own: the map is null, and masculine is the default handed to
		// DictRuleAnnotator.
		super(null, DEFAULT_GENDER);
		this.nounMetaAnnotator = nounMetaAnnotator;
	}

	public FrenchNounMetaAnnotator getNounMetaAnnotator() {
		return nounMetaAnnotator;
	}

	@Override
	public String transformToNormalForm(String word) {
		return nounMetaAnnotator.transformToNormalForm(word);
	}

	@Override
	public GenderEuropean getOovRuleBasedTag(String word) {
		FrenchNounMeta tag = nounMetaAnnotator.getOovRuleBasedTag(word);
		// A meta whose gender is null falls back to masculine, here and in getTagFromDict.
		return tag.gender() != null ? tag.gender() : DEFAULT_GENDER;
	}

	@Override
	public GenderEuropean getTagFromDict(String word) {
		FrenchNounMeta tag = nounMetaAnnotator.getTag(word);
		return tag.gender() != null ? tag.gender() : DEFAULT_GENDER;
	}

	public static final GenderEuropean DEFAULT_GENDER = GenderEuropean.MASCULINE;
}
