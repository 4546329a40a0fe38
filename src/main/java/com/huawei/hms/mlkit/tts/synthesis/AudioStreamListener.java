/*
 * Forwards synthesized audio from the voice synthesizer to the remote caller of a
 * SynthesizerSession. onData turns each chunk of 16-bit samples into little-endian PCM bytes and
 * sends it through the session callback as a non-final TtsParcel. onTextEnd sends an empty final
 * parcel only if no chunk arrived. The listener reads and updates the session's ended,
 * waitingFirstFrame and startTime fields.
 */
package com.huawei.hms.mlkit.tts.synthesis;

import android.os.RemoteException;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.tts.common.TtsParcel;
import com.huawei.tts.voicesynthesizer.tasks.VoiceSynthesizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AudioStreamListener implements VoiceSynthesizer.OutputAudioStream {

    public final SynthesizerSession session;

    public AudioStreamListener(SynthesizerSession synthesizerSession) {
        session = synthesizerSession;
    }

    @Override
    public void onData(short[] samples) {

        // Records that audio was delivered, which stops onTextEnd from sending the empty end
        // marker.
        session.ended = true;

        // Logs first-frame latency once; clearing the flag makes later chunks skip the log.
        if (session.waitingFirstFrame) {
            session.waitingFirstFrame = false;
            SmartLog.i(SynthesizerSession.TAG, "Time cost for the first frame synthesis delay: " + (System.currentTimeMillis() - session.startTime) + "ms");
        }

        // Copies at most the first 160 samples, so shorter chunks are accepted.
        short[] head = new short[160];
        System.arraycopy(samples, 0, head, 0, Math.min(samples.length, 160));
        short[] samplesCopy = Arrays.copyOf(samples, samples.length);
        // 16-bit samples to little-endian PCM bytes
        byte[] rawPcmData;
        if (samplesCopy == null) {
            rawPcmData = null;
        } else {
            // Each short takes two bytes, low byte first: 160 samples give 320 bytes, and sample
            // 0x0102 becomes bytes 0x02, 0x01.
            rawPcmData = new byte[samplesCopy.length * 2];
            ByteBuffer.wrap(rawPcmData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samplesCopy);
        }
        try {
            SmartLog.i(SynthesizerSession.TAG, "bytesPcmData length==" +
                    rawPcmData.length);
            // A RemoteException from the callback is only logged, so the chunk is dropped and
            // synthesis goes on.
            session.callback.callbackFromAPK(new TtsParcel(rawPcmData, 0, 0, false));
        } catch (RemoteException remoteException) {
            SmartLog.e(SynthesizerSession.TAG, "Callback failed:" + remoteException.getMessage());
        }
    }

    @Override
    public void onTextEnd() {
        if (!session.ended) {
            try {
                session.callback.callbackFromAPK(new TtsParcel(new byte[0], 0, 0, true));
            } catch (RemoteException e) {
                SmartLog.e(SynthesizerSession.TAG, "Callback failed:" + e.getMessage());
            }
        }
    }
}
