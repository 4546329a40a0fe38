package com.elbelix.myreader.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.cloud.drive.CloudProvider;

/**
 * Platform layer. Subclasses supply the reader view, translator, on-screen messages, link building
 * and cloud provider, and report whether they are available.
 */
public abstract class ReaderPlatform {

    public abstract ReaderView2 createReaderView(Context context, ReaderView2.ReaderCallback callback, int width, int height, int density, int progress);
    public abstract BaseTranslator createTranslator(Activity activity, String origin, String target, Handler handler);

    public abstract void showMessage(int x, int y, String text, boolean isLong);
    public abstract String buildLink(Activity act, String url);
    public abstract CloudProvider getCallback();

    public abstract boolean isAvailable();
}
