/*
 * Implements the remote TTS delegate on top of one SynthesisController. initialize unwraps the
 * context, rescales the caller's options and initializes the synthesizer; updateConfig
 * reinitializes it with new options; startSynthesis builds a task and streams audio through an
 * AudioCallback; stopSynthesis and destroy halt or release the synthesizer. initialize must run
 * before startSynthesis, which uses the controller's synthesizer and options without checking
 * them.
 */
package com.huawei.hms.mlkit.tts.eagle;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.feature.dynamic.ObjectWrapper;
import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.common.ha.HianalyticsLogProvider;
import com.huawei.hms.mlkit.tts.common.IRemoteTtsCallback;
import com.huawei.hms.mlkit.tts.common.IRemoteTtsDelegate;
import com.huawei.hms.mlkit.tts.common.TtsCancelParcel;
import com.huawei.hms.mlkit.tts.common.TtsOptionsParcel;
import com.huawei.hms.mlkit.tts.common.TtsTextParcel;
import com.huawei.hms.mlkit.tts.e.AudioCallback;
import com.huawei.hms.mlkit.tts.e.SynthesisController;
import com.huawei.hms.tts.voicesynthesizer.tasks.TtsEagleTask;
import com.huawei.hms.tts.voicesynthesizer.tasks.VoiceSynthesizer;

import java.util.Locale;

/**
 * Real tts operation entry
 *
 */
public class TtsImpl extends IRemoteTtsDelegate.Stub {
    public Context context = null;
    /**
     * Registered by addCallback and copied into the controller on each startSynthesis, so a new
     * callback takes effect from the next request.
     */
    public IRemoteTtsCallback callback;
    public SynthesisController controller = null;

    public TtsImpl() {
        controller = new SynthesisController();
    }

    /**
     * Always returns the one instance created when InstanceHolder is first initialized.
     */
    public static TtsImpl getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public int getModelLevel() throws RuntimeException {
        return 2;
    }

    @Override
    @KeepOriginal
    public void addCallback(IRemoteTtsCallback callback) {
        this.callback = callback;
    }

    @Override
    @KeepOriginal
    public int destroy() throws RemoteException {
        SmartLog.i("Tts_TtsImpl", "destroy|Enter to eagle TtsImpl destroy!");
        HianalyticsLogProvider.getInstance().reportAndCancelTimer("MLkitTtsEagle");
        // The synthesizer is nulled so stopSynthesis becomes a no-op afterwards; the controller
        // keeps its other state for a later initialize.
        if (controller.synthesizer != null) {
            SmartLog.i("com.huawei.hms.mlkit.tts.e.c", "destroy|Enter to eagle TtsJNI destroy!");
            controller.synthesizer.destroy();
            controller.synthesizer = null;
        }
        callback = null;
        return 0;
    }

    @Override
    @KeepOriginal
    public int initialize(IObjectWrapper context, TtsOptionsParcel options) throws RemoteException {

        this.context = (Context) ObjectWrapper.unwrap(context);
        // A missing parcel or bundle is rejected with RemoteException before any state changes.
        if (options != null && options.bundle != null) {
            options.bundle.putString("com.huawei.hms.client.service.name:ml-computer-vision",
                    "ml-computer-tts:3.6.0.300");
            SmartLog.d("Tts_TtsImpl", "this excute initialize method");
            SmartLog.i("Tts_TtsImpl", "initialize|[huawei_module_mlkit_tts_eagle]|[30600300]");
            this.controller.context = this.context;
            this.controller.language = options.language.toLowerCase(Locale.ENGLISH);
            this.controller.speaker = options.person.toLowerCase(Locale.ENGLISH);
            // Same rescaling as applyOptions: speed 2 becomes 40, volume 2 becomes 80, pitch 5
            // becomes 100 and pitch 8 becomes 130.
            options.speed = options.speed * 20.0F;
            options.volume = (options.volume * 20.0F) + 40.0F;
            if (options.pitch <= 5.0F) {
                options.pitch = (options.pitch * 4.0F) + 80.0F;
            } else {
                options.pitch = ((options.pitch - 5.0F) * 10.0F) + 100.0F;
            }
            this.controller.speed = options.speed;
            this.controller.volume = options.volume;
            this.controller.pitch = options.pitch;
            // The language id is 1 only for "en-us"; "zh-hans" and any other value give 0.
            this.controller.initSynthesizer(this.context,
                    this.controller.language.equals("zh-hans") || !this.controller.language.equals("en-us") ? 0 : 1,
                    this.controller.toSpeakerId(this.controller.speaker), options);
        } else {
            SmartLog.e("Tts_TtsImpl", "initialize|options is null");
            throw new RemoteException("Argument:bundle must be mandatory");
        }
        return 0;
    }

    @Override
    @KeepOriginal
    public void startSynthesis(TtsTextParcel item) throws RemoteException {
        SmartLog.d("Tts_TtsImpl", "detect|Enter!");
        if (item == null) {
            SmartLog.e("Tts_TtsImpl", "detect|frame is null");
            throw new RemoteException("Argument:frame must be mandatory");
        }
        SmartLog.d("Tts_TtsImpl", "detect|result!");
        String text = item.text;
        // The speaker comes from the text item, not the configured controller speaker; an unknown
        // name maps to -1.
        String speaker = item.speaker.toLowerCase(Locale.ENGLISH);
        this.controller.callback = callback;
        TtsEagleTask task = new TtsEagleTask();
        task.setText(text);
        // Languages other than the two known ones leave the task's language unset.
        if (this.controller.language.equals("zh-hans")) {
            task.setLanguage(0);
        } else if (this.controller.language.equals("en-us")) {
            task.setLanguage(1);
        }
        task.setSpeaker(this.controller.toSpeakerId(speaker));
        // Flag and timestamp are set just before starting so AudioCallback can log the first-frame
        // delay.
        this.controller.synthesizing = true;
        this.controller.startTime = System.currentTimeMillis();
        // Each request gets its own AudioCallback, but all of them read the shared controller's
        // callback and flags.
        this.controller.synthesizer.startSynthesis(this.controller.options, task, new AudioCallback(this.controller));
    }

    @Override
    public void stopSynthesis(TtsCancelParcel options) throws RemoteException {
        // Read into a local so a null synthesizer, as after destroy, is skipped.
        VoiceSynthesizer synthesizer = this.controller.synthesizer;
        if (synthesizer != null) {
            synthesizer.stop();
        }
    }

    @Override
    @KeepOriginal
    public void updateConfig(TtsOptionsParcel options) throws RemoteException {
        // Dereferences options directly, so a null parcel throws rather than reaching the bundle
        // check.
        if (options.bundle != null) {
            this.controller.applyOptions(options);
        } else {
            SmartLog.e("Tts_TtsImpl", "updateConfig|options is null");
            throw new RemoteException("Argument:bundle must be mandatory");
        }
    }

    /**
     * Holder class defers creating the singleton until getInstance first touches it.
     */
    public static final class InstanceHolder {
        public static TtsImpl instance = new TtsImpl();
    }
}
