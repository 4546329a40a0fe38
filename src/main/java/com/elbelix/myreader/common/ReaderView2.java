package com.elbelix.myreader.common;

import android.content.Context;

public abstract class ReaderView2 {
    /**
     * These fields are static, so all reader views share them. Defaults are a 2×2 page grid at
     * scale 1.0.
     */
    protected static ReaderCallback listener;
    protected static float scaleX = 1.0f, scaleY = 1.0f;
    protected static int pageColumns = 2, pageRows = 2;

    /**
     * Takes the same arguments as ReaderPlatform.createReaderView.
     */
    public abstract ReaderView2 create2(Context context, ReaderCallback listener, int width, int height, int density, int progress);
    public abstract void speak(String text);
    public abstract void nextPage();
    public abstract void previousPage();

    public abstract void start();
    public abstract void resume();
    public abstract void setPadding(int marginH, int marginV, int columnCount, int marginTop);

        public interface ReaderCallback {
            void onText(String text);
            void onError(String error);
            void onToggle(int fullScreen, boolean bgTransRun);
            void onStatus(int s, String message);
            void onProgress(int progress, int total);
    }
}
