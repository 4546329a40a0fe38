// Stand-in for Huawei Drive Kit's StringUtils (not served by any registry here).
package com.huawei.cloud.base.util;

public class StringUtils {
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
