// Stand-in for Huawei HMS IAP's IsSandboxActivatedResult (not served by any registry here): whether this build and user are in the test sandbox.
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedResult {
    private final String errMsg;
    private final Boolean isSandboxApk;
    private final Boolean isSandboxUser;

    public IsSandboxActivatedResult(String errMsg, Boolean isSandboxApk, Boolean isSandboxUser) {
        this.errMsg = errMsg;
        this.isSandboxApk = isSandboxApk;
        this.isSandboxUser = isSandboxUser;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Boolean getIsSandboxApk() {
        return isSandboxApk;
    }

    public Boolean getIsSandboxUser() {
        return isSandboxUser;
    }
}
