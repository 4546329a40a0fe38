// Stand-in for Huawei TTS SDK's voicesynthesizer Log (not served by any registry here): passes the error log calls of texttospeech FileUtils to android.util.Log.
package com.huawei.tts.voicesynthesizer.utils;

public class Log {
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
