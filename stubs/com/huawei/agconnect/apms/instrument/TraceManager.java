// Stand-in for Huawei AGConnect APMS's TraceManager (not served by any registry here): the activity trace records nothing.
package com.huawei.agconnect.apms.instrument;

public class TraceManager {
    private TraceManager() {
    }

    public static void startActivityTrace(String name) {
    }
}
