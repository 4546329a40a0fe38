// Stand-in for Huawei offline translation's DntMerger (not served by any registry here): findAll, the regex helper ChineseSentenceSplitter calls.
package com.huawei.hms.translate.model.machine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DntMerger {
    /** Every match of regex in text, in order. */
    public static List<String> findAll(String regex, String text) {
        List<String> found = new ArrayList<>();
        if (regex == null || text == null) {
            return found;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            found.add(matcher.group());
        }
        return found;
    }
}
