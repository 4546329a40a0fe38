package com.elbelix.myreader.common;

import android.content.Context;

public abstract class ReaderView2 {
    /**
     * These fields are static, so all engines share them. Defaults are language 2 and speaker 2,
     * at speed and volume 1.0.
     */
    protected static ReaderCallback listener;
    protected static float speedScale = 1.0f, volumeScale = 1.0f;
    protected static int language = 2, speaker = 2;

    /**
     * Takes the same arguments as ReaderPlatform.createTtsEngine.
     */
    public abstract ReaderView2 create(Context context, ReaderCallback listener, int volume, int speed, int language, int speaker);
    public abstract void speak(String text);
    public abstract void shutdown();
    public abstract void stop();

    public abstract void start();
    public abstract void resume();
    public abstract void applySettings(int speaker, int speed, int volume, int language);

        public interface ReaderCallback {
            void onText(String text);
            void onError(String error);
            void onToggle(int event, boolean interrupted);
            void onStatus(int s, String message);
            void onProgress(int progress, int total);
    }
}
