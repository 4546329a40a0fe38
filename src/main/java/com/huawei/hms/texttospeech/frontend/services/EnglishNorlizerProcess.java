/*
 * Builds and runs a text normalizer for English and Chinese input, driven by dictionary files
 * named in property files. The constructor only stores the AssetManager. init must run next: it
 * loads an English and a Chinese context through loadFrontendContext, builds number-to-words
 * helpers and verbalizers on those contexts, and only then wires the replacers into one
 * NormalizedFrontendService. process hands each string to that service, which is assigned only
 * during init, so init must precede any process call. The static parsers share one ObjectMapper
 * and are common to every instance.
 */
package com.huawei.hms.texttospeech.frontend.services;

import android.content.res.AssetManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.hms.texttospeech.frontend.services.context.ChineseFrontendContext;
import com.huawei.hms.texttospeech.frontend.services.context.CommonFrontendContext;
import com.huawei.hms.texttospeech.frontend.services.context.EnglishFrontendContext;
import com.huawei.hms.texttospeech.frontend.services.impl.NormalizedFrontendService;
import com.huawei.hms.texttospeech.frontend.services.normalizers.ChineseTextNormalizer;
import com.huawei.hms.texttospeech.frontend.services.normalizers.EnglishTextNormalizer;
import com.huawei.hms.texttospeech.frontend.services.parser.AcronymDictionaryParser;
import com.huawei.hms.texttospeech.frontend.services.parser.AdvancedUnitDictionaryParser;
import com.huawei.hms.texttospeech.frontend.services.parser.PatternToIntParser;
import com.huawei.hms.texttospeech.frontend.services.parser.PhonemesDictionaryParser;
import com.huawei.hms.texttospeech.frontend.services.parser.ShorteningsDictionaryParser;
import com.huawei.hms.texttospeech.frontend.services.parser.StringToListOfIntsParser;
import com.huawei.hms.texttospeech.frontend.services.parser.StringToListOfStringsParser;
import com.huawei.hms.texttospeech.frontend.services.parser.StringToStringParser;
import com.huawei.hms.texttospeech.frontend.services.replacers.capitalletter.ChineseCapitalLetterReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.date.EnglishDateReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.date.chinese.ChineseDateReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.link.ChineseLinkReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.link.EnglishLinkReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.mathsymbols.MathSymbolReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.money.ChineseMoneyReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.money.CommonMoneyReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.number.ChineseNumberReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.number.ChinesePhoneNumberReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.number.CommonPhoneNumberReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.number.CommonRomanNumberReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.number.EnglishNumberReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.shortening.CapitalLettersReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.shortening.ChineseShorteningReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.shortening.EnglishShorteningReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.specialsymbols.CommonSpecialSymbolReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.time.chinese.ChineseTimeReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.time.english.EnglishTimeReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.units.chinese.ChineseUnitReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.units.english.EnglishUnitReplacer;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.ChineseVerbalizer;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.EnglishVerbalizer;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.money.ChineseMoneyVerbalizer;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.money.EnglishMoneyVerbalizer;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.number2words.ChineseNumberToWords;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.number2words.EnglishNumberToWords;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Text preprocesor main class
 * handles all the modifications based on the input text
 *
 */
public class EnglishNorlizerProcess {

    /**
     * Tag name
     */
    public static final String TAG = "TextPreprocessor";

    /**
     * Statement end tag
     */
    public static final String STATEMENT_END = "~";

    /**
     * Space
     */
    public static final String SPACE = "\\s+";

    /**
     * Maximum word length
     */
    public static final int MAX_WORD_LENGTH = 20;

    /**
     * Property key prefix for dictionary paths
     */
    public static final String KEY_PREFIX = "dict";

    /**
     * Frontend resource path
     */
    public static final String FRONTEND_PATH = "frontendEagle/";

    /**
     * Plain string constants with no reader in this class.
     */
    public static final String COMMON_RES = "common";
    public static final String LOG_TAG = "FrontendProcess";
    /**
     * Source for the two property files and for the phonemes and shortenings dictionaries; the
     * other dictionaries come from the class loader instead.
     */
    public AssetManager mAssetManager;
    public byte[] wordBytesBuf = new byte[MAX_WORD_LENGTH];
    /**
     * Reassigned on each loadFrontendContext call, so after init it holds the map from the
     * "chinese" load, which runs second; it is null if that phonemes read failed.
     */
    public Map<String, String> phonemesDict;
    public Map<String, Integer> phonemesReplacements = null;
    /**
     * Holds the English context after init, or null if loadFrontendContext hit an IOException
     * outside the phonemes reads.
     */
    public CommonFrontendContext englishFrontendContext;
    /**
     * Declared with the common type but cast to ChineseFrontendContext when the Chinese verbalizer
     * is built, which holds because loadFrontendContext returns either a ChineseFrontendContext or
     * null for "chinese".
     */
    public CommonFrontendContext chineseFrontendContext;
    public EnglishNumberToWords englishNumberToWords;
    /**
     * Null until init; process delegates every call to it.
     */
    public FrontendNorlizerService mPhonemizerService;
    public EnglishVerbalizer englishVerbalizer;
    public ChineseVerbalizer chineseVerbalizer;
    /**
     * One mapper shared by all the static parsers below, so every dictionary is read with the same
     * Jackson configuration.
     */
    public static ObjectMapper objMapper = new ObjectMapper();
    /**
     * The parsers are static, so every instance of this class uses the same parser objects.
     */
    public static AdvancedUnitDictionaryParser advancedUnitDictionaryParser = new AdvancedUnitDictionaryParser(objMapper);
    public static StringToListOfStringsParser stringToListOfStringsParser = new StringToListOfStringsParser(objMapper);
    public static AcronymDictionaryParser acronymDictionaryParser = new AcronymDictionaryParser(objMapper);
    public static PhonemesDictionaryParser phonemesDictionaryParser = new PhonemesDictionaryParser(objMapper);
    public static ShorteningsDictionaryParser shorteningsDictionaryParser = new ShorteningsDictionaryParser(objMapper);
    public static PatternToIntParser patternToIntParser = new PatternToIntParser(objMapper);
    public static StringToStringParser stringToStringParser = new StringToStringParser(objMapper);
    public static StringToListOfIntsParser stringToListOfIntsParser = new StringToListOfIntsParser(objMapper);

    /**
     * Constructor which stores the asset manager used to load resources
     *
     * @param assetManager assetManager
     */
    public EnglishNorlizerProcess(AssetManager assetManager) {
        // No resources are read here; loading is deferred to init so construction stays cheap.
        mAssetManager = assetManager;
    }

    /**
     * Assembles the two normalizer pipelines from the verbalizers and contexts set in
     * loadCommonResources, so it must run after those fields are filled; any of them still null is
     * passed on as null.
     */
    private FrontendNorlizerService createNormalizeService() {

        // One English money verbalizer is shared by the English pipeline and the
        // CommonMoneyReplacer of the Chinese pipeline below.
        EnglishMoneyVerbalizer englishMoneyVerbalizer = new EnglishMoneyVerbalizer(englishFrontendContext,
                englishNumberToWords, englishVerbalizer);

        EnglishNumberReplacer englishNumberReplacer = new EnglishNumberReplacer(englishVerbalizer);
        EnglishLinkReplacer englishLinkReplacer = new EnglishLinkReplacer(englishVerbalizer);
        // These three replacers take no verbalizer; they are used only as parts of the Chinese
        // number replacer.
        CommonPhoneNumberReplacer commonPhoneNumberReplacer = new CommonPhoneNumberReplacer();
        CommonRomanNumberReplacer commonRomanNumberReplacer = new CommonRomanNumberReplacer();
        ChinesePhoneNumberReplacer chinesePhoneNumberReplacer = new ChinesePhoneNumberReplacer();
        // Combines Chinese number handling with phone-number, Roman-numeral and Chinese
        // phone-number replacers, so the Chinese pipeline reaches them only through this object.
        ChineseNumberReplacer chineseNumberReplacer = new ChineseNumberReplacer(chineseVerbalizer,
                commonPhoneNumberReplacer, commonRomanNumberReplacer, chinesePhoneNumberReplacer);

        // Every English replacer shares one EnglishVerbalizer, and thus the same English context
        // and number-to-words helper; argument order must match the EnglishTextNormalizer
        // constructor.
        EnglishTextNormalizer normalizer = new EnglishTextNormalizer(
                new EnglishDateReplacer(englishVerbalizer),
                new EnglishUnitReplacer(englishVerbalizer),
                new CommonMoneyReplacer<>(
                        englishMoneyVerbalizer, englishVerbalizer),
                englishNumberReplacer,
                new EnglishShorteningReplacer(englishVerbalizer),
                new CapitalLettersReplacer<>(englishVerbalizer),
                new EnglishTimeReplacer(englishVerbalizer),
                englishLinkReplacer,
                new MathSymbolReplacer<>(englishVerbalizer),
                new CommonSpecialSymbolReplacer<>(englishVerbalizer));
        // Built with a fresh ChineseNumberToWords, separate from the one inside chineseVerbalizer.
        ChineseMoneyVerbalizer chineseMoneyVerbalizer = new ChineseMoneyVerbalizer(chineseFrontendContext,
                new ChineseNumberToWords(), chineseVerbalizer);

        // The Chinese pipeline gets both a CommonMoneyReplacer backed by the English money
        // verbalizer and a ChineseMoneyReplacer backed by the Chinese one, plus a Chinese
        // capital-letter replacer the English pipeline lacks.
        ChineseTextNormalizer chineseNormalizer = new ChineseTextNormalizer(
                chineseVerbalizer,
                new ChineseDateReplacer(
                        chineseVerbalizer),
                new ChineseUnitReplacer(
                        chineseVerbalizer),
                new CommonMoneyReplacer<>(
                        englishMoneyVerbalizer, englishVerbalizer),
                chineseNumberReplacer,
                new ChineseShorteningReplacer(
                        chineseVerbalizer),
                new CapitalLettersReplacer<>(
                        chineseVerbalizer),
                new ChineseTimeReplacer(
                        chineseVerbalizer),
                new ChineseLinkReplacer(
                        chineseVerbalizer),
                new MathSymbolReplacer<>(
                        chineseVerbalizer),
                new CommonSpecialSymbolReplacer<>(
                        chineseVerbalizer),
                new ChineseCapitalLetterReplacer(chineseVerbalizer),
                new ChineseMoneyReplacer<>(
                        chineseMoneyVerbalizer, chineseVerbalizer));
        // The service receives both normalizers; choosing between them per input is left to
        // NormalizedFrontendService.
        return new NormalizedFrontendService(normalizer, chineseNormalizer);
    }

    /**
     * Order matters: the contexts come first, the verbalizers are built on them, and
     * createNormalizeService runs last because it reads all of these fields.
     */
    private void loadCommonResources() {
        // English loads before Chinese, so the phonemesDict field ends up with the Chinese map.
        englishFrontendContext = loadFrontendContext("english");
        chineseFrontendContext = loadFrontendContext("chinese");
        englishNumberToWords = new EnglishNumberToWords();
        englishVerbalizer = new EnglishVerbalizer(this.englishFrontendContext, this.englishNumberToWords);
        // Casting a null context succeeds, so a failed Chinese load reaches the verbalizer as null
        // rather than failing here.
        chineseVerbalizer = new ChineseVerbalizer((ChineseFrontendContext) this.chineseFrontendContext,
                new ChineseNumberToWords());
        mPhonemizerService = createNormalizeService();
    }

    /**
     * Reads both property files, looks up each dictionary name under a key of the form
     * prefix.kind.language, parses the dictionaries and builds the language context; "english"
     * yields an EnglishFrontendContext and any other langId a ChineseFrontendContext. Returns null
     * if an IOException escapes the phonemes handling.
     */
    private CommonFrontendContext loadFrontendContext(String langId) {

        Properties langDicProperties;
        // Try-with-resources closes these two property streams; the dictionary streams opened
        // later are not listed among its resources.
        try (InputStream frontendSupportedLanguages = mAssetManager
                .open(FRONTEND_PATH + "supportedLanguages.properties");
             InputStream languagesDicSupportedLanguages = mAssetManager
                     .open(FRONTEND_PATH + "languagesDictionaries.properties")) {
            // Both property files are merged into one set of properties
            langDicProperties = new Properties();
            // Loading the second file into the same Properties makes its value win for any key
            // both files define.
            langDicProperties.load(frontendSupportedLanguages);
            langDicProperties.load(languagesDicSupportedLanguages);
            // For langId "english" this key is "dict.unit.english"; a key missing from both files
            // gives null, which is then used as the resource name.
            String unitsDic = langDicProperties.getProperty(String.format(Locale.ENGLISH,
                    "%s.%s.%s", KEY_PREFIX, "unit", langId));
            String acronymDic = langDicProperties.getProperty(String.format(Locale.ENGLISH,
                    "%s.%s.%s", KEY_PREFIX, "acronym", langId));
            String acronymNotCapital = langDicProperties.getProperty(String.format(Locale.ENGLISH,
                    "%s.%s.%s", KEY_PREFIX, "acronymNotCapital", langId));
            String phonemesDic = langDicProperties.getProperty(String.format(Locale.ENGLISH,
                    "%s.%s.%s", KEY_PREFIX, "phonemes", langId));
            String shorteningsDic = langDicProperties.getProperty(String.format(Locale.ENGLISH,
                    "%s.%s.%s", KEY_PREFIX, "shortenings", langId));
            String monthReg2Idx = langDicProperties.getProperty(String.format(Locale.ENGLISH,
                    "%s.%s.%s", KEY_PREFIX, "monthReg2Idx", langId));
            String mathSymbolsDic = langDicProperties.getProperty(String.format(Locale.ENGLISH,
                    "%s.%s.%s", KEY_PREFIX, "mathSymbols", langId));
            String specialSymbols = langDicProperties.getProperty(String.format(Locale.ENGLISH,
                    "%s.%s.%s", KEY_PREFIX, "specialSymbols", langId));
            String currencies = langDicProperties.getProperty(String.format(Locale.ENGLISH,
                    "%s.%s.%s", KEY_PREFIX, "currencies", langId));
            // Starts null so that a failed first phonemes read leaves null in the context rather
            // than aborting the whole load.
            Map<String, String> phonemesDictMap = null;
            // IOException here is caught locally, so a missing phonemes file does not stop the
            // shortenings and other dictionaries from loading.
            try {
                phonemesDictMap = phonemesDictionaryParser
                        .getPhonemesMapFromFile(mAssetManager.open(FRONTEND_PATH + phonemesDic));

                try {
                    // The second parse opens the same asset path; its entries overwrite matching
                    // keys in the first map, and if it throws, the first map is kept unchanged.
                    Map<String, String> secondDictionary = phonemesDictionaryParser.getPhonemesMapFromFile(mAssetManager.open(FRONTEND_PATH + phonemesDic));
                    phonemesDictMap.putAll(secondDictionary);
                } catch (IOException e) {
                }
            } catch (IOException ignored) {
            }

            // Stored on the instance before the context is built, so the Chinese branch below can
            // read phonemesDict and get this same map.
            phonemesDict = phonemesDictMap;

            // Unlike the phonemes read, an IOException here is not caught locally: it skips to the
            // outer catch and the method returns null.
            Map<String, String> shorteningsFile = shorteningsDictionaryParser.parseShorteningsFile(mAssetManager.open(FRONTEND_PATH + shorteningsDic));

            try {
                // Another parse of the same shortenings asset, merged over the first map; failure
                // here is ignored and the first map stands.
                Map<String, String> secondShorteningsFile = shorteningsDictionaryParser.parseShorteningsFile(mAssetManager.open(FRONTEND_PATH + shorteningsDic));
                shorteningsFile.putAll(secondShorteningsFile);
            } catch (IOException e) {
            }

            CommonFrontendContext context;
            // Only the exact string "english" selects the English context; every other langId,
            // including unknown ones, builds a Chinese context.
            if ("english".equals(langId)) {
                // These dictionaries are read from the classpath using the property values as
                // resource names without FRONTEND_PATH, while phonemes and shortenings come from
                // the assets under FRONTEND_PATH.
                context = new EnglishFrontendContext(
                        advancedUnitDictionaryParser.getAdvancedUnitMapFromFile(
                                this.getClass().getClassLoader().getResourceAsStream(unitsDic)),
                        acronymDictionaryParser.parseAcronymFile(
                                this.getClass().getClassLoader().getResourceAsStream(acronymDic)),
                        acronymDictionaryParser.parseAcronymFile(
                                this.getClass().getClassLoader().getResourceAsStream(acronymNotCapital)),

                        phonemesDictMap,
                        shorteningsFile,
                        patternToIntParser.getMapFromFile(this.getClass().getClassLoader().getResourceAsStream(monthReg2Idx)),
                        advancedUnitDictionaryParser.getAdvancedMathMapFromFile(
                                this.getClass().getClassLoader().getResourceAsStream(mathSymbolsDic)),
                        stringToStringParser.getMapFromFile(
                                this.getClass().getClassLoader().getResourceAsStream(specialSymbols)),
                        stringToListOfStringsParser.
                                getUnitMapFromFile(this.getClass().getClassLoader().getResourceAsStream(currencies)));
            } else {
                // Same inputs as the English branch, plus a fixed classpath map from
                // "chinese/fullorhalfwidth.json" as the last argument.
                context = new ChineseFrontendContext(
                        advancedUnitDictionaryParser.getAdvancedUnitMapFromFile(
                                this.getClass().getClassLoader().getResourceAsStream(unitsDic)),
                        acronymDictionaryParser.parseAcronymFile(
                                this.getClass().getClassLoader().getResourceAsStream(acronymDic)),
                        acronymDictionaryParser.parseAcronymFile(
                                this.getClass().getClassLoader().getResourceAsStream(acronymNotCapital)),
                        phonemesDict,
                        shorteningsFile,
                        patternToIntParser.getMapFromFile(this.getClass().getClassLoader().getResourceAsStream(monthReg2Idx)),
                        advancedUnitDictionaryParser.getAdvancedMathMapFromFile(
                                this.getClass().getClassLoader().getResourceAsStream(mathSymbolsDic)),
                        stringToStringParser.getMapFromFile(
                                this.getClass().getClassLoader().getResourceAsStream(specialSymbols)),
                        stringToListOfStringsParser.
                                getUnitMapFromFile(this.getClass().getClassLoader().getResourceAsStream(currencies)),
                        stringToStringParser.getMapFromFile(this.getClass()
                                .getClassLoader().getResourceAsStream(
                                        "chinese/fullorhalfwidth.json"))
                );
            }
            // Returned only if every parse succeeded or threw a non-IOException error; a failed
            // phonemes read alone still reaches this line, with a null phonemes map.
            return context;
        } catch (IOException ignored) {
        }
        // Reached after any IOException outside the phonemes handling; callers then store and pass
        // on a null context.
        return null;
    }

    /**
     * Returns this so construction and loading can be chained; each call reloads every dictionary
     * and replaces the service.
     */
    public EnglishNorlizerProcess init() {
        loadCommonResources();
        return this;
    }

    /**
     * Output is whatever the service returns for the given text; init must have run first, as this
     * line dereferences the service field.
     */
    public String process(String text) {
        return mPhonemizerService.process(text);
    }

}
