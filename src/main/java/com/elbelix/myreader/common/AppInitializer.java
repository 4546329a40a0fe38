/*
 * Prepares storage at start-up. init fills in the root folder through StoragePaths when
 * PreferenceStore holds none, creates the fonts folder under the app path when it is missing, and
 * then returns AssetLoader's readiness.
 */
package com.elbelix.myreader.common;

import android.content.Context;

import java.io.File;

/**
 * Makes sure the app's storage root is known and its fonts folder exists before files are
 * received into it.
 */
public class AppInitializer extends AssetLoader {
    private final Context appContext;

    public AppInitializer(Context context) {
        super(context);
        this.appContext = context;
    }

    /**
     * Returns false when the fonts folder could not be created.
     */
    public boolean init() {
        // The root is set up only when the stored root is empty, so an existing choice is never
        // replaced here.
        if (PreferenceStore.getAppRootDir(appContext).isEmpty()) {
            StoragePaths.initRootDir(appContext);
        }
        File fonts = new File(StoragePaths.getAppPath(appContext) + "/fonts");
        // exists is checked first because mkdirs returns false for a folder that is already there.
        // mkdirs also creates any missing parent folders.
        if (!fonts.exists() && !fonts.mkdirs()) {
            return false;
        }
        return isReady();
    }
}
