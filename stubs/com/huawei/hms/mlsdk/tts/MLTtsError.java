// Stand-in for Huawei ML Kit's MLTtsError (not served by any registry here): an error reported through MLTtsCallback.onError.
package com.huawei.hms.mlsdk.tts;

public class MLTtsError {
    private final String errorMsg;

    MLTtsError(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
