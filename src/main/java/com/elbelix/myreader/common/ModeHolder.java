package com.elbelix.myreader.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbelix.myreader.ui.bookshelf.BookHistory;

public class ModeHolder {
    public static int currentMode;
    public static int defaultMode = 1;
    // Mode granted by a verified purchase of "member_pro_001" (IapHelper.grantProductBenefit).
    public static int proMock2 = 2;
    private static int lastMode;

    public static void setMode(Context context, int mode) {
        // Records the previous mode only for a switch to a new, non-default mode.
        if ( mode != currentMode && mode != defaultMode ) {
            lastMode = currentMode;
        }
        currentMode = mode;
        // The pro mode is stored where PreferenceStore.isStorageMismatch reads the membership:
        // the member flag, bound to this device's id.
        if (mode == proMock2 && context != null) {
            SharedPreferences preferences = context.getSharedPreferences(BookHistory.prefFileName, Context.MODE_PRIVATE);
            preferences.edit()
                    .putBoolean(BookHistory.prefMemberPro, true)
                    .putString(BookHistory.prefMemberChecksum, StoragePaths.getDeviceId(context))
                    .commit();
        }
    }

}
