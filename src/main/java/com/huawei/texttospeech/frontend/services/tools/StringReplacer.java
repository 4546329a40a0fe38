/*
 * Static regex substitution helpers, provided both for java.util.regex and for the project's own
 * utils.regex Pattern and Matcher types. A replacement is either a fixed string or a callback that
 * computes text for each match. Callback replacements walk find, appendReplacement and appendTail
 * through addMatch. An optional list receives the text of each match. The map variants apply each
 * pattern to the output of the previous one, in the map's key iteration order.
 */
package com.huawei.texttospeech.frontend.services.tools;

import com.huawei.texttospeech.frontend.services.utils.regex.Pattern;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class StringReplacer {
    /**
     * The callback's result goes through appendReplacement, so with java.util.regex any $ or
     * backslash in it is read as a group reference or escape; the match is recorded after it is
     * appended.
     */
    public static void addMatch(Matcher matcher, StringReplacerCallback callback, List<String> groups, StringBuffer strBuilder) {
        matcher.appendReplacement(strBuilder, callback.replace(matcher));
        if (groups != null) {
            groups.add(matcher.group());
        }
    }
    public static String replace(String str, Pattern src, String dst) {
        return replace(str, src, dst, null);
    }
    /**
     * Patterns run in keySet order and each sees the previous one's output, so one replacement can
     * create or destroy matches for a later pattern.
     */
    public static String replaceMap(String str, Map<java.util.regex.Pattern, String> replaceMapStr) {
        for (java.util.regex.Pattern patternFrom : replaceMapStr.keySet()) {
            str = patternFrom.matcher(str).replaceAll(replaceMapStr.get(patternFrom));
        }
        return str;
    }
    public static String replaceMap2(String target, Map<Pattern, String> map) {
        for (Pattern k : map.keySet()) {
            target = k.matcher(target).replaceAll(map.get(k));
        }
        return target;
    }
    public static String replaceMapFunc(String str, Map<java.util.regex.Pattern, StringReplacerCallback> replaceMapCallbacks) {
        return replaceMapFunc(str, replaceMapCallbacks, null);
    }
    public static String replace(String str, java.util.regex.Pattern src, String dst) {
        return replace(str, src, dst, null);
    }
    public static void addMatch(com.huawei.texttospeech.frontend.services.utils.regex.Matcher matcher,
                                 StringReplacerCallback2 callback, List<String> groups, StringBuffer strBuilder) {
        matcher.appendReplacement(strBuilder, callback.replace(matcher));
        if (groups != null) {
            groups.add(matcher.group());
        }
    }
    /**
     * Scans the input twice: once to replace, then with a fresh matcher over the original string
     * to collect matches, so groups reflects the input, not the result.
     */
    public static String replace(String str, Pattern src, String dst, List<String> groups) {
        com.huawei.texttospeech.frontend.services.utils.regex.Matcher matcherFrom = src.matcher(str);
        String retval = matcherFrom.replaceAll(dst);
        if (groups != null) {
            com.huawei.texttospeech.frontend.services.utils.regex.Matcher matcherGroups = src.matcher(str);
            while (matcherGroups.find()) {
                groups.add(matcherGroups.group());
            }
        }
        return retval;
    }
    public static String replace(String str, java.util.regex.Pattern src, String dst, List<String> groups) {
        Matcher matcherFrom = src.matcher(str);
        // collect the matched texts before replaceAll consumes the matcher
        if (groups != null) {
            while (matcherFrom.find()) {
                groups.add(matcherFrom.group());
            }
            matcherFrom.reset();
        }
        String retval = matcherFrom.replaceAll(dst);
        return retval;
    }
    public static String replace(String str, java.util.regex.Pattern src, StringReplacerCallback dst) {
        return replace(str, src, dst, null);
    }
    /**
     * When nothing matches, the input string is returned as is. Example: "a1b22" with pattern \d+
     * and a callback returning "#" gives "a#b#", and groups receives "1" and "22".
     */
    public static String replace(String str, Pattern src, StringReplacerCallback2 dst, List<String> groups) {
        com.huawei.texttospeech.frontend.services.utils.regex.Matcher m = src.matcher(str);
        if (m.find()) {
            StringBuffer result = new StringBuffer();
            addMatch(m, dst, groups, result);
            while (m.find()) {
                addMatch(m, dst, groups, result);
            }
            // Copies the text after the last match; without it the trailing input would be lost.
            m.appendTail(result);
            return result.toString();
        }
        return str;
    }
    public static String replace(String str, java.util.regex.Pattern src, StringReplacerCallback callback, List<String> groups) {
        Matcher m = src.matcher(str);
        if (m.find()) {
            StringBuffer result = new StringBuffer();
            addMatch(m, callback, groups, result);
            while (m.find()) {
                addMatch(m, callback, groups, result);
            }
            m.appendTail(result);
            return result.toString();
        }
        return str;
    }
    public static String replace(String str, Pattern src, StringReplacerCallback2 dst) {
        return replace(str, src, dst, null);
    }
    /**
     * The same groups list is shared across all patterns, so it accumulates the matches of each
     * pattern in map order.
     */
    public static String replaceMapFunc(String str, Map<java.util.regex.Pattern, StringReplacerCallback> replaceMapCallbacks, List<String> groups) {
        for (java.util.regex.Pattern patternFrom : replaceMapCallbacks.keySet()) {
            str = replace(str, patternFrom, replaceMapCallbacks.get(patternFrom), groups);
        }
        return str;
    }
}
