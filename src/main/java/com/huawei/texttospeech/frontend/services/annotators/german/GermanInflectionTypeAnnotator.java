/*
 * Picks a German noun's inflection type by asking a fixed chain of annotators in turn, first a
 * four-word dictionary and then suffix patterns. It returns the first non-null answer, or
 * defaultTag when none answers.
 */
package com.huawei.texttospeech.frontend.services.annotators.german;

import com.huawei.texttospeech.frontend.services.annotators.Annotator;
import com.huawei.texttospeech.frontend.services.annotators.DictAnnotator;
import com.huawei.texttospeech.frontend.services.annotators.PatternAnnotator;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.inflectiontype.GermanInflectionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public class GermanInflectionTypeAnnotator implements Annotator<GermanInflectionType> {

	/**
	 * Public and mutable. Words matched by nothing, such as 'Tisch', get this n/en plural type.
	 */
	public GermanInflectionType defaultTag = GermanInflectionType.DEFAULT_N_EN_PLURAL;

	public List<Annotator<GermanInflectionType>> annotators;

	public GermanInflectionTypeAnnotator() {
		annotators = new ArrayList<>();
		// Double-brace initialization creates an anonymous HashMap subclass, which inherits
		// Serializable and so carries its own serialVersionUID. The dictionary is added first, so
		// its entries are asked before any pattern.
		annotators.add(new DictAnnotator<>(new HashMap<String, GermanInflectionType>() {
			public static final long serialVersionUID = 4246133579818557582L;
			{
				put("Auto", GermanInflectionType.S_PLURAL);
				put("Hobby", GermanInflectionType.S_PLURAL);
				put("Handy", GermanInflectionType.S_PLURAL);
				put("Wort", GermanInflectionType.R_ER_UMLAUT_PLURAL);
			}
		}));

		annotators.add(new PatternAnnotator<>(new LinkedHashMap<Pattern, GermanInflectionType>() {
			public static final long serialVersionUID = 8321947964333820564L;
			{
				// LinkedHashMap keeps these patterns in insertion order. "Papier" ends in both "ier"
				// and "er", so E_PLURAL is put before INVARIABLE; "lein" likewise precedes "in".
				put(Pattern.compile("(e|ent|and|ant|ist|or|ion|ik|heit|keit|schaft|t\u00e4t|ung|um|us)$"), GermanInflectionType.DEFAULT_N_EN_PLURAL);
				put(Pattern.compile("(eur|ich|ier|ig|ling|\u00f6r)$"), GermanInflectionType.E_PLURAL);
				put(Pattern.compile("(el|en|er|chen|lein)$"), GermanInflectionType.INVARIABLE);
				put(Pattern.compile("in$"), GermanInflectionType.INNEN_GEMINATION_PLURAL);
			}
		}));
	}

	@Override
	public GermanInflectionType getTag(String word) {
		// A null tag passes the word to the next annotator, so list order is priority. Example:
		// 'Lehrerin' fits none of the first three patterns and gets INNEN_GEMINATION_PLURAL from
		// 'in'.
		for (Annotator<GermanInflectionType> a : annotators) {
			final GermanInflectionType tag = a.getTag(word);
			if (tag != null) {
				return tag;
			}
		}
		return defaultTag;
	}

}
