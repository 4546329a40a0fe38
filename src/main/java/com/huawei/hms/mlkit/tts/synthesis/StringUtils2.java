/*
 * Null-tolerant helpers: an emptiness test, and a decimal parse that maps null to null and throws
 * NumberFormatException on invalid digits.
 */
package com.huawei.hms.mlkit.tts.synthesis;

public class StringUtils2 {

    public static boolean isEmpty(String str) { return str == null || str.isEmpty(); }

    public static Integer toInteger(String str) { return str == null ? null : Integer.valueOf(str); }
}
