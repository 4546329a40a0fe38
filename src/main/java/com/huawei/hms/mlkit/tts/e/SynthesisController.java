/*
 * Holds the state shared between the service entry point and the audio callback: the synthesizer,
 * its options, the remote callback, the current language and speaker, the scaled prosody values
 * and first-frame timing. initSynthesizer builds a fresh TtsOptions from a parcel and initializes
 * the VoiceSynthesizer singleton with it. applyOptions rescales changed values and reinitializes
 * through initSynthesizer, and toSpeakerId turns speaker names into the numeric ids used both
 * there and per task.
 */
package com.huawei.hms.mlkit.tts.e;

import android.content.Context;

import com.huawei.hms.mlkit.tts.common.IRemoteTtsCallback;
import com.huawei.hms.mlkit.tts.common.TtsOptionsParcel;
import com.huawei.hms.tts.voicesynthesizer.tasks.TtsOptions;
import com.huawei.hms.tts.voicesynthesizer.tasks.VoiceSynthesizer;
import com.huawei.hms.tts.voicesynthesizer.utils.PhoneTypeUtils;

import java.util.Locale;

public class SynthesisController {
    /**
     * True from startSynthesis until the first audio chunk arrives.
     */
    public boolean synthesizing;
    public VoiceSynthesizer synthesizer;
    public IRemoteTtsCallback callback;
    public Context context;
    public TtsOptions options;
    public String language = "";
    public String speaker = "";
    /**
     * Speed, volume and pitch hold values after rescaling to the synthesizer's range, not the
     * caller's raw values.
     */
    public float speed = (float) 5;
    public float volume = (float) 5;
    public float pitch = (float) 5;
    public long startTime = 0;

    public final void initSynthesizer(Context context, int language, int speaker, TtsOptionsParcel optionsParcel) {
        // Half-precision use is enabled only when the device type reports "f16".
        final boolean Support_FP16 = PhoneTypeUtils.getPhoneType().equals("f16");
        options = new TtsOptions();
        options.setLanguage(language);
        options.setFp16(Support_FP16);
        options.setSpeaker(speaker);
        options.setSpeakerName(optionsParcel.person);
        options.setFolderPath(optionsParcel.backPath);

        options.setVolume(optionsParcel.volume);
        options.setPitch(optionsParcel.pitch);
        options.setSpeed(optionsParcel.speed);

        // Every call reinitializes the same singleton synthesizer, replacing options with the new
        // object.
        synthesizer = VoiceSynthesizer.getInstance();
        synthesizer.initialize(context, options);
    }

    public void applyOptions(TtsOptionsParcel options) {
        if (options.bundle != null) {
            if (pitch != options.pitch
                    || volume != options.volume
                    || speed != options.speed) {

                // The parcel is rescaled in place, e.g. speed 1 becomes 20 and volume 1 becomes
                // 60; pitch 2 becomes 88 and pitch 7 becomes 120, so 5 maps to 100 on both
                // branches.
                options.speed = options.speed * 20.0F;
                options.volume = (options.volume * 20.0F) + 40.0F;
                if (options.pitch <= 5) {
                    options.pitch = (options.pitch * 4.0F) + 80.0F;
                } else {
                    options.pitch = ((options.pitch - 5) * 10.0F) + 100.0F;
                }

                speed = options.speed;
                volume = options.volume;
                pitch = options.pitch;

                this.options.setSpeed(speed);
                this.options.setVolume(volume);
                this.options.setPitch(pitch);
            }

            this.language = options.language.toLowerCase(Locale.ENGLISH);
            this.speaker = options.person.toLowerCase(Locale.ENGLISH);

            int languageId;
            // Only "en-us" yields id 1; "zh-hans" and every other language yield 0.
            if(!language.equals("zh-hans") && language.equals("en-us")){
                languageId = 1;
            } else {
                languageId = 0;
            }
            int speakerId = toSpeakerId(this.speaker);

            initSynthesizer(context, languageId, speakerId, options);
        }
    }

    /**
     * Names are matched after lower-casing by callers; any unknown name gives -1.
     */
    public final int toSpeakerId(String speaker) {
        switch (speaker) {
            case "en-us-st-eagle-1":
                return 1;
            case "en-us-st-eagle-2":
                return 0;
            case "zh-hans-st-eagle-1":
                return 3;
            case "zh-hans-st-eagle-2":
                return 2;
            default:
                return -1;
        }
    }
}
