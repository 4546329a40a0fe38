// Stand-in for HUAWEI ID's HuaweiIdAuthParamsHelper (not served by any registry here): builds the sign-in parameters.
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParamsHelper {
    private boolean accessToken;
    private boolean idToken;

    public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams base) {
        if (base != null) {
            accessToken = base.accessToken;
            idToken = base.idToken;
        }
    }

    /** The sign-in result will carry an access token. */
    public HuaweiIdAuthParamsHelper setAccessToken() {
        accessToken = true;
        return this;
    }

    /** The sign-in result will carry an id token. */
    public HuaweiIdAuthParamsHelper setIdToken() {
        // This is only recorded, and no id token reaches the result, unlike HUAWEI ID, which
        // returns one through AuthHuaweiId.getIdToken.
        idToken = true;
        return this;
    }

    public HuaweiIdAuthParams createParams() {
        return new HuaweiIdAuthParams(accessToken, idToken);
    }
}
