// Stand-in for HUAWEI ID's HuaweiIdAuthParams (not served by any registry here): what a sign-in asks for (account data and an access token).
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParams {
    /** Asks for the account's basic data (display name, union id). */
    public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM = new HuaweiIdAuthParams(false, false);

    final boolean accessToken;
    final boolean idToken;

    HuaweiIdAuthParams(boolean accessToken, boolean idToken) {
        this.accessToken = accessToken;
        this.idToken = idToken;
    }

    public boolean isAccessTokenRequested() {
        return accessToken;
    }
}
