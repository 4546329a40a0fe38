/*
 * Logging entry points: logMessage, logWarning and logLeveled drop their input, and only i and
 * logError write to the Android log, using the module's string form as the tag.
 */
package com.elbelix.myreader.common;

public class LogUtil {

    private static long lastTimestamp = 0;
    public static final SystemModule defaultModule = SystemModule.MOUDLE_MAX;
    public static final SyslogLevel defaultLevel = SyslogLevel.LOG_DEBUG;

    public static void logMessage(SystemModule systemModule, String message) {
    }

    public static void logWarning(SystemModule systemModule, String message) {
    }

    public static void logLeveled(SystemModule systemModule, SyslogLevel level, String message) {
    }

    /** Info-level message, written to the Android log. */
    public static void i(SystemModule systemModule, String message) {
        // String.valueOf turns a null module or message into "null", so the Android log call
        // always gets non-null text.
        android.util.Log.i(String.valueOf(systemModule), String.valueOf(message));
    }

    /** Error message, written to the Android log. */
    public static void logError(SystemModule systemModule, String message) {
        android.util.Log.e(String.valueOf(systemModule), String.valueOf(message));
    }
}
