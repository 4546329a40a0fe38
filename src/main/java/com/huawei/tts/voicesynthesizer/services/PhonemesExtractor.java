/*
 * Maps a text phrase to an array of phoneme strings.
 */
package com.huawei.tts.voicesynthesizer.services;

@FunctionalInterface
public interface PhonemesExtractor {

    String[] extract(String stringPhrase);
}
