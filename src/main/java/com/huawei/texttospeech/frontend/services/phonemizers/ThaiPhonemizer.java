/*
 * Converts Thai text into a space-separated phoneme string for synthesis. phonemize first runs the
 * prosody predictor over the text, squeezes whitespace runs and splits it into tokens. Prosody
 * marks and punctuation tokens pass through unchanged, all-Latin tokens go to the English
 * phonemizer and are reformatted by modifyEnglishPhoneme, and tokens found in the verbalizer's
 * phoneme dictionary are replaced by their entry. The dictionary and the prosody predictor are set
 * at construction and are read on each call.
 */
package com.huawei.texttospeech.frontend.services.phonemizers;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.tts.synthesis.Synthesizer;
import com.huawei.texttospeech.frontend.services.thaihandlespecial.ProsodyPredict;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * thai phonemizer.
 *
 */
public class ThaiPhonemizer implements Phonemizer {
    private static final String TAG = "ThaiPhonemizer";
    public final ProsodyPredict prosodyPredict;

    public final Pattern regexPattern = Pattern.compile("\\s{2,}");

    public final Map<String, String> phonemesHash;

    public Phonemizer phonemizerEng;

    /**
     * constructor.
     *
     * @param phonemizerEng the English phonemizer
     * @param libraryLoader the load library
     * @param prosodyPredict the prosody predictor
     * @param verbalizer    a verbalizer
     * @throws IOException on I/O errors
     */
    public ThaiPhonemizer(EnglishPhonemizer phonemizerEng, Synthesizer libraryLoader, ProsodyPredict prosodyPredict, Verbalizer verbalizer)
        throws IOException {
        this.prosodyPredict = prosodyPredict;
        phonemesHash = verbalizer.context().phonemesDict();
        SmartLog.i(TAG, "libraryLoaderService.loadLibrary phonemizer_native_en");
        // construction always ends with a NullPointerException
        throw null;
    }

    private String modifyEnglishPhoneme(String phoneme) {
        if (phoneme == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder("");
        phoneme = phoneme.trim()
            .replaceAll("\\.", "")
            .replaceAll("\\s{2,}", " ");
        String[] words = phoneme.split(" ");
        for (String word : words) {
            builder.append("@E").append(word).append(" ");
        }
        return builder.toString();
    }

    @Override
    public String phonemize(String inputText) {
        inputText = prosodyPredict.predictProsody(inputText);
        inputText = StringReplacer.replace(inputText, regexPattern, " ");
        StringBuilder stringBuilder = new StringBuilder("");
        String[] broken = inputText.trim().split(" ");
        for (String word : broken) {
            // A Latin-only word that is also a dictionary key is emitted twice, once from each
            // branch below. A word that matches neither branch is dropped from the output.
            if (word.equals("#3")
                || word.equals("#4")
                || word.equals("#1")
                || word.equals("~")
                || word.equals("!")
                || word.equals("?")
            ) {
                stringBuilder.append(word).append(" ");
            } else {
                if (word.matches("[A-Za-z]+")) {
                    stringBuilder.append(modifyEnglishPhoneme(phonemizerEng.phonemize(word))).append(" ");
                }
                if (phonemesHash != null && phonemesHash.containsKey(word)) {
                    stringBuilder.append(phonemesHash.get(word)).append(" ");
                }
            }
        }
        return stringBuilder.toString();
    }
}
