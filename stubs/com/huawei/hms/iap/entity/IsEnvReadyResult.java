// Stand-in for Huawei HMS IAP's IsEnvReadyResult (not served by any registry here): 0 means the purchase environment is ready.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
    private final int returnCode;

    public IsEnvReadyResult(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
