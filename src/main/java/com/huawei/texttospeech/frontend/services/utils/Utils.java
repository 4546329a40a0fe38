/*
 * Regex helpers that read a group from a match, pass a non-null group through a StringFunction and
 * return a default otherwise. The named-group variants that take java.util.regex.Matcher branch on
 * the Android SDK level. At 26 or above they call the platform's named-group methods directly.
 * Below 26, changeMatcher reads the matcher's "text" field by reflection and recompiles the
 * pattern with the project's regex Pattern, then the rebuilt matcher finds from matcher.start().
 * The original matcher must therefore hold a successful match first. There are also a length-first
 * comparator, a classpath resource lookup and a null-path check.
 */
package com.huawei.texttospeech.frontend.services.utils;

import android.text.TextUtils;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.texttospeech.frontend.services.utils.regex.Matcher;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public class Utils {
    public static final String TAG = "Utils";
    /**
     * ORIGIN_STR returns its input, FIRST_STR drops the first character and throws on an empty
     * string, and PARSE_INT throws NumberFormatException on non-numeric text.
     */
    public static final StringFunction<String> ORIGIN_STR = str -> str;
    public static final StringFunction<String> FIRST_STR = str -> str.substring(1);
    public static final StringFunction<Integer> PARSE_INT = str -> Integer.parseInt(str);

    public static String getMatcher(java.util.regex.Matcher matcher, int group) {
        Objects.requireNonNull(matcher);
        return matcher.group(group);
    }

    /**
     * The group is read twice, and stringFunction runs only on a participating group. For example,
     * pattern "(a)?b" on "b" leaves group 1 null, so the default is returned.
     */
    public static <R> R matcherGetOrDefault(java.util.regex.Matcher matcher, int group,
            StringFunction<R> stringFunction, R defaultValue) {
        Objects.requireNonNull(matcher);
        return matcher.group(group) != null ? stringFunction.exec(matcher.group(group)) : defaultValue;
    }

    public static <R> R matcherGetOrDefault(Matcher matcher, int group, StringFunction<R> stringFunction, R defaultValue) {
        Objects.requireNonNull(matcher);
        return matcher.group(group) != null ? stringFunction.exec(matcher.group(group)) : defaultValue;
    }

    public static final String NAMED_GROUP_PATTERN = "(?<%s>%s)";

    /**
     * Locale.ROOT keeps the output independent of the device locale. namedGroupRegex("num",
     * "\\d+") yields "(?<num>\\d+)".
     */
    public static final String namedGroupRegex(String name, String regex) {
        return String.format(Locale.ROOT, NAMED_GROUP_PATTERN, name, regex);
    }

    /**
     * 处理了matcher对象,当sdk版本小于26时,从matcher里面拿出text，根据其中的Pattern新建一个Matcher再用
     */
    public static com.huawei.texttospeech.frontend.services.utils.regex.Matcher changeMatcher(java.util.regex.Matcher matcher) {
        String patternString = matcher.pattern().pattern();
        String text = "";
        try {
            // Every declared field is made accessible, but only one named "text" holding a String
            // is taken. If none is found, text stays empty and the method returns null.
            Field[] fields = matcher.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    if ("text".equals(field.getName())) {
                        Object paraValue = field.get(matcher);
                        if (paraValue != null && paraValue instanceof String) {
                            text = (String) paraValue;
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "changeMatcher exception " + e);
        }
        // An empty input text also lands here, so a matcher over "" cannot be rebuilt. Callers
        // turn this null into -1, "" or their default.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return com.huawei.texttospeech.frontend.services.utils.regex.Pattern.compile(patternString).matcher(text);
    }

    /**
     * Returns -1 when the matcher cannot be rebuilt below SDK 26. That value cannot be told apart
     * from a group that did not participate, whose end is also -1.
     */
    public static int getMatcherEnd(java.util.regex.Matcher matcher, String groupName) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            return matcher.end(groupName);
        } else {
            com.huawei.texttospeech.frontend.services.utils.regex.Matcher newMatcher = changeMatcher(matcher);
            if (newMatcher == null) {
                return -1;
            } else {
                // The rebuilt matcher searches from the start of the original matcher's current
                // match, so the result comes from that same match.
                newMatcher.find(matcher.start());
                return newMatcher.end(groupName);
            }
        }
    }

    /**
     * Uses the same rebuild-and-find path as getMatcherEnd, again returning -1 when rebuilding
     * fails.
     */
    public static int getMatcherStart(java.util.regex.Matcher matcher, String groupName) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            return matcher.start(groupName);
        } else {
            com.huawei.texttospeech.frontend.services.utils.regex.Matcher newMatcher = changeMatcher(matcher);
            if (newMatcher == null) {
                return -1;
            } else {
                newMatcher.find(matcher.start());
                return newMatcher.start(groupName);
            }
        }
    }

    /**
     * A failed rebuild returns "", whereas a non-participating group returns null, so callers can
     * tell the two cases apart.
     */
    public static String getMatcherGroup(java.util.regex.Matcher matcher, String groupName) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            return matcher.group(groupName);
        } else {
            com.huawei.texttospeech.frontend.services.utils.regex.Matcher newMatcher = changeMatcher(matcher);
            if (newMatcher == null) {
                return "";
            } else {
                newMatcher.find(matcher.start());
                return newMatcher.group(groupName);
            }
        }
    }

    /**
     * Same logic as the named-group matcherGetOrDefault below. A failed rebuild is logged and
     * yields the default rather than null.
     */
    public static <R> R matcherGetOptionalOrDefault(java.util.regex.Matcher matcher, String groupName,
            StringFunction<R> stringFunction, R defaultValue) {
        Objects.requireNonNull(matcher);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            return matcher.group(groupName) != null ? stringFunction.exec(matcher.group(groupName)) : defaultValue;
        } else {
            com.huawei.texttospeech.frontend.services.utils.regex.Matcher newMatcher = changeMatcher(matcher);
            if (newMatcher == null) {
                SmartLog.e(TAG, "sdk version less than 26 and change matcher fail");
                return defaultValue;
            } else {
                newMatcher.find(matcher.start());
                return newMatcher.group(groupName) != null ? stringFunction.exec(newMatcher.group(groupName)) :
                        defaultValue;
            }
        }
    }

    //字符串按长度倒序排列，长度相同时按字典序
    public static Comparator<String> lengthComparator() {
        // Longer strings sort first, and equal lengths sort lexicographically: "ab", "b", "abc",
        // "ba" becomes "abc", "ab", "ba", "b". Subtracting lengths cannot overflow because both
        // are non-negative.
        return (text, anotherText) -> {
            if (text.length() == anotherText.length()) {
                return text.compareTo(anotherText);
            }
            return anotherText.length() - text.length();
        };
    }

    public static URL pathURL(String name) {
        // The resource is resolved through this class's class loader. A missing name throws
        // UnsupportedOperationException instead of returning null.
        final URL resourceUrl = Utils.class.getClassLoader().getResource(name);
        if (resourceUrl == null) {
            throw new UnsupportedOperationException(String.format(Locale.ENGLISH, "file %s does not exist", name));
        }
        return resourceUrl;
    }

    public static <R> R matcherGetOrDefault(java.util.regex.Matcher matcher, String groupName,
            StringFunction<R> stringFunction, R defaultValue) {
        Objects.requireNonNull(matcher);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            return matcher.group(groupName) != null ? stringFunction.exec(matcher.group(groupName)) : defaultValue;
        } else {
            com.huawei.texttospeech.frontend.services.utils.regex.Matcher newMatcher = changeMatcher(matcher);
            if (newMatcher == null) {
                SmartLog.e(TAG, "sdk version less than 26 and change matcher fail");
                return defaultValue;
            } else {
                newMatcher.find(matcher.start());
                return newMatcher.group(groupName) != null ? stringFunction.exec(newMatcher.group(groupName)) :
                        defaultValue;
            }
        }
    }

    /**
     * The project Matcher supports group(String) itself, so these overloads need no SDK branch.
     */
    public static String getMatcherGroup(Matcher matcher, String groupName) {
        return matcher.group(groupName);
    }

    public static <R> R matcherGetOptionalOrDefault(Matcher matcher, String groupName, StringFunction<R> stringFunction,
            R defaultValue) {
        Objects.requireNonNull(matcher);
        return matcher.group(groupName) != null ? stringFunction.exec(matcher.group(groupName)) : defaultValue;
    }

    public static <R> R matcherGetOrDefault(Matcher matcher, String groupName, StringFunction<R> stringFunction,
            R defaultValue) {
        Objects.requireNonNull(matcher);
        return matcher.group(groupName) != null ? stringFunction.exec(matcher.group(groupName)) : defaultValue;
    }

    /**
     * Rejects only null; empty or nonexistent paths pass.
     */
    public static void checkPath(String inputPath) {
        if (inputPath == null) {
            throw new IllegalArgumentException("path param must not be null");
        }
    }
}
