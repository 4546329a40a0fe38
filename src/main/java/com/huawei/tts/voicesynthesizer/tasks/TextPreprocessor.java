/*
 * Contract for a language text pipeline: normalization passes, splitting text by a length limit,
 * turning a sentence into phoneme indices, and exposing the phoneme-to-index table.
 */
package com.huawei.tts.voicesynthesizer.tasks;

import java.util.List;
import java.util.Map;

public interface TextPreprocessor {
    Map<String, Integer> getPhonemesReplacements();
    String normalize(String textString);
    String prenormalize(String normalizedString);
    String postnormalize(String textString);
    List<String> splitIntoSentences(String inputString, int maximumSentenceLength);
    int[] stringToArray(String sentence);
}
