package com.elbelix.myreader.common;

import android.content.Context;

public class ModeHolder {
    public static int currentMode;
    public static int defaultMode = 1;
    private static int lastMode;

    public static void setMode(Context context, int mode) {
        // Records the previous mode only for a switch to a new, non-default mode; currentMode
        // itself is left as it is.
        if ( mode != currentMode && mode != defaultMode ) {
            lastMode = currentMode;
        }
    }

}
