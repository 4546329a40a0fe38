/*
 * Rounds DisplayUtil's dp-to-pixel result to the nearest whole pixel, e.g. for view sizes.
 */
package com.elbelix.myreader.common;

import android.content.Context;

/**
 * Whole-pixel form of DisplayUtil.dpToPx.
 */
public class ScreenUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(DisplayUtil.dpToPx(context, dp));
    }
}
