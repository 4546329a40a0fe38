package com.huawei.texttospeech.frontend.services.replacers.date.malay.pattern;

import com.huawei.texttospeech.frontend.services.verbalizers.MalayVerbalizer;

import java.util.Calendar;
import java.util.regex.Matcher;

/**
 * Replaces year date formats Example: YYYY Example: Tahun YYYY
 */

public class YearPatternApplier extends AbstractMalayDatePatternApplier {

	public static final String AD_FULL = "Masehi";

	public static final String BC_FULL = "Sebelum Masehi";

	public static final String AD_SHORT = "M";

	public static final String BC_SHORT = "SM";

	/**
	 * Constructor for {@link YearPatternApplier}
	 *
	 * @param verbalizer instance of a related verbalizer
	 * @param indexToken token index
	 * @param spokenDate {@link Calendar} instance for current date
	 */
	public YearPatternApplier(final MalayVerbalizer verbalizer, final int indexToken, final Calendar spokenDate) {
		super(verbalizer, indexToken, spokenDate);
		// Group 1 is the optional "Tahun " prefix, group 2 the 1 to 4 digit year, group 3 the
		// optional suffix with its space, and group 4 the bare "M" or "SM".
		init(verbalizer.standardPatternStart() + "([Tt]ahun\\s)?(\\d{1,4})(\\s?(M|SM))?" + verbalizer.standardPatternEnd());
	}

	@Override
	public String replace(final Matcher matcher, final String token) {

		final String originalString = matcher.group(0);
		final String year = matcher.group(2);
		final boolean withPrefix = matcher.group(1) != null;
		final boolean withSuffix = matcher.group(3) != null;

		// Without an era suffix, a bare number is left as written unless the "Tahun" prefix marks
		// it as a year.
		if (!withSuffix) {
			return withPrefix ? verbalizer.verbalizeYear(year) : originalString;
		}

		// Group 4 can only be "M" or "SM", so anything other than "M" is the BC form, e.g. "300
		// SM" gives the spoken year plus " Sebelum Masehi".
		final String suffix = matcher.group(4).equals(AD_SHORT) ? AD_FULL : BC_FULL;

		return verbalizer.verbalizeYear(year) + " " + suffix;
	}

}
