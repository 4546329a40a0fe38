/*
 * Keeps the context and the AssetManager it supplies, both taken at construction; isReady returns
 * true in every case.
 */
package com.elbelix.myreader.common;

import android.content.Context;
import android.content.res.AssetManager;

public class AssetLoader {

    @SuppressWarnings("unused")
    private AssetManager assets;
    @SuppressWarnings("unused")
    private Context context;

    public AssetLoader(Context context) {
        this.context = context;
        assets = context.getAssets();
    }

    public boolean isReady() {
        return true;
    }
}
