// Stand-in for Huawei ML SDK's SmartLog (not served by any registry here): passes the log calls of the SDK files that are built (DateConverter, PhoneTypeDetector) to android.util.Log.
package com.huawei.hms.ml.common.utils;

import android.util.Log;

public class SmartLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
