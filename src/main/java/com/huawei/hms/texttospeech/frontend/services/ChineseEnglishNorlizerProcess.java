/*
 * Turns raw text into speakable words for English and Chinese speech synthesis. Construction only
 * stores the asset manager; init() must run before process(). init() reads both language contexts
 * from the app's assets, builds one verbalizer per language on top of them, and wires many
 * replacers into an English and a Chinese text normalizer. process() then hands each text and its
 * language tag to the combined service those normalizers form. The parsers and the ObjectMapper
 * are static, so every instance shares them, while the contexts, verbalizers and service belong to
 * each instance.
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
 * Owns the per-instance normalization pipeline; nothing is loaded until init() is called, so a
 * fresh instance cannot process text yet.
 */
public class ChineseEnglishNorlizerProcess {

    public static final String COMMON_RES = "common";
    public static final String FRONTEND_PATH = "frontendEagle/";
    public static final String KEY_PREFIX = "dict";
    public static final String STATEMENT_END = "~";
    /**
     * One Jackson mapper shared by every static dictionary parser below, so all dictionary files
     * are read with the same configuration.
     */
    public static ObjectMapper objMapper = new ObjectMapper();
    public static AdvancedUnitDictionaryParser advancedUnitDictionaryParser = new AdvancedUnitDictionaryParser(objMapper);
    public static StringToListOfStringsParser stringToListOfStringsParser = new StringToListOfStringsParser(objMapper);
    public static AcronymDictionaryParser acronymDictionaryParser = new AcronymDictionaryParser(objMapper);
    public static PhonemesDictionaryParser phonemesDictionaryParser = new PhonemesDictionaryParser(objMapper);
    public static ShorteningsDictionaryParser shorteningsDictionaryParser = new ShorteningsDictionaryParser(objMapper);
    public static PatternToIntParser patternToIntParser = new PatternToIntParser(objMapper);
    public static StringToStringParser stringToStringParser = new StringToStringParser(objMapper);
    public static StringToListOfIntsParser stringToListOfIntsParser = new StringToListOfIntsParser(objMapper);
    public Map<String, Integer> phonemesReplacements = null;
    public static final String SPACE = "\\s+";
    public static final String TAG = "TextPreprocessor";
    public EnglishNumberToWords englishNumberToWords;
    public EnglishVerbalizer englishVerbalizer;
    public ChineseVerbalizer chineseVerbalizer;
    /**
     * Declared with the common type but holds the EnglishFrontendContext built by
     * loadFrontendContext("english"), which is why loadCommonResources can cast it back; it is
     * null if any of its assets failed to load.
     */
    public CommonFrontendContext englishFrontendContext;
    /**
     * Holds the ChineseFrontendContext built by the non-English branch of loadFrontendContext, or
     * null if loading failed.
     */
    public CommonFrontendContext chineseFrontendContext;
    /**
     * Set only by loadCommonResources; until init() runs it is null and process() would throw a
     * NullPointerException.
     */
    public FrontendNorlizerService mPhonemizerService;
    /**
     * MAX_WORD_LENGTH is a compile-time constant, so its value of 20 is available here even though
     * it is declared further down, and the buffer always has 20 bytes.
     */
    public byte[] wordBytesBuf = new byte[MAX_WORD_LENGTH];

    public static final int MAX_WORD_LENGTH = 20;
    public static final String LOG_TAG = "FrontendProcess";
    /**
     * Overwritten by every loadFrontendContext call, so after init() it holds the map from the
     * last load, the Chinese one; it is null if that phoneme read failed.
     */
    public Map<String, String> phonemesDict;
    public AssetManager mAssetManager;

    /**
     * Only keeps the asset manager; all asset reading is deferred to init() so construction never
     * does I/O.
     */
    public ChineseEnglishNorlizerProcess(AssetManager assetManager) {
        mAssetManager = assetManager;

    }

    /**
     * Reads the contexts, verbalizers and englishNumberToWords fields, so it must run only after
     * loadCommonResources has assigned them; otherwise every replacer is built around null
     * collaborators.
     */
    private FrontendNorlizerService createNormalizeService() {
        EnglishMoneyVerbalizer englishMoneyVerbalizer = new EnglishMoneyVerbalizer(englishFrontendContext, englishNumberToWords, englishVerbalizer);
        EnglishNumberReplacer englishNumberReplacer = new EnglishNumberReplacer(englishVerbalizer);
        EnglishLinkReplacer englishLinkReplacer = new EnglishLinkReplacer(englishVerbalizer);
        CommonPhoneNumberReplacer commonPhoneNumberReplacer = new CommonPhoneNumberReplacer();
        CommonRomanNumberReplacer commonRomanNumberReplacer = new CommonRomanNumberReplacer();
        ChinesePhoneNumberReplacer chinesePhoneNumberReplacer = new ChinesePhoneNumberReplacer();
        // The Chinese number replacer is given the phone-number, Roman-numeral and Chinese
        // phone-number replacers as helpers, so those formats are handled as part of number
        // replacement.
        ChineseNumberReplacer chineseNumberReplacer = new ChineseNumberReplacer(chineseVerbalizer, commonPhoneNumberReplacer, commonRomanNumberReplacer, chinesePhoneNumberReplacer);
        EnglishTextNormalizer englishNorlizeService = new EnglishTextNormalizer(new EnglishDateReplacer(englishVerbalizer), new EnglishUnitReplacer(englishVerbalizer), new CommonMoneyReplacer<>(englishMoneyVerbalizer, englishVerbalizer)
                , englishNumberReplacer, new EnglishShorteningReplacer(englishVerbalizer), new CapitalLettersReplacer<>(englishVerbalizer), new EnglishTimeReplacer(englishVerbalizer),
                 englishLinkReplacer, new MathSymbolReplacer<>(englishVerbalizer), new CommonSpecialSymbolReplacer<>(englishVerbalizer));
        // Chinese money verbalizer gets its own ChineseNumberToWords instance rather than sharing
        // the one held by chineseVerbalizer.
        ChineseMoneyVerbalizer moneyVerbalizer = new ChineseMoneyVerbalizer(chineseFrontendContext, new ChineseNumberToWords(), chineseVerbalizer);
        ChineseDateReplacer chineseDateReplacer = new ChineseDateReplacer(chineseVerbalizer);
        ChineseTimeReplacer chineseTimeReplacer = new ChineseTimeReplacer(chineseVerbalizer);

        ChineseLinkReplacer chineseLinkReplacer = new ChineseLinkReplacer(chineseVerbalizer);
        ChineseShorteningReplacer chineseShorteningReplacer = new ChineseShorteningReplacer(chineseVerbalizer);
        CommonSpecialSymbolReplacer chineseSpecialSymbolReplacer = new CommonSpecialSymbolReplacer<>(chineseVerbalizer);
        // The Chinese normalizer receives a CommonMoneyReplacer built on the English money
        // verbalizer as well as a ChineseMoneyReplacer built on the Chinese one, plus a Chinese
        // capital-letter replacer the English side does not have.
        ChineseTextNormalizer chineseNorlizeService = new ChineseTextNormalizer(chineseVerbalizer, chineseDateReplacer, new ChineseUnitReplacer(chineseVerbalizer),
                new CommonMoneyReplacer<>(englishMoneyVerbalizer, englishVerbalizer), chineseNumberReplacer, chineseShorteningReplacer,
                new CapitalLettersReplacer<>(chineseVerbalizer), chineseTimeReplacer, chineseLinkReplacer, new MathSymbolReplacer<>(chineseVerbalizer),
                chineseSpecialSymbolReplacer, new ChineseCapitalLetterReplacer(chineseVerbalizer), new ChineseMoneyReplacer<>(moneyVerbalizer, chineseVerbalizer));
        // Both normalizers are combined into one service; process() passes the language tag
        // through so that service can pick between them.
        return new NormalizedFrontendService(englishNorlizeService, chineseNorlizeService);
    }

    /**
     * Order matters: contexts first, then the number-to-words helper, then verbalizers that wrap
     * the contexts, and only then the service that consumes all of them.
     */
    private void loadCommonResources() {
        englishFrontendContext = loadFrontendContext("english");
        chineseFrontendContext = loadFrontendContext("chinese");
        englishNumberToWords = new EnglishNumberToWords();
        // The casts hold because loadFrontendContext returns an EnglishFrontendContext exactly for
        // "english" and a ChineseFrontendContext for every other language; a null result passes
        // through the cast unchanged.
        englishVerbalizer = new EnglishVerbalizer((EnglishFrontendContext) englishFrontendContext, englishNumberToWords);
        chineseVerbalizer = new ChineseVerbalizer((ChineseFrontendContext) chineseFrontendContext, new ChineseNumberToWords());

        mPhonemizerService = createNormalizeService();
    }


    // Returns null when any of the property or dictionary assets cannot be read.
    private CommonFrontendContext loadFrontendContext(String language) {
        // Builds one language's dictionaries by looking up asset file names in two properties
        // files and parsing each named file; language selects both the property keys and which
        // context subclass is built.
        CommonFrontendContext result = null;
        // Try-with-resources closes these two properties streams; the dictionary streams opened
        // further down are handed straight to the parsers.
        try (InputStream normalizeParam = mAssetManager.open(FRONTEND_PATH + "supportedLanguages.properties");
             InputStream propertiesResourceStream = mAssetManager.open(FRONTEND_PATH + "languagesDictionaries.properties");
        ) {
            Properties languagesDictionariesProperties = new Properties();
            // Both files are loaded into the same Properties, so a key present in both takes the
            // value from languagesDictionaries.properties, which is loaded second.
            languagesDictionariesProperties.load(normalizeParam);
            languagesDictionariesProperties.load(propertiesResourceStream);
            // Keys have the form prefix.kind.language, so for language "chinese" this looks up
            // "dict.unit.chinese"; a missing key yields null and the asset path then ends in the
            // text "null".
            String unitDictionaryPropertiesName = languagesDictionariesProperties.getProperty(String.format(Locale.ENGLISH, "%s.%s.%s", KEY_PREFIX, "unit", language));
            String acronymDictionaryPropertiesName = languagesDictionariesProperties.getProperty(String.format(Locale.ENGLISH, "%s.%s.%s", KEY_PREFIX, "acronym", language));
            String acronumNotCapitalDictionaryPropertiesName = languagesDictionariesProperties.getProperty(String.format(Locale.ENGLISH, "%s.%s.%s", KEY_PREFIX, "acronymNotCapital", language));
            String phonemesDictionaryPropertiesName = languagesDictionariesProperties.getProperty(String.format(Locale.ENGLISH, "%s.%s.%s", KEY_PREFIX, "phonemes", language));
            String shorteningsDictionaryPropertiesName = languagesDictionariesProperties.getProperty(String.format(Locale.ENGLISH, "%s.%s.%s", KEY_PREFIX, "shortenings", language));
            String monthsReg2IdxProperName = languagesDictionariesProperties.getProperty(String.format(Locale.ENGLISH, "%s.%s.%s", KEY_PREFIX, "monthReg2Idx", language));
            String jsonName = languagesDictionariesProperties.getProperty(String.format(Locale.ENGLISH, "%s.%s.%s", KEY_PREFIX, "specialSymbols", language));
            String currenciesName = languagesDictionariesProperties.getProperty(String.format(Locale.ENGLISH, "%s.%s.%s", KEY_PREFIX, "currencies", language));
            String mathSymbolsDictionaryPropName = languagesDictionariesProperties.getProperty(String.format(Locale.ENGLISH, "%s.%s.%s", KEY_PREFIX, "mathSymbols", language));
            Map phonemesDict = null;
            // The phoneme read has its own catch, so a failure here does not abort the context;
            // the map stays null, or keeps the first parse if only the second read fails.
            try {
                phonemesDict = phonemesDictionaryParser.getPhonemesMapFromFile(mAssetManager.open(FRONTEND_PATH + phonemesDictionaryPropertiesName));
                phonemesDict.putAll(phonemesDictionaryParser.getPhonemesMapFromFile(mAssetManager.open(FRONTEND_PATH + phonemesDictionaryPropertiesName)));
            } catch (IOException ignored) {
            }
            // Stores this language's phoneme map in the instance field, replacing whatever an
            // earlier call left there.
            this.phonemesDict = phonemesDict;
            // Unlike the phoneme read, this first shortenings parse sits outside any inner catch,
            // so an IOException here makes the whole method return null.
            Map<String, String> shorteningsMaps = shorteningsDictionaryParser.parseShorteningsFile(mAssetManager.open(FRONTEND_PATH + shorteningsDictionaryPropertiesName));
            try {
                // Only this second merge swallows its IOException, leaving shorteningsMaps with
                // the entries from the first parse.
                shorteningsMaps.putAll(shorteningsDictionaryParser.parseShorteningsFile(mAssetManager.open(FRONTEND_PATH + shorteningsDictionaryPropertiesName)));
            } catch (IOException e) {
            }
            // Only the exact string "english" selects the English context; any other value,
            // including an unknown language, builds a Chinese context.
            if ("english".equals(language)) {

                // Every dictionary argument is parsed while the constructor call is being
                // evaluated, so an IOException from any one of them skips construction and lands
                // in the outer catch.
                result = new EnglishFrontendContext(

                        advancedUnitDictionaryParser.getAdvancedUnitMapFromFile(mAssetManager.open(FRONTEND_PATH + unitDictionaryPropertiesName)),
                        acronymDictionaryParser.parseAcronymFile(mAssetManager.open(FRONTEND_PATH + acronymDictionaryPropertiesName)),
                        acronymDictionaryParser.parseAcronymFile(mAssetManager.open(FRONTEND_PATH + acronumNotCapitalDictionaryPropertiesName)),
                        phonemesDict,
                        shorteningsMaps,
                        patternToIntParser.getMapFromFile(mAssetManager.open(FRONTEND_PATH + monthsReg2IdxProperName)),
                        advancedUnitDictionaryParser.getAdvancedMathMapFromFile(mAssetManager.open(FRONTEND_PATH + mathSymbolsDictionaryPropName)),
                        stringToStringParser.getMapFromFile(mAssetManager.open(FRONTEND_PATH + jsonName)),
                        stringToListOfStringsParser.getUnitMapFromFile(mAssetManager.open(FRONTEND_PATH + currenciesName))
                );
                return result;
            } else {

                // Same dictionaries as the English branch plus a full-width/half-width mapping
                // read from a fixed asset path rather than from the properties files.
                result = new ChineseFrontendContext(
                        advancedUnitDictionaryParser.getAdvancedUnitMapFromFile(mAssetManager.open(FRONTEND_PATH + unitDictionaryPropertiesName)),
                        acronymDictionaryParser.parseAcronymFile(mAssetManager.open(FRONTEND_PATH + acronymDictionaryPropertiesName)),
                        acronymDictionaryParser.parseAcronymFile(mAssetManager.open(FRONTEND_PATH + acronumNotCapitalDictionaryPropertiesName)),
                        phonemesDict, shorteningsMaps,
                        patternToIntParser.getMapFromFile(mAssetManager.open(FRONTEND_PATH + monthsReg2IdxProperName)),
                        advancedUnitDictionaryParser.getAdvancedMathMapFromFile(mAssetManager.open(FRONTEND_PATH + mathSymbolsDictionaryPropName)),
                        stringToStringParser.getMapFromFile(mAssetManager.open(FRONTEND_PATH + jsonName)),
                        stringToListOfStringsParser.getUnitMapFromFile(mAssetManager.open(FRONTEND_PATH + currenciesName)),
                        stringToStringParser.getMapFromFile(mAssetManager.open(FRONTEND_PATH + "chinese/fullorhalfwidth.json")));
                return result;
            }
        } catch (IOException e) {
            // Any I/O failure yields a null context instead of an exception; loadCommonResources
            // does not check for it and passes null into the verbalizer.
            return null;
        }
    }

    /**
     * Returns this so construction and loading can be chained, as in new
     * ChineseEnglishNorlizerProcess(assets).init(); calling it again reloads every asset and
     * replaces the service.
     */
    public ChineseEnglishNorlizerProcess init() {
        loadCommonResources();

        return this;
    }

    /**
     * Delegates directly to the service built by init(); the language string is passed through
     * unchanged.
     */
    public String process(String text, String language) {
        return mPhonemizerService.process(text, language);
    }

}
