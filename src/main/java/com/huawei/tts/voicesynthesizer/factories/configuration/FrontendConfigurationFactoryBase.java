/*
 * Loads one language's text-normalization dictionaries from Android assets at construction and
 * exposes them as public fields for the language-specific subclasses that build the normalizer and
 * configuration. Two property files under frontend/ map keys shaped like dict.<kind>.<language> to
 * asset paths, and every required path must be set before any dictionary is opened. Each asset is
 * then parsed with one of the shared static parsers, and the phonemes and shortenings dictionaries
 * are merged with optional "_android" variants. The phonemes keys also supply the letter set
 * behind the punctuation regexes and the one-letter pattern. Any IOException during loading ends
 * construction with an IllegalStateException.
 */
package com.huawei.tts.voicesynthesizer.factories.configuration;

import android.content.res.AssetManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.texttospeech.frontend.services.normalizers.Normalizer;
import com.huawei.texttospeech.frontend.services.parser.AcronymDictionaryParser;
import com.huawei.texttospeech.frontend.services.parser.AdvancedUnitDictionaryParser;
import com.huawei.texttospeech.frontend.services.parser.MapStringTwiceNestedParser;
import com.huawei.texttospeech.frontend.services.parser.PatternToIntParser;
import com.huawei.texttospeech.frontend.services.parser.PhonemesDictionaryParser;
import com.huawei.texttospeech.frontend.services.parser.ShorteningsDictionaryParser;
import com.huawei.texttospeech.frontend.services.parser.StringToListOfIntsParser;
import com.huawei.texttospeech.frontend.services.parser.StringToListOfStringsParser;
import com.huawei.texttospeech.frontend.services.parser.StringToStringParser;
import com.huawei.tts.voicesynthesizer.configuration.TextPreprocessorConfiguration;
import com.huawei.tts.voicesynthesizer.services.PhonemesExtractor;
import com.huawei.tts.voicesynthesizer.utils.StringToIntegerParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Base class for frontend factories of different languages
 */
public abstract class FrontendConfigurationFactoryBase implements FrontendConfigurationFactory {

    /**
     * Fallback language segment for the phone dictionary key when the requested language has no
     * entry of its own.
     */
    public static final String COMMON_RES = "common";
    /**
     * One ObjectMapper instance is handed to every JSON-based parser below, so they all share its
     * settings.
     */
    public static final ObjectMapper OBJ_MAPPER = new ObjectMapper();
    public static final AdvancedUnitDictionaryParser ADVANCED_UNIT_DICTIONARY_PARSER =
        new AdvancedUnitDictionaryParser(OBJ_MAPPER);
    public static final StringToListOfStringsParser STRING_TO_LIST_OF_STRING_PARSER =
        new StringToListOfStringsParser(OBJ_MAPPER);
    public static final AcronymDictionaryParser ACRONYM_DICTIONARY_PARSER = new AcronymDictionaryParser();
    public static final PhonemesDictionaryParser PHONEMES_DICTIONARY_PARSER
        = new PhonemesDictionaryParser(OBJ_MAPPER);
    public static final ShorteningsDictionaryParser SHORTENING_DICTIONARY_PARSER
        = new ShorteningsDictionaryParser();
    public static final PatternToIntParser PATTERN_TO_INT_PARSER = new PatternToIntParser(OBJ_MAPPER);
    public static final StringToStringParser STRING_TO_STRING_PARSER = new StringToStringParser(OBJ_MAPPER);
    public static final MapStringTwiceNestedParser MAP_STRING_TWICE_NESTED_PARSER =
            new MapStringTwiceNestedParser(OBJ_MAPPER);
    public static final StringToIntegerParser STRING_TO_INTEGER_PARSER =
        new StringToIntegerParser(OBJ_MAPPER);
    public static final StringToListOfIntsParser STRING_TO_LIST_OF_INTS_PARSER =
        new StringToListOfIntsParser(OBJ_MAPPER);

    /**
     * First segment of every dictionary property key, for example "dict.unit.en" for the unit
     * dictionary of language "en".
     */
    public static final String KEY_PREFIX = "dict";
    /**
     * Asset directory prefix; the property values are relative to it and are always opened as
     * FRONTEND_PATH + value.
     */
    public static final String FRONTEND_PATH = "frontend/";

    public final AssetManager assetManager;
    /**
     * Read from the properties but left out of the non-null check, so it is null when the language
     * has no nounDict key.
     */
    public String nounDictPath;

    /**
     * Receives exactly two patterns during loading, both built from the letter set, so it stays
     * empty until construction finishes.
     */
    public List<String> punctuationRegexps = new ArrayList<>();

    public Map<String, Map<String, String>> arithmeticalExpressionDictionary;
    public Map<String, Map<String, List<String>>> unitsDict;
    public List<String> acronymList;
    public List<String> acronymNotCapitalList;
    public Map<String, String> phonemesDictionary;
    /**
     * Concatenation of all phonemes-dictionary keys, used inside regex character classes.
     */
    public String letters;
    public Map<String, String> shorteningsDictionary;
    public Map<Pattern, Integer> monthReg2Idx;
    public Map<String, String> punctuationDictionary;
    public Map<String, List<String>> currencyDictionary;
    public Map<String, String> diacriticsDictionary;
    public Map<String, List<Integer>> phoneDictionary;
    public Map<String, Integer> phonemesReplacements;
    public Pattern oneLetterPattern;

    /**
     * All loading runs inside this constructor, before any subclass field initializers run, so
     * subclasses can read the public fields from their own constructors.
     */
    public FrontendConfigurationFactoryBase(AssetManager assetManager, String language) {
        this.assetManager = assetManager;
        loadFrontendContext(language);
    }

    private void loadFrontendContext(String language) {
        try (
            InputStream supportedLanguagesInputStream = assetManager
                .open(FRONTEND_PATH + "supportedLanguages.properties");
            InputStream languageDictionariesInputStream = assetManager
                .open(FRONTEND_PATH + "languagesDictionaries.properties")
        ) {
            Properties properties = new Properties();
            // Both files go into one Properties object, so a key present in both takes the value
            // from languagesDictionaries.properties, which is loaded second.
            properties.load(supportedLanguagesInputStream);
            properties.load(languageDictionariesInputStream);

            String unitPath = properties.getProperty(String.format(Locale.ROOT, "%s.unit.%s", KEY_PREFIX, language));
            String acronymPath = properties
                .getProperty(String.format(Locale.ROOT, "%s.acronym.%s", KEY_PREFIX, language));
            String acronymNotCapitalPath = properties
                .getProperty(String.format(Locale.ROOT, "%s.acronymNotCapital.%s", KEY_PREFIX, language));
            String phonemesPath = properties
                .getProperty(String.format(Locale.ROOT, "%s.phonemes.%s", KEY_PREFIX, language));
            String shorteningsPath = properties
                .getProperty(String.format(Locale.ROOT, "%s.shortenings.%s", KEY_PREFIX, language));
            String monthReg2IdxPath = properties
                .getProperty(String.format(Locale.ROOT, "%s.monthReg2Idx.%s", KEY_PREFIX, language));
            String specialSymbolsPath = properties
                .getProperty(String.format(Locale.ROOT, "%s.specialSymbols.%s", KEY_PREFIX, language));
            String currenciesPath = properties
                .getProperty(String.format(Locale.ROOT, "%s.currencies.%s", KEY_PREFIX, language));
            String diacriticsDictionaryPath = properties
                .getProperty(String.format(Locale.ROOT, "%s.diacritics.%s", KEY_PREFIX, language));

            // Example: for language "fr" with no "dict.phone.fr" key, the path comes from
            // "dict.phone.common"; the language key wins whenever it exists.
            String phonePath =
                properties.getProperty(String.format(Locale.ROOT, "%s.phone.%s", KEY_PREFIX, language)) == null
                    ? properties.getProperty(String.format(Locale.ROOT, "%s.phone.%s", KEY_PREFIX, COMMON_RES))
                    : properties.getProperty(String.format(Locale.ROOT, "%s.phone.%s", KEY_PREFIX, language));

            // Defaults to an empty string rather than null so a language without arithmetical data
            // still passes the non-null check below.
            String arithmeticalExpressionData = "";
            if (properties
                .getProperty(String.format(Locale.ROOT, "%s.arithmetical_expression_data.%s", KEY_PREFIX, language))
                != null) {
                arithmeticalExpressionData = properties
                    .getProperty(String.format(Locale.ROOT, "%s.arithmetical_expression_data.%s", KEY_PREFIX, language));
            }

            nounDictPath = properties.getProperty(String.format(Locale.ROOT, "%s.nounDict.%s", KEY_PREFIX, language));
            String arithmeticalExpressionPath = arithmeticalExpressionData;

            // every configured dictionary path must be present
            for (Map.Entry<String, String> entry : new HashMap<String, String>() {

                    // Needed because the anonymous HashMap subclass is serializable.
                    public static final long serialVersionUID = 1209550840364642043L;

                    {
                        put("unit", unitPath);
                        put("acronym", acronymPath);
                        put("acronymNotCapital", acronymNotCapitalPath);
                        put("phonemes", phonemesPath);
                        put("shortenings", shorteningsPath);
                        put("monthReg2Idx", monthReg2IdxPath);
                        put("specialSymbols", specialSymbolsPath);
                        put("currencies", currenciesPath);
                        put("phone", phonePath);
                        put("arithmeticalExpression", arithmeticalExpressionPath);
                        put("diacriticsDictionary", diacriticsDictionaryPath);
                    }

                }.entrySet()) {
                // A missing path throws NullPointerException here; it is not an IOException, so it
                // escapes the outer catch unwrapped, and it fires before any dictionary asset is
                // opened.
                Objects.requireNonNull(entry.getValue());
            }

            String phonemesFilePath = FRONTEND_PATH + phonemesPath;
            // The base phonemes file is required: failing to open it aborts loading through the
            // outer catch.
            try (InputStream phonemesDictionaryInputStream = assetManager.open(phonemesFilePath)) {
                phonemesDictionary = PHONEMES_DICTIONARY_PARSER
                    .getPhonemesMapFromFile(phonemesDictionaryInputStream);
            }

            // The "_android" variant is optional; if it cannot be opened the error is only logged.
            // Otherwise putAll lets its entries replace base entries with equal keys.
            try {
                phonemesDictionary.putAll(PHONEMES_DICTIONARY_PARSER
                    .getPhonemesMapFromFile(assetManager.open(toAndroidResource(phonemesFilePath))));
            }catch (IOException e) {
                SmartLog.e("FrontendConfigurationFactoryBase","IOException" + e.getMessage());
            }

            // The key set prints as "[a, b, c]"; removing ", " gives "[abc]", and the substring
            // below strips the brackets to leave "abc". An empty map yields "".
            letters = phonemesDictionary.keySet().toString().replaceAll(", ", "");
            letters = letters.substring(1, letters.length() - 1);

            // Matches a token whose left part contains a letter before one of ,.!?;: and a right
            // part of letters or digits, bounded by spaces or text edges. Group 3 is the
            // punctuation mark.
            punctuationRegexps.add(
                "(?i)(?<=(\\A| ))([" + letters + "0-9]*[" +
                    letters + "])([,.!?;:])([" + letters + "0-9]+)(\\z| )"
            );
            // Covers the opposite case, where the part after the punctuation starts with a letter.
            // Example: "x1,a2" fails the first pattern because "x1" ends in a digit, but matches
            // this one with "x1", ",", "a2".
            punctuationRegexps.add(
                "(?i)(?<=(\\A| ))([" + letters + "0-9]+)([,.!?;:])([" + letters + "][" + letters + "0-9]*)(\\z| )"
            );

            // Matches input that is a single known letter with optional surrounding spaces,
            // case-insensitively, for example " B ".
            oneLetterPattern = Pattern.compile("(?i)^[ ]*[" + letters + "][ ]*$");

            String shorteningsFilePath = FRONTEND_PATH + shorteningsPath;
            // Same required-base, optional-Android scheme as the phonemes dictionary.
            try (InputStream shorteningsDictionaryInputStream = assetManager.open(shorteningsFilePath)) {
                shorteningsDictionary = SHORTENING_DICTIONARY_PARSER
                    .parseShorteningsFile(shorteningsDictionaryInputStream);
            }

            try {
                shorteningsDictionary.putAll(SHORTENING_DICTIONARY_PARSER
                    .parseShorteningsFile(assetManager.open(toAndroidResource(shorteningsFilePath))));
            }catch (IOException e) {
                SmartLog.e("FrontendConfigurationFactoryBase","IOException" + e.getMessage());
            }

            try (InputStream unitDictionaryInputStream = assetManager.open(FRONTEND_PATH + unitPath)) {
                unitsDict = ADVANCED_UNIT_DICTIONARY_PARSER.getAdvancedUnitMapFromFile(unitDictionaryInputStream);
            }

            try (InputStream acronymDictionaryInputStream = assetManager.open(FRONTEND_PATH + acronymPath)) {
                acronymList = ACRONYM_DICTIONARY_PARSER.parseAcronymFile(acronymDictionaryInputStream);
            }

            try (InputStream acronymNotCapitalDictionaryInputStream
                = assetManager.open(FRONTEND_PATH + acronymNotCapitalPath)) {
                acronymNotCapitalList = ACRONYM_DICTIONARY_PARSER
                    .parseAcronymFile(acronymNotCapitalDictionaryInputStream);
            }

            try (InputStream monthReg2IdxInputStream = assetManager.open(FRONTEND_PATH + monthReg2IdxPath)) {
                monthReg2Idx = PATTERN_TO_INT_PARSER.getMapFromFile(monthReg2IdxInputStream);
            }

            try (InputStream punctuationDictionaryInputStream
                = assetManager.open(FRONTEND_PATH + specialSymbolsPath)) {
                punctuationDictionary = STRING_TO_STRING_PARSER.getMapFromFile(punctuationDictionaryInputStream);
            }

            try (InputStream currencyDictionaryInputStream = assetManager.open(FRONTEND_PATH + currenciesPath)) {
                currencyDictionary = STRING_TO_LIST_OF_STRING_PARSER
                    .getUnitMapFromFile(currencyDictionaryInputStream);
            }

            // Existence is tested with java.io.File against the process working directory, not
            // through AssetManager. When the file is absent, the parser is called with an empty
            // string instead.
            try {
                File file = new File(FRONTEND_PATH + arithmeticalExpressionPath);
                if (file.exists()) {
                    arithmeticalExpressionDictionary = MAP_STRING_TWICE_NESTED_PARSER
                        .getMapFromFile(FRONTEND_PATH + arithmeticalExpressionPath);
                } else {
                    arithmeticalExpressionDictionary = MAP_STRING_TWICE_NESTED_PARSER.getMapFromFile("");
                }
            } catch (URISyntaxException e){
                // Rethrown as IOException so the outer catch converts it to IllegalStateException
                // like every other load failure.
                throw new IOException("Unable to load arithmeticalExpressionDict", e);
            }

            try (InputStream diacriticsDictionaryIS
                = assetManager.open(FRONTEND_PATH + diacriticsDictionaryPath)) {
                diacriticsDictionary = STRING_TO_STRING_PARSER.getMapFromFile(diacriticsDictionaryIS);
            }

            // Uses the possibly common-fallback phonePath resolved above.
            try (InputStream phoneDictionaryInputStream = assetManager.open(FRONTEND_PATH + phonePath)) {
                phoneDictionary = STRING_TO_LIST_OF_INTS_PARSER
                            .getUnitMapFromFile(phoneDictionaryInputStream);
            }
            // This path is built directly from the language name and is not looked up in the
            // properties.
            try (InputStream phonemesReplacementsInputStream =
                             assetManager.open(FRONTEND_PATH + language + "/char2id.json")) {
                phonemesReplacements = STRING_TO_INTEGER_PARSER.getMapFromFile(phonemesReplacementsInputStream);
            }
        } catch (IOException e) {
            // Callers see any I/O failure during loading as an unchecked exception from the
            // constructor, with the cause attached.
            throw new IllegalStateException("Unable to load frontend context", e);
        }
    }

    //concatenate normal path and "_android" as config for Android platform
    public static String toAndroidResource(String fileName){
        // The name must contain a dot; with none, lastIndexOf returns -1 and substring throws.
        // Example: "frontend/en/phonemes.json" becomes "frontend/en/phonemes_android.json".
        int dotIndex = fileName.lastIndexOf('.');
        return String.format(Locale.ROOT, "%s_android%s",
                fileName.substring(0, dotIndex), fileName.substring(dotIndex));
    }

    @Override
    public PhonemesExtractor createPhonemesExtractor() {
        // The default extractor treats each char as one phoneme and needs no dictionary.
        return new PhonemesExtractor() {
            @Override
            public String[] extract(String word) {
                // Trims, then lowercases with the device default locale. Example: " Ab " gives
                // ["a", "b"], and a blank word gives an empty array.
                char[] chars = word.trim().toLowerCase(Locale.getDefault()).toCharArray();
                String[] phonemes = new String [chars.length];
                for(int i = 0; i < chars.length; ++i) {
                    phonemes[i] = String.valueOf(chars[i]);
                }
                return phonemes;
            }
        };
    }

    @Override
    public abstract Normalizer createNormalizer();

    /**
     * Subclasses build the preprocessor configuration from the loaded state.
     */
    @Override
    public abstract TextPreprocessorConfiguration createConfiguration();
}
