// Stand-in for Huawei ML Kit's MLTtsWarn (not served by any registry here): a warning reported through MLTtsCallback.onWarn.
package com.huawei.hms.mlsdk.tts;

public class MLTtsWarn {
    private final String warnMsg;

    MLTtsWarn(String warnMsg) {
        this.warnMsg = warnMsg;
    }

    public String getWarnMsg() {
        return warnMsg;
    }
}
