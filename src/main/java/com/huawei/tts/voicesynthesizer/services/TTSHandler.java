/*
 * Wraps a native speech engine. Class initialization reads /proc/cpuinfo for half-precision
 * support and loads the matching native library. The constructor reads label text and weight bytes
 * through a FileManager, choosing the full lpcnet files when that support is found and the lite
 * ones otherwise, and passes them to the native create call. synthesize clears the cancel flag and
 * hands phoneme indices to native run with a 160-sample buffer. stop sets the flag, and playSound
 * passes 160-sample frames to the OutputAudioStream listener.
 */
package com.huawei.tts.voicesynthesizer.services;

import android.util.Log;

import com.huawei.tts.voicesynthesizer.configuration.ModelConfiguration;
import com.huawei.tts.voicesynthesizer.exceptions.ModelNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class TTSHandler {
    public enum Language {ENGLISH, SPANISH, FRENCH}

    public static final String LOG_TAG = "com.huawei.tts.voicesynthesizer.services.TTSHandler";

    /**
     * Static, so all instances share it. checkFP16Support sets it once the fp16 library loads, and
     * the static initializer then skips its own load.
     */
    public static Boolean ttsInterfaceLibraryIsLoaded = false;
    //Native pointer to class
    public long nativeTTSPointer = 0;
    /**
     * stop() writes 1 here and synthesize() writes 0 before each run, so a stop issued before a
     * run does not carry into that run.
     */
    public long nativeIsCanceledFlag = 0;

    public OutputAudioStream outputAudioStream;

    public Language language;

    public TTSHandler(FileManager fileManager, ModelConfiguration modelConfiguration, int tfOption, OutputAudioStream outputAudioStream)
            throws IOException, ModelNotFoundException {
        this.outputAudioStream = outputAudioStream;

        String tacoWeightPath = modelConfiguration.getTacoWeightsPath();
        String tacoLabelsPath = modelConfiguration.getTacoWeightsLabelsPath();

        String lpcnetWeightPath = checkFP16Support() ? modelConfiguration.getLpcnetWeightsPath()
                : modelConfiguration.getLpcnetWeightsLitePath();
        String lpcnetLabelsPath = checkFP16Support() ? modelConfiguration.getLpcnetWeightsLabelsPath()
                : modelConfiguration.getLpcnetWeightsLiteLabelsPath();

        String tacoLabelsData;
        String lpcnetLabelsData;
        byte[] tacoWeights;
        byte[] lpcnetwWeights;

        try {
            tacoLabelsData = fileManager.readFileAsString(tacoLabelsPath);
            lpcnetLabelsData = fileManager.readFileAsString(lpcnetLabelsPath);

            tacoWeights = fileManager.readFileAsByteArray(tacoWeightPath);
            lpcnetwWeights = fileManager.readFileAsByteArray(lpcnetWeightPath);
        }
        catch (IOException exception) {
            // A read failure in any of the four files becomes a ModelNotFoundException with the
            // IOException as its cause, and create is never reached.
            throw new ModelNotFoundException("Unable to load model. File not found", exception);
        }

        create(tfOption,
                tacoWeights,
                tacoLabelsData,
                lpcnetwWeights,
                lpcnetLabelsData);
    }

    static {
        new StringBuilder("VoiceSynthesizer OS.ARCH : ").append(System.getProperty("os.arch"));
        // Runs once, at class initialization, before any constructor. If checkFP16Support already
        // loaded the fp16 library, the flag is true and nothing more is loaded; otherwise fp16 is
        // false and the plain library is loaded.
        Boolean fp16 = checkFP16Support();

        if (!ttsInterfaceLibraryIsLoaded) {
            try {
                String ttsInterfaceLibraryFilename = fp16 ? "ttsBeeInterface_fp16" : "ttsBeeInterface";
                new StringBuilder("VoiceSynthesizer load library : ").append(ttsInterfaceLibraryFilename);
                System.loadLibrary(ttsInterfaceLibraryFilename);
            } catch (UnsatisfiedLinkError e) {
                // The link error is only printed, so the class still initializes, and a later
                // native call throws UnsatisfiedLinkError instead.
                e.printStackTrace();
            }
        }
    }

    public native int create(int tfOption, byte[] tacoWeights, String tacoLabels, byte[] lpcNetWeights, String lpcNetLabels);
    public native int run(int[] phonemes, int phonemesNum, short[] outputAudio);
    public native int delete();

    public interface OutputAudioStream {
        void onData(short[] data);
    }

    public void playSound(short[] data) {
        // data must hold at least 160 samples, or arraycopy throws. The listener gets a new array,
        // so later writes to data do not change what it received.
        short[] tmpData = new short[160];

        System.arraycopy(data,0, tmpData, 0, 160);
        outputAudioStream.onData(tmpData);
    }

    public void stop() {
        nativeIsCanceledFlag = 1;
    }

    public void synthesize(int[] phonemes) {
        short[] audioData = new short[160];

        nativeIsCanceledFlag = 0;
        run(phonemes, phonemes.length, audioData);
    }

    /**
     * Returns true only when the Features entry contains the asimdhp flag and the fp16 library
     * loads; a failed load, or any exception while reading, leaves the result false.
     */
    public static Boolean checkFP16Support() {
        Boolean fp16 = false;
        try {
            Map<String, String> cpuInfoMap = getCpuInfoMap();
            if (cpuInfoMap.containsKey("Features")
                    && cpuInfoMap.get("Features").contains("asimdhp")) {
                try {
                    String ttsInterfaceLibraryFilename = "ttsBeeInterface_fp16";
                    new StringBuilder("VoiceSynthesizer load library : ").append(ttsInterfaceLibraryFilename);
                    System.loadLibrary(ttsInterfaceLibraryFilename);
                    ttsInterfaceLibraryIsLoaded = true;
                    fp16 = true;
                } catch (UnsatisfiedLinkError e) {
                    new StringBuilder("VoiceSynthesizer library is not found :").append("ttsBeeInterface_fp16");
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return fp16;
    }

    public static Map<String, String> getCpuInfoMap() {
        Map<String, String> map = new HashMap<>();
        try {
            Scanner s = new Scanner(new File("/proc/cpuinfo"));
            while (s.hasNextLine()) {
                // Each line is split at ": ", so "Features\t: fp asimd" gives the trimmed key
                // "Features". When a key repeats, the last value read is kept.
                String[] vals = s.nextLine().split(": ");
                if (vals.length > 1) {
                    map.put(vals[0].trim(), vals[1].trim());
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return map;
    }

}
