package com.elbelix.myreader.common;

/**
 * The same logger as LogUtil under the name other files use; every method is LogUtil's.
 */
public class AppLogger extends LogUtil {
}
