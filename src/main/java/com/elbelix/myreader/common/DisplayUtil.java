/*
 * Converts density-independent sizes to pixels and reads the screen width, taking both from the
 * metrics of the default display obtained through the window service.
 */
package com.elbelix.myreader.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil
{
    /**
     * dp转换成px
     *
     * @param dp 以dp为单位的值
     * @return 以px为单位的值
     */
    public static float dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        // density is the scale from dp to px; at a density of 2.0, 16 dp gives 32.0 px.
        float px = dp * (displayMetrics.density);
        return px;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        // With a null context or no window manager, the metrics are returned as constructed and
        // never filled in, and the caller gets no error.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            }
        }
        return displayMetrics;
    }

    /**
     * 获取屏幕的宽度（单位：px）
     *
     * @return 屏幕的宽 px
     */
    public static int getScreenWidth(Context context)
    {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        return displayMetrics.widthPixels;
    }


    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        return dp * displayMetrics.density;
    }

}
