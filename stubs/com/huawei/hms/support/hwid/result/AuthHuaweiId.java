// Stand-in for HUAWEI ID's AuthHuaweiId (not served by any registry here): the signed-in account (display name, union id, access token).
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
    private final String displayName;
    private final String unionId;
    private final String accessToken;

    public AuthHuaweiId(String displayName, String unionId, String accessToken) {
        this.displayName = displayName;
        this.unionId = unionId;
        this.accessToken = accessToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
