// Stand-in for Huawei ML Kit's MLTtsConfig (not served by any registry here): the voice settings handed to MLTtsEngine.
package com.huawei.hms.mlsdk.tts;

/**
 * Language, voice, synthesis mode, speed and volume. The stand-in engine plays nothing, but it
 * logs these values and times each utterance by the speed.
 */
public class MLTtsConfig {
    private String language = "zh-Hans";
    private String person = "Female-zh";
    private String synthesizeMode = "online";
    private float speed = 1.0f;
    private float volume = 1.0f;

    public MLTtsConfig setLanguage(String language) {
        this.language = language;
        return this;
    }

    public MLTtsConfig setPerson(String person) {
        this.person = person;
        return this;
    }

    public MLTtsConfig setSynthesizeMode(String synthesizeMode) {
        this.synthesizeMode = synthesizeMode;
        return this;
    }

    public MLTtsConfig setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    public MLTtsConfig setVolume(float volume) {
        this.volume = volume;
        return this;
    }

    void copyFrom(MLTtsConfig other) {
        if (other == null) {
            return;
        }
        language = other.language;
        person = other.person;
        synthesizeMode = other.synthesizeMode;
        speed = other.speed;
        volume = other.volume;
    }

    float speed() {
        return speed;
    }

    String describe() {
        return "language=" + language + ", person=" + person + ", mode=" + synthesizeMode
                + ", speed=" + speed + ", volume=" + volume;
    }
}
