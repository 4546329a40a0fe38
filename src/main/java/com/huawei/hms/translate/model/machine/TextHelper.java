/*
 * Small static helpers for regex match offsets, builder creation and whitespace checks around a
 * string index.
 */
package com.huawei.hms.translate.model.machine;

import java.util.regex.Matcher;

/**
 * Assist tools for text.
 */
public class TextHelper {
    /**
     * Returns the match end shifted left by offset, as text; for example, end 10 and offset 3 give
     * "7".
     */
    public static String matchEndOffset(Matcher matcher, int offset) {
        return String.valueOf(matcher.end() - offset);
    }

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static boolean isWhitespaceAfter(int i, int offset, String string) {
        return Character.isWhitespace(string.charAt(i + offset));
    }

    public static boolean isWhitespaceBefore(int i, int offset, String string) {
        return Character.isWhitespace(string.charAt(i - offset));
    }
}
