/*
 * Builds the Italian text front end from packaged assets and wires it into a text normalizer and a
 * preprocessor configuration. The constructor runs the base setup with the language key, then
 * loads a non-native word classifier from asset files and combines it with the inherited
 * dictionaries into one frontend context. That context is built once and stored. Each later
 * createNormalizer call reuses it to assemble a verbalizer and a set of replacers around it, and
 * createConfiguration packs the shared preprocessing data with the Italian digit words and locale.
 */
package com.huawei.tts.voicesynthesizer.factories.configuration;

import android.content.res.AssetManager;

import com.huawei.texttospeech.frontend.services.classifier.nonnative.NonNativeWordClassifierParams;
import com.huawei.texttospeech.frontend.services.configuration.italian.ItalianFrontendConfiguration;
import com.huawei.texttospeech.frontend.services.context.ItalianFrontendContext;
import com.huawei.texttospeech.frontend.services.normalizers.Normalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;
import com.huawei.tts.voicesynthesizer.configuration.TextPreprocessorConfiguration;
import com.huawei.tts.voicesynthesizer.parsers.DoubleBinParser;
import com.huawei.tts.voicesynthesizer.parsers.ObjectParser;
import com.huawei.tts.voicesynthesizer.parsers.TfDictionaryParser;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

@SuppressWarnings("Duplicates")
public class ItalianFrontendConfigurationFactory extends FrontendConfigurationFactoryBase {

    /**
     * Passed to the base constructor and used as the last segment of each classifier property key,
     * so it must match the suffix used in the properties asset.
     */
    public static final String LANGUAGE = "italian";

    public static final Locale LOCALE = Locale.ITALY;

    /**
     * Indexed by digit value, so DIGIT_2_WORD[7] yields "sette"; the array must keep exactly ten
     * entries in order from zero to nine.
     */
    public static final String[] DIGIT_2_WORD = new String[]{"zero", "uno", "due", "tre", "quattro", "cinque", "sei", "sette", "otto",
            "nove"};

    /**
     * Built once in the constructor and shared by every normalizer that createNormalizer produces.
     */
    public final ItalianFrontendContext frontendContext;
    public final ItalianFrontendConfiguration frontendConfiguration = new ItalianFrontendConfiguration();

    /**
     * The parsers are field initializers, so Java runs them after the base constructor returns but
     * before the constructor body; they are therefore ready when createFrontendContext is called
     * from there.
     */
    public final DoubleBinParser doubleBinParser = new DoubleBinParser();
    public final TfDictionaryParser tfDictionaryParser = new TfDictionaryParser(OBJ_MAPPER);
    public final ObjectParser objectParser = new ObjectParser(OBJ_MAPPER);

    /**
     * The context is built in the body rather than inline because it reads fields that must
     * already hold their values, namely the inherited dictionaries and the parser fields.
     */
    public ItalianFrontendConfigurationFactory(final AssetManager assetManager1) {
        super(assetManager1, LANGUAGE);
        frontendContext = createFrontendContext();
    }

    /**
     * Reads the classifier file names from a properties asset, parses the four referenced files,
     * and bundles them with the inherited dictionaries; any failure along the way ends as an
     * IllegalStateException.
     */
    private ItalianFrontendContext createFrontendContext() {
        try (final InputStream properties = assetManager.open("frontend/languagesClassifiers.properties")) {

            final Properties nonNativeClassProperties = new Properties();
            nonNativeClassProperties.load(properties);
            // Keys take the form classifier.<name>.<language>, for example
            // "classifier.nonNativeWordClassifierCoeff.italian". If a key is absent, getProperty
            // returns null and the path built later becomes "frontend/null".
            final String nonNativeWordClassifierCoeffFileNameKey = String.format(Locale.ROOT, "%s.%s.%s", "classifier",
                                                                          "nonNativeWordClassifierCoeff", LANGUAGE);
            final String nonNativeWordClassifierCoeffFileName = nonNativeClassProperties.getProperty(nonNativeWordClassifierCoeffFileNameKey);

            final String nonNativeWordClassifierIdfFileNameKey = String.format(Locale.ROOT, "%s.%s.%s", "classifier",
                                                                        "nonNativeWordClassifierIdf", LANGUAGE);
            final String nonNativeWordClassifierIdfFileName = nonNativeClassProperties.getProperty(nonNativeWordClassifierIdfFileNameKey);
            final String nonNativeWordClassifierDictFileNameKey = String.format(Locale.ROOT, "%s.%s.%s", "classifier",
                                                                         "nonNativeWordClassifierDict", LANGUAGE);
            final String nonNativeWordClassifierDictFileName = nonNativeClassProperties.getProperty(nonNativeWordClassifierDictFileNameKey);
            final String nonNativeWordClassifierParamsFileNameKey = String.format(Locale.ROOT, "%s.%s.%s", "classifier",
                                                                           "nonNativeWordClassifierParams", LANGUAGE);
            final String nonNativeWordClassifierParamsFileName = nonNativeClassProperties.getProperty(nonNativeWordClassifierParamsFileNameKey);

            final double[] nonNativeWordClassifierCoeff;
            // Each asset gets its own try-with-resources block so its stream is closed as soon as
            // it has been parsed. The coefficient and idf files are read as double arrays, the
            // dictionary as a string-to-integer map, and the params as a JSON-mapped object.
            try (final InputStream binFile = assetManager.open("frontend/" + nonNativeWordClassifierCoeffFileName)) {
                nonNativeWordClassifierCoeff = doubleBinParser.getValues(binFile);
            }

            final double[] nonNativeWordClassifierIdf;
            try (final InputStream binFile = assetManager.open("frontend/" + nonNativeWordClassifierIdfFileName)) {
                nonNativeWordClassifierIdf = doubleBinParser.getValues(binFile);
            }

            final Map<String, Integer> nonNativeWordClassifierDict;
            try (final InputStream binFile = assetManager.open("frontend/" + nonNativeWordClassifierDictFileName)) {
                nonNativeWordClassifierDict = tfDictionaryParser.getMap(binFile);
            }

            final NonNativeWordClassifierParams nonNativeWordClassifierParams;
            try (final InputStream binFile = assetManager.open("frontend/" + nonNativeWordClassifierParamsFileName)) {
                nonNativeWordClassifierParams = objectParser.getObject(binFile, NonNativeWordClassifierParams.class);
            }

            // The argument order must match the ItalianFrontendContext constructor. The four
            // classifier values sit between phoneDictionary and arithmeticalExpressionDictionary.
            return new ItalianFrontendContext(unitsDict, acronymList, acronymNotCapitalList, phonemesDictionary, diacriticsDictionary,
                                              shorteningsDictionary, monthReg2Idx, punctuationDictionary, currencyDictionary, phoneDictionary,
                                              nonNativeWordClassifierCoeff, nonNativeWordClassifierIdf, nonNativeWordClassifierDict,
                                              nonNativeWordClassifierParams, arithmeticalExpressionDictionary);
        } catch (final Exception e) {
            // Catching Exception also covers the IOException thrown when an asset cannot be
            // opened, so a bad or missing entry makes the factory constructor throw instead of
            // returning a half-built factory.
            throw new IllegalStateException("Unable to load italian frontend context", e);
        }
    }

    @Override
    public TextPreprocessorConfiguration createConfiguration() {
        // The toArray call copies punctuationRegexps into a String array, which is the form the
        // configuration takes.
        return new TextPreprocessorConfiguration(letters, phonemesReplacements, phonemesDictionary, DIGIT_2_WORD,
                                                 punctuationRegexps.toArray(new String[punctuationRegexps.size()]), oneLetterPattern,
                                                 LOCALE);
    }

    @Override
    public Normalizer createNormalizer() {
        // One verbalizer is built from the shared context plus number-to-words, morphology,
        // article and arithmetic-expression helpers, and that same instance is then handed to
        // every replacer below.
        final ItalianVerbalizer italianVerbalizer = frontendConfiguration.italianVerbalizer(frontendContext,
                                                                                            frontendConfiguration.italianNumberToWords(),
                                                                                            frontendConfiguration.italianMorphologyAnalyzer(),
                                                                                            frontendConfiguration.italianArticleSynthesizer()
                , frontendConfiguration.italianArithmeticalExpressionVerbalizer(frontendContext));
        // The replacers are passed in a fixed positional order that has to match the parameters of
        // italianTextNormalizer.
        return frontendConfiguration.italianTextNormalizer(italianVerbalizer, frontendConfiguration.italianDateReplacer(italianVerbalizer),
                                                           frontendConfiguration.italianUnitReplacer(italianVerbalizer),
                                                           frontendConfiguration.italianMoneyReplacer(italianVerbalizer),
                                                           frontendConfiguration.italianNumberReplacer(italianVerbalizer),
                                                           frontendConfiguration.italianShorteningReplacer(italianVerbalizer),
                                                           frontendConfiguration.capitalLettersAcronymReplacer(italianVerbalizer),
                                                           frontendConfiguration.italianTimeReplacer(italianVerbalizer),
                                                           frontendConfiguration.italianLinkReplacer(italianVerbalizer),
                                                           frontendConfiguration.italianForeignWordReplacer(italianVerbalizer),
                                                           frontendConfiguration.italianSpecialSymbolReplacer(italianVerbalizer));
    }
}
