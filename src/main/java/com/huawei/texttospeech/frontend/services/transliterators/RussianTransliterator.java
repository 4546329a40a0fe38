/*
 * Converts English text to Cyrillic letters by phonemizing it into space-separated ARPAbet tokens,
 * stripping any trailing stress digit 0 to 3, and looking each bare symbol up in the arpabet
 * table. The matches are concatenated with no separator between tokens. A token missing from the
 * table adds nothing, so unknown symbols vanish rather than failing.
 */
package com.huawei.texttospeech.frontend.services.transliterators;

import com.huawei.texttospeech.frontend.services.phonemizers.EnglishPhonemizer;
import com.huawei.texttospeech.frontend.services.phonemizers.Phonemizer;
import com.huawei.texttospeech.frontend.services.utils.FileUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Transliterates English text into Russian letters through its ARPAbet phonemes
 */
public class RussianTransliterator{
    /**
     * Set only by the constructor and called on every transliterate call, so a null phonemizer
     * fails on the first call.
     */
    public Phonemizer englishTextPhonemizer;

    public static final String RUSSIAN_PHONEME_I = "и";
    public static final String RUSSIAN_PHONEME_A = "а";
    public static final String RUSSIAN_PHONEME_N = "н";
    public static final String RUSSIAN_PHONEME_EEH = "э";

    /**
     * Keys are bare ARPAbet symbols without stress digits, so transliterate must strip the digit
     * before lookup. Several vowels share one letter, and Q and "." map to the empty string so
     * they are dropped. The map is public and mutable, so any edit here changes every later
     * transliteration.
     */
    public Map<String, String> arpabet = new HashMap<String, String>() {{
        put("AA", RUSSIAN_PHONEME_A);        put("AE", RUSSIAN_PHONEME_EEH);        put(
                "AH", RUSSIAN_PHONEME_A);
        put("AO", "о");        put("AW", "ау");        put("AX", "а");        put(
                "AXR", RUSSIAN_PHONEME_EEH);        put("AY", "ай");        put("EH",
                                                                                     RUSSIAN_PHONEME_EEH);
        put("ER", "ёр");        put("EY", "эй");        put("IH", RUSSIAN_PHONEME_I);
        put("IX", RUSSIAN_PHONEME_I);
        put("IY", RUSSIAN_PHONEME_I);        put("OW", "оу");        put("OY",
                                                                         "ой");        put("UH", "у");        put("UW", "у");
        put("UX", "ю");
        put("B",
            "б");        put("CH", "ч");        put(
                "D", "д");        put("DH", "з"); put("DX", "т"); // Voiced T sound: 'butter'
        put("EL", "л");        put("EM", "м");        put("EN", RUSSIAN_PHONEME_N);
        put("F", "ф");        put("G", "г");        put("HH", "х");        put("JH", "дж");

        put("K", "к");        put("L", "л");
        put("M", "м");        put(
                "N", RUSSIAN_PHONEME_N);
        put("NG", RUSSIAN_PHONEME_N);        put("NX", RUSSIAN_PHONEME_N);        put("P", "п");        put("Q", "");
        put("R",
            "р");

        put("S", "с");        put("SH", "ш"); put("T", "т");        put("TH", "ф");        put("V", "в");        put("W", "уа"
                );        put("WH", "в"); put("Y", "й"); put("Z", "з");        put("ZH", "ж"); put(".", "");
    }};

    /**
     * initialize instance
     */
    public RussianTransliterator(EnglishPhonemizer textPhonemizer) {
        englishTextPhonemizer = textPhonemizer;
    }

    /**
     * method to convert text to its Russian transliteration
     *
     * @param text input text
     * @return transliterated text
     */
    public String transliterate(String text) {
        String phonemizedTextString = englishTextPhonemizer.phonemize(text);
        // Splitting on one space means doubled spaces yield empty tokens, and those fall through
        // to the empty default.
        String[] phonemes = phonemizedTextString.split(" ");

        StringBuilder transliteratedText = new StringBuilder();
        for (String currPhoneme : phonemes) {
            // Only one trailing digit from 0 to 3 is removed: "AH0" becomes "AH" and gives "а",
            // "ER1" gives "ёр", while "K" is kept whole and gives "к".
            int endIndex = currPhoneme.length();

            // drop the stress marker digit
            if (currPhoneme.endsWith("0") || currPhoneme.endsWith("1") || currPhoneme.endsWith(
                    "2") || currPhoneme.endsWith("3"))
                endIndex--;

            // The empty default drops any token absent from the table instead of throwing or
            // copying it through.
            transliteratedText.append(FileUtils.getOrDefault(arpabet, currPhoneme.substring(
                    0,
                    endIndex), ""));
        }

        return transliteratedText.toString();
    }
}
