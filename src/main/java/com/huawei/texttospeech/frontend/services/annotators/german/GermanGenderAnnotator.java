/*
 * Derives a German noun's gender from the GermanNounMetaAnnotator, taking the first meta of the
 * list it returns for a word and falling back to neuter.
 */
package com.huawei.texttospeech.frontend.services.annotators.german;

import com.huawei.texttospeech.frontend.services.annotators.DictRuleAnnotator;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanNounMeta;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;

import java.util.List;

public class GermanGenderAnnotator extends DictRuleAnnotator<GenderEuropean> {

	public final GermanNounMetaAnnotator nounMetaAnnotator;
	public static final GenderEuropean DEFAULT_GENDER = GenderEuropean.NEUTER;

	public GermanGenderAnnotator(GermanNounMetaAnnotator nounMetaAnnotator) {
		// Holds no dictionary of its own; neuter is the default given to DictRuleAnnotator.
		super(null, DEFAULT_GENDER);
		this.nounMetaAnnotator = nounMetaAnnotator;
	}

	@Override
	public String transformToNormalForm(String word) {
		return nounMetaAnnotator.transformToNormalForm(word);
	}

	@Override
	public GenderEuropean getOovRuleBasedTag(String word) {
		List<GermanNounMeta> tag = nounMetaAnnotator.getOovRuleBasedTag(word);
		GermanNounMeta localTag = null;
		// GermanNounMetaAnnotator returns a singleton rule list that can hold null, so both an
		// empty list and a null element give neuter.
		if (tag != null && tag.size() > 0) {
			localTag = tag.get(0);
		}
		return localTag != null ? localTag.gender() : DEFAULT_GENDER;
	}

	@Override
	public GenderEuropean getTagFromDict(String word) {
		List<GermanNounMeta> tag = nounMetaAnnotator.getTag(word);
		GermanNounMeta localTag = tag.get(0);
		return localTag != null ? localTag.gender() : DEFAULT_GENDER;
	}

}
