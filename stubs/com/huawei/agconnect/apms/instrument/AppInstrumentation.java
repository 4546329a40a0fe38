// Stand-in for Huawei AGConnect APMS's AppInstrumentation (not served by any registry here): the trace calls record nothing.
package com.huawei.agconnect.apms.instrument;

import android.content.Context;

/**
 * Empty lifecycle hooks that keep no timing, unlike APMS, which records these launch and activity
 * traces.
 */
public class AppInstrumentation {
    private AppInstrumentation() {
    }

    public static void applicationCreateBegin(Context context) {
    }

    public static void applicationCreateEnd() {
    }

    public static void attachBaseContextBegin(Context context) {
    }

    public static void attachBaseContextEnd() {
    }

    public static void onActivityCreateEnd() {
    }

    public static void onActivityStartBegin(String name) {
    }

    public static void onActivityStartEnd() {
    }

    public static void onActivityResumeBegin(String name) {
    }

    public static void onActivityResumeEnd() {
    }

    public static void onActivityRestartBegin(String name) {
    }

    public static void onActivityRestartEnd() {
    }
}
