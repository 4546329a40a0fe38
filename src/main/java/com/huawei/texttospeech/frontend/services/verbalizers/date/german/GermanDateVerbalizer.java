/*
 * Turns a date entity into German words, building on the shared date verbalizer. The base class
 * reads the day, and this class then puts "zum" in front after "bis", or a definite article when
 * the context has none. The month name is inflected as a noun, and the year is read either whole
 * or split at the hundreds. The reading of 100 used for split years is computed once in the
 * constructor. The two inflectors are injected into fields by Spring after construction and are
 * used only by the day and month methods.
 */
package com.huawei.texttospeech.frontend.services.verbalizers.date.german;

import com.huawei.hms.mlkit.tts.synthesis.TextJoiner;
import com.huawei.texttospeech.frontend.services.context.FrontendContext;
import com.huawei.texttospeech.frontend.services.entities.DateEntity;
import com.huawei.texttospeech.frontend.services.grammar.german.GermanDeterminerInflector;
import com.huawei.texttospeech.frontend.services.grammar.german.GermanNounInflector;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.contextinfo.CommonDefiniteArticleInfo;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.date.DateMetaWithContextDetInfo;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumberWithDefiniteness;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.date.CommonAbstractDateVerbalizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class GermanDateVerbalizer extends CommonAbstractDateVerbalizer<DateEntity,
        GermanMetaNumberWithDefiniteness,
        DateMetaWithContextDetInfo<GermanMetaNumberWithDefiniteness>> {

    public static final int LENGTH_OF_GERMAN_ONE_WORD = 4;
    public static final String PREFIX_YEAR = "19";
    public static final int YEAR_LEN = 2;
    public static final boolean DOES_NOT_HAVE_DEFINITE_ARTICLE = false;
    public static final Integer DIV_INT = 100;
    public static final Integer NUM_HUNDREDS_MINIMAL_TO_VERBALIZE_WITHOUT_SPLITTING = 20;
    public static final String NUMBER_SEPARATOR = "-";
    public static final String ZUM_FUSION_WORD = "zum";
    public static final List<String> MONTH_NAMES = new ArrayList<>(
            Arrays.asList("Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August", "September",
            "Oktober", "November", "Dezember"));
    /**
     * Plain cardinal meta with no definite article. It is used for the hundreds count of a split
     * year and for the cached reading of 100, so those parts never take the year's context
     * inflection.
     */
    public final GermanMetaNumberWithDefiniteness metaCardinal;
    public final String divIntVerbalized;

    @Autowired
    public GermanDeterminerInflector germanDeterminerInflector;
    @Autowired
    public GermanNounInflector germanNounInflector;

    public GermanDateVerbalizer(
            FrontendContext context,
            GermanVerbalizer verbalizer) {

        super(context, verbalizer);
        metaCardinal = new GermanMetaNumberWithDefiniteness(
                new GermanMetaNumber(),
                new CommonDefiniteArticleInfo(DOES_NOT_HAVE_DEFINITE_ARTICLE, ""));
        // Keeps everything after the first four characters of the cardinal reading of 100 and
        // caches it for verbalizeYear. A reading shorter than four characters would make substring
        // throw.
        divIntVerbalized = verbalizeOrEmpty(DIV_INT, metaCardinal).substring(LENGTH_OF_GERMAN_ONE_WORD);
    }

    @Override
    public String monthName(final int month) {
        // Months are 1-based: 1 gives Januar and 12 gives Dezember, and any other value throws
        // IndexOutOfBoundsException.
        return MONTH_NAMES.get(month - 1);
    }

    @Override
    public String verbalizeDay(final DateEntity e, final DateMetaWithContextDetInfo<GermanMetaNumberWithDefiniteness> meta) {
        String verbalizedDay = super.verbalizeDay(e, meta);
        // After "bis" the day gets "zum" instead of an article. This branch wins even when the
        // context lacks an article, so no second determiner is added.
        if("bis".equals(meta.getDayMeta().getPreviousWord())) {
            verbalizedDay = TextJoiner.join(ZUM_FUSION_WORD + " ", verbalizedDay);
        } else if (!meta.hasDefiniteArticle()) {
            GermanMetaNumberWithDefiniteness dayMeta = meta.getDayMeta();
            verbalizedDay = TextJoiner.join(
                    germanDeterminerInflector.getDefiniteArticleInflectedForm(dayMeta), " ", verbalizedDay);
        }
        return verbalizedDay;
    }

    @Override
    public String verbalizeMonth(final DateEntity e, final DateMetaWithContextDetInfo<GermanMetaNumberWithDefiniteness> meta) {
        String verbalizedMonth = super.verbalizeMonth(e, meta);
        // A null month from the base class is passed through unchanged, so the noun inflector
        // never sees null.
        if (verbalizedMonth != null) {
            verbalizedMonth = germanNounInflector.getInflectedForm(verbalizedMonth, meta.getMonthMeta());
        }
        return verbalizedMonth;
    }

    @Override
    public String verbalizeYear(final DateEntity e, final DateMetaWithContextDetInfo<GermanMetaNumberWithDefiniteness> meta) {
        if (e.getYear() == null) {
            return "";
        }
        Integer year = e.getYear();
        // a two-digit year is read as a year of the 1900s
        if (String.valueOf(year).length() == YEAR_LEN) {
            year = Integer.valueOf(PREFIX_YEAR + year);
        }
        StringBuilder yearText = new StringBuilder();
        // Split point: 1984 gives numHundreds 19 and modHundreds 84, while 2005 gives 20 and 5.
        int numHundreds = year / DIV_INT;
        int modHundreds = year % DIV_INT;
        // Below 20 hundreds the year is read as the hundreds, the cached hundred word and the
        // remainder, joined by hyphens; 1984 becomes the reading of 19, the hundred word, then the
        // reading of 84. From 2000 on, the whole number is read once with the year meta.
        if (numHundreds < NUM_HUNDREDS_MINIMAL_TO_VERBALIZE_WITHOUT_SPLITTING) {
            String hundreds = verbalizeOrEmpty(numHundreds, metaCardinal);
            String tens = "";
            if (modHundreds > 0) {
                // Only the final part carries the year meta's inflection. A remainder of 0, as in
                // 1900, leaves tens empty, so no trailing hyphen is appended.
                tens = verbalizeOrEmpty(modHundreds, meta.getYearMeta());
            }
            yearText.append(hundreds).append(NUMBER_SEPARATOR).append(divIntVerbalized);
            if (!"".equals(tens)) {
                yearText.append(NUMBER_SEPARATOR).append(tens);
            }
        } else {
            yearText.append(verbalizeOrEmpty(year, meta.getYearMeta()));
        }
        return yearText.toString();
    }
}
