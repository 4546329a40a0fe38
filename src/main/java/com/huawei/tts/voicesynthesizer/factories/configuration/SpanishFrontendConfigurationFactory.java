/*
 * Builds the Spanish text front end by wrapping the dictionaries set up in the base factory into a
 * Spanish frontend context once, at construction. createNormalizer reuses that context to build a
 * single verbalizer that is shared by all replacers, and createConfiguration combines the common
 * preprocessing data with the Spanish digit words and locale. Unlike a classifier-backed setup,
 * this context is built only from inherited fields and opens no assets of its own.
 */
package com.huawei.tts.voicesynthesizer.factories.configuration;

import android.content.res.AssetManager;

import com.huawei.texttospeech.frontend.services.configuration.spanish.SpanishFrontendConfiguration;
import com.huawei.texttospeech.frontend.services.context.CommonFrontendContext;
import com.huawei.texttospeech.frontend.services.context.SpanishFrontendContext;
import com.huawei.texttospeech.frontend.services.fetcher.SimpleContextTokenFetcher;
import com.huawei.texttospeech.frontend.services.normalizers.Normalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.SpanishVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number2words.SpanishNumberToWords;
import com.huawei.tts.voicesynthesizer.configuration.TextPreprocessorConfiguration;

import java.util.Locale;

public class SpanishFrontendConfigurationFactory extends FrontendConfigurationFactoryBase {

    public static final Locale LOCALE = new Locale("es", "ES");

    public static final String LANGUAGE = "spanish";

    /**
     * Indexed by digit value, so index 1 gives "un" and index 9 gives "nueve"; ten entries are
     * required.
     */
    public static final String[] DIGIT_2_WORD = new String[]{"cero", "un", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho",
            "nueve"};

    /**
     * Declared with the common context type, but it always holds the SpanishFrontendContext built
     * in the constructor.
     */
    public final CommonFrontendContext frontendContext;
    public final SpanishFrontendConfiguration frontendConfiguration = new SpanishFrontendConfiguration();

    public SpanishFrontendConfigurationFactory(final AssetManager assetManager1) {
        super(assetManager1, LANGUAGE);
        frontendContext = createFrontendContext();
    }

    /**
     * Only wraps the inherited dictionaries, so it relies on them being populated by the base
     * constructor that runs first.
     */
    private CommonFrontendContext createFrontendContext() {
        return new SpanishFrontendContext(unitsDict, acronymList, acronymNotCapitalList, phonemesDictionary, diacriticsDictionary,
                                          shorteningsDictionary, monthReg2Idx, punctuationDictionary, currencyDictionary, phoneDictionary,
                                          arithmeticalExpressionDictionary);
    }

    @Override
    public TextPreprocessorConfiguration createConfiguration() {
        return new TextPreprocessorConfiguration(letters, phonemesReplacements, phonemesDictionary, DIGIT_2_WORD,
                                                 punctuationRegexps.toArray(new String[punctuationRegexps.size()]), oneLetterPattern,
                                                 LOCALE);
    }

    @Override
    public Normalizer createNormalizer() {
        // The same numberToWords instance feeds both the verbalizer and the number sequence
        // verbalizer, so numbers are spelled consistently whether they are read singly or as a
        // sequence.
        final SpanishNumberToWords numberToWords = frontendConfiguration.spanishNumberToWords();
        final SpanishVerbalizer spanishVerbalizer = frontendConfiguration.spanishVerbalizer(frontendContext, numberToWords);
        // The token fetcher, built on a list string splitter, is passed only to the capital
        // letters replacer.
        final SimpleContextTokenFetcher simpleContextTokenFetcher = frontendConfiguration.simpleContextTokenFetcher(
                frontendConfiguration.listStringSplitter());

        // The replacer arguments are positional and must match the parameters of
        // spanishTextNormalizer. A new normalizer with fresh replacers is built on each call,
        // while the frontend context stays shared.
        return frontendConfiguration.spanishTextNormalizer(spanishVerbalizer, frontendConfiguration.spanishDateReplacer(spanishVerbalizer),
                                                           frontendConfiguration.spanishUnitReplacer(spanishVerbalizer),
                                                           frontendConfiguration.spanishMoneyReplacer(spanishVerbalizer),
                                                           frontendConfiguration.spanishNumberReplacer(spanishVerbalizer,
                                                                                                       frontendConfiguration.spanishNumberSequenceVerbalizer(
                                                                                                               numberToWords)),
                                                           frontendConfiguration.spanishShorteningReplacer(spanishVerbalizer),
                                                           frontendConfiguration.spanishCapitalLettersReplacer(spanishVerbalizer,
                                                                                                               simpleContextTokenFetcher),
                                                           frontendConfiguration.spanishTimeReplacer(spanishVerbalizer),
                                                           frontendConfiguration.spanishLinkReplacer(spanishVerbalizer),
                                                           frontendConfiguration.spanishForeignWordReplacer(spanishVerbalizer),
                                                           frontendConfiguration.spanishSpecialSymbolReplacer(spanishVerbalizer));
    }
}
