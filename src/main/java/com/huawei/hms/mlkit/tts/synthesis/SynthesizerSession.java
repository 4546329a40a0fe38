/*
 * Holds the state of one text-to-speech session: language, speaker, model folder path, remote
 * callback and the VoiceSynthesizer built for them. configure reads a TtsOptionsParcel and
 * lower-cases its language and person. It rebuilds the synthesizer through initSynthesizer only
 * when either value changed or no synthesizer exists. AudioStreamListener shares the public fields
 * while audio streams. context must be assigned before configure, because initSynthesizer reads
 * its assets.
 */
package com.huawei.hms.mlkit.tts.synthesis;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.tts.common.IRemoteTtsCallback;
import com.huawei.hms.mlkit.tts.common.TtsOptionsParcel;
import com.huawei.tts.voicesynthesizer.exceptions.ModelNotFoundException;
import com.huawei.tts.voicesynthesizer.factories.EnglishPipelineFactory;
import com.huawei.tts.voicesynthesizer.factories.FrenchPipelineFactory;
import com.huawei.tts.voicesynthesizer.factories.GermanPipelineFactory;
import com.huawei.tts.voicesynthesizer.factories.ItalianPipelineFactory;
import com.huawei.tts.voicesynthesizer.factories.PipelineFactory;
import com.huawei.tts.voicesynthesizer.factories.SpanishPipelineFactory;
import com.huawei.tts.voicesynthesizer.services.ExternalStorageFileManager;
import com.huawei.tts.voicesynthesizer.tasks.TtsOptions;
import com.huawei.tts.voicesynthesizer.tasks.VoiceSynthesizer;
import com.huawei.tts.voicesynthesizer.utils.ModelConfigurationFactory;

import java.io.IOException;
import java.util.Locale;

public class SynthesizerSession {

    public static final String TAG = "c";

    /**
     * configure stores this lower-cased, e.g. "EN-US" becomes "en-us", to match the codes tested
     * in initSynthesizer.
     */
    public String language = "";
    public String speaker = "";
    public String backPath = "";

    public IRemoteTtsCallback callback;

    public Context context;

    public VoiceSynthesizer synthesizer;

    public TtsOptions options;

    public ExternalStorageFileManager fileManager;

    /**
     * AudioStreamListener subtracts this from the current time when the first frame arrives.
     */
    public long startTime = 0;

    public boolean waitingFirstFrame;

    /**
     * AudioStreamListener sets this on every audio chunk; if it is still false at text end, an
     * empty final parcel is sent.
     */
    public boolean ended = false;

    public final void initSynthesizer(Context context, String language, int speaker, String person) {
        options = new TtsOptions();
        options.setSpeaker(speaker);
        options.setSpeakerName(person);
        options.setFolderPath(backPath);
        PipelineFactory pipelineFactory = null;
        AssetManager assets = context.getAssets();
        // Only en-us, es-es, de-de, fr-fr and it-it select a factory, each with its model
        // configuration under backPath; any other code leaves pipelineFactory null.
        if (!language.equals("en-us")) {
            if (!language.equals("es-es")) {
                if (!language.equals("de-de")) {
                    if (!language.equals("fr-fr")) {
                        if (language.equals("it-it")) {
                            pipelineFactory = new ItalianPipelineFactory(assets, fileManager, ModelConfigurationFactory.createItalian(backPath));
                        }
                    } else {
                        pipelineFactory = new FrenchPipelineFactory(assets, fileManager, ModelConfigurationFactory.createFrench(backPath));
                    }
                } else {
                    pipelineFactory = new GermanPipelineFactory(assets, fileManager, ModelConfigurationFactory.createGerman(backPath));
                }
            } else {
                pipelineFactory = new SpanishPipelineFactory(assets, fileManager, ModelConfigurationFactory.createSpanish(backPath));
            }
        } else {
            pipelineFactory = new EnglishPipelineFactory(assets, fileManager, ModelConfigurationFactory.createEnglish(backPath));
        }

        // Because _assertionsDisabled is fixed to true, this check never throws, and a null
        // factory goes on to the VoiceSynthesizer constructor.
        boolean skipAssertions = _assertionsDisabled;
        if (!skipAssertions && pipelineFactory == null) {
            throw new AssertionError();
        }
        try {
            synthesizer = new VoiceSynthesizer(pipelineFactory);
        } catch (ModelNotFoundException e) {
            SmartLog.i(TAG, String.format(Locale.ENGLISH, "Unable to load model: %s", e.getMessage()));
            synthesizer = null;
        } catch (IOException e) {
            SmartLog.i(TAG, "IOException " + e.getMessage());
            synthesizer = null;
        }
    }

    public void configure(TtsOptionsParcel ttsOptionsParcel) {
        if (ttsOptionsParcel.bundle != null) {
            // backPath is updated even when the early return below skips the rebuild.
            backPath = ttsOptionsParcel.backPath;
            if (synthesizer != null && TextUtils.equals(language, ttsOptionsParcel.language.toLowerCase(Locale.ENGLISH))
                    && TextUtils.equals(speaker, ttsOptionsParcel.person.toLowerCase(Locale.ENGLISH))) {
                SmartLog.i(TAG, "speaker " + speaker + ", already init, please Synthesis");
                return;
            }
            language = ttsOptionsParcel.language.toLowerCase(Locale.ENGLISH);
            speaker = ttsOptionsParcel.person.toLowerCase(Locale.ENGLISH);
            // Releases the old synthesizer before a new one is built for the changed language or
            // speaker.
            if (synthesizer != null) {
                synthesizer.release();
                synthesizer = null;
            }
            initSynthesizer(context, language, 0, speaker);
        }
    }

    private static final boolean _assertionsDisabled = true;
}
