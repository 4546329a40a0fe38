// Stand-in for Huawei AGConnect APMS's FragmentInstrumentation (not served by any registry here): the fragment lifecycle trace records nothing.
package com.huawei.agconnect.apms.instrument;

public class FragmentInstrumentation {
    private FragmentInstrumentation() {
    }

    public static void onResumeFragmentBegin(String className, String fragmentName) {
    }

    public static void onResumeFragmentEnd(String className, String fragmentName) {
    }

    public static void onStartFragmentBegin(String className, String fragmentName) {
    }

    public static void onStartFragmentEnd(String className, String fragmentName) {
    }
}
