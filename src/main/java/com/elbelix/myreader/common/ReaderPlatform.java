package com.elbelix.myreader.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.cloud.drive.CloudProvider;

/**
 * Platform layer. Subclasses supply the TTS engine, translator, on-screen messages, link building
 * and cloud provider, and report whether they are available.
 */
public abstract class ReaderPlatform {

    public abstract ReaderView2 createTtsEngine(Context context, ReaderView2.ReaderCallback callback, int volume, int speed, int language, int speaker);
    public abstract BaseTranslator createTranslator(Activity activity, String origin, String target, Handler handler);

    public abstract void showMessage(int x, int y, String text, boolean isLong);
    public abstract String buildLink(Activity act, String url);
    public abstract CloudProvider getCallback();

    public abstract boolean isAvailable();
}
