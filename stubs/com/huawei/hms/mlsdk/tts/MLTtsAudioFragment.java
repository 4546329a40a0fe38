// Stand-in for Huawei ML Kit's MLTtsAudioFragment (not served by any registry here): a piece of synthesized PCM audio.
package com.huawei.hms.mlsdk.tts;

/**
 * The stand-in synthesizes nothing, so the data is silence (zero samples).
 */
public class MLTtsAudioFragment {
    private final byte[] audioData;

    MLTtsAudioFragment(byte[] audioData) {
        this.audioData = audioData;
    }

    public byte[] getAudioData() {
        return audioData;
    }
}
