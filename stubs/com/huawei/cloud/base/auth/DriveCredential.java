// Stand-in for Huawei Drive Kit's DriveCredential (not served by any registry here): the account's union id and access token, with the app's way to refresh the token.
package com.huawei.cloud.base.auth;

public class DriveCredential {

    /** Supplied by the app: returns a fresh access token (or null when none can be had). */
    public interface AccessMethod {
        String refreshToken();
    }

    private final String unionId;
    private final AccessMethod accessMethod;
    private String accessToken;

    private DriveCredential(String unionId, AccessMethod accessMethod) {
        this.unionId = unionId;
        this.accessMethod = accessMethod;
    }

    public DriveCredential setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUnionId() {
        return unionId;
    }

    /** Asks the app for a new token and keeps it; false when none came back. */
    public boolean refreshToken() {
        String token = accessMethod == null ? null : accessMethod.refreshToken();
        if (token == null || token.isEmpty()) {
            return false;
        }
        accessToken = token;
        return true;
    }

    public static class Builder {
        private final String unionId;
        private final AccessMethod accessMethod;

        public Builder(String unionId, AccessMethod accessMethod) {
            this.unionId = unionId;
            this.accessMethod = accessMethod;
        }

        public DriveCredential build() {
            return new DriveCredential(unionId, accessMethod);
        }
    }
}
