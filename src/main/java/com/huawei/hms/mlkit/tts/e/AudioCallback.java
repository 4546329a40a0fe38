/*
 * Carries synthesized audio from the synthesizer back across the remote interface. Each chunk of
 * 16-bit samples is trimmed to its valid length, packed as little-endian bytes and sent to the
 * callback held by the shared SynthesisController. It relies on TtsImpl.startSynthesis setting the
 * controller's callback, synthesizing flag and start time before synthesis begins.
 */
package com.huawei.hms.mlkit.tts.e;

import android.os.RemoteException;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.tts.common.TtsParcel;
import com.huawei.hms.tts.voicesynthesizer.services.TTSHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Forwards synthesized PCM audio to the remote TTS callback.
 */
public class AudioCallback implements TTSHandler.ITtsTaskCallback {
    private final String TAG = "com.huawei.hms.mlkit.tts.e.c";
    public final SynthesisController controller;

    public AudioCallback(SynthesisController controller) {
        this.controller = controller;
    }

    @Override
    public void onAudioAvailable(short[] audioData, int frequency, int channels, int length, boolean isLast) {
        // The flag is set per request by startSynthesis and cleared here, so only the first chunk
        // of each request logs the delay since startTime.
        if (controller.synthesizing) {
            controller.synthesizing = false;
            SmartLog.i(TAG,"Time cost for the first frame synthesis delay: " + (System.currentTimeMillis() - controller.startTime) + "ms");
        }
        // Only the first length samples are valid; copyOf pads with zeros if length exceeds the
        // array.
        short[] pcmData = Arrays.copyOf(audioData, length);
        byte[] bytesPcmData;
        if (pcmData == null) {
            bytesPcmData = null;
        } else {
            // Convert 16-bit samples to little-endian bytes
            bytesPcmData = new byte[pcmData.length * 2];
            // Each sample becomes two bytes, low byte first, so sample 0x1234 is written as 0x34,
            // 0x12.
            ByteBuffer.wrap(bytesPcmData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcmData);
        }
        SmartLog.i(TAG, LogMessageBuilder.start("bytesPcmData length==").append(bytesPcmData.length).toString());
        try {
            controller.callback.callbackFromAPK(new TtsParcel(
                    bytesPcmData,
                    frequency,
                    channels,
                    isLast
            ));
        } catch (RemoteException e) {
            // A failed delivery is only logged; later chunks are still attempted.
            SmartLog.e(TAG, LogMessageBuilder.start("RemoteException:").append(e.getMessage()).toString());
        }
    }
}
