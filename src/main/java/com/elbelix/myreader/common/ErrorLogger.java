/*
 * Sends every message to LogUtil.logError under LogUtil.defaultModule, so callers need no module
 * name.
 */
package com.elbelix.myreader.common;

/**
 * Logs a message at error level through LogUtil.
 */
public class ErrorLogger {
    public static void log(String message) {
        LogUtil.logError(LogUtil.defaultModule, message);
    }
}
