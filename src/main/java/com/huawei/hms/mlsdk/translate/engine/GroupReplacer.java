/*
 * Does regex replacement where the replacement refers to groups as \g<N> or \N instead of Java's
 * $N. replaceWithGroups finds those tokens in the replacement. With none, it falls back to
 * String.replaceAll; otherwise, for every match, it swaps each token for that match's group text
 * and appends the result.
 */
package com.huawei.hms.mlsdk.translate.engine;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum GroupReplacer {
    INSTANCE;
    
    private static final Pattern GROUP_REF_PATTERN = Pattern.compile("\\\\g<([0-9]+)>");
    private static final Pattern NUMBER_REF_PATTERN = Pattern.compile("\\\\([0-9]+)");

    /**
     * Yields the whole token and its number for each find, e.g. ("\g<12>", 12); a digit run too
     * long for an int makes Integer.valueOf throw NumberFormatException.
     */
    private List<Pair<String, Integer>> collectGroupRefs(Matcher matcher) {
        ArrayList arrayList = new ArrayList();
        while (matcher.find()) {
            if (isDigits(matcher.group(1))) {
                arrayList.add(new Pair(matcher.group(), Integer.valueOf(matcher.group(1))));
            }
        }
        return arrayList;
    }

    private boolean isDigits(String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The \g<N> tokens come first, then the \N ones: "\g<1>-\2" gives [("\g<1>",1), ("\2",2)].
     */
    private List<Pair<String, Integer>> findGroupRefs(String str) {
        List<Pair<String, Integer>> collectGroupRefs = collectGroupRefs(GROUP_REF_PATTERN.matcher(str));
        collectGroupRefs.addAll(collectGroupRefs(NUMBER_REF_PATTERN.matcher(str)));
        return collectGroupRefs;
    }

    public String replaceWithGroups(String str, String str2, String str3) {
        List<Pair<String, Integer>> findGroupRefs = findGroupRefs(str2);
        // On this path Java's own $ syntax applies to the replacement.
        if (findGroupRefs.isEmpty()) {
            return str3.replaceAll(str, str2);
        }
        return replaceAllGroups(Pattern.compile(str).matcher(str3), findGroupRefs, str2);
    }

    private String replaceAllGroups(Matcher matcher, List<Pair<String, Integer>> list, String str) {
        StringBuffer stringBuffer = new StringBuffer();
        ArrayList arrayList = new ArrayList();
        for (Pair<String, Integer> pair : list) {
            if (pair != null) {
                arrayList.add(pair.first);
            }
        }
        // The tokens are the same for every match, so they are gathered once, in the same order as
        // the per-match values built below.
        String[] strArr = (String[]) arrayList.toArray(new String[0]);
        while (matcher.find()) {
            arrayList.clear();
            for (Pair<String, Integer> pair2 : list) {
                if (pair2 != null) {
                    // A group number above the pattern's group count throws
                    // IndexOutOfBoundsException, and an optional group that did not match yields
                    // an empty string.
                    String group = matcher.group(pair2.second.intValue());
                    arrayList.add(group == null ? "" : Matcher.quoteReplacement(group));
                }
            }
            // appendReplacement reads '$' and '\' in the substituted text as Matcher syntax,
            // so captured text is quoted before it is substituted.
            matcher.appendReplacement(stringBuffer, substituteGroups(str, strArr, (String[]) arrayList.toArray(new String[0])));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    /**
     * Pairs tokens and values by index: tokens ["\g<1>","\2"] with values ["ab","cd"] turn
     * "\g<1>-\2" into "ab-cd".
     */
    private String substituteGroups(String str, String[] strArr, String[] strArr2) {
        int min = Math.min(strArr.length, strArr2.length);
        for (int i = 0; i < min; i++) {
            str = str.replace(strArr[i], strArr2[i]);
        }
        return str;
    }
}
