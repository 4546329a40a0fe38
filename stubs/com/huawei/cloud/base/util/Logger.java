// Stand-in for Huawei Drive Kit's Logger (not served by any registry here): writes to the Android log under the logger's name.
package com.huawei.cloud.base.util;

import android.util.Log;

public class Logger {
    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void w(String message) {
        Log.w(name, String.valueOf(message));
    }
}
