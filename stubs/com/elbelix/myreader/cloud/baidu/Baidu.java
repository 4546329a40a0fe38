// Stand-in for the Baidu OAuth Android SDK's Baidu client (not served by any registry here): signs a fixed local account in at once and keeps its token in the app's AccessTokenManager.
package com.elbelix.myreader.cloud.baidu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Baidu {
    /** Token handed out for the local account; the netdisk stand-in accepts any token. */
    static final String LOCAL_ACCESS_TOKEN = "local-baidu-access-token";
    /** Lifetime of the local token in seconds (30 days, as Baidu grants). */
    static final String LOCAL_EXPIRES_IN = "2592000";

    private final String apiKey;
    private final AccessTokenManager accessTokenManager;

    public Baidu(String apiKey, Context context) {
        this.apiKey = apiKey;
        this.accessTokenManager = new AccessTokenManager(context);
    }

    /**
     * No sign-in screen: the local account is signed in at once, its token saved through the
     * token manager, and the listener told onComplete with the token bundle.
     */
    public void authorize(Activity activity, boolean forceLogin, boolean sso, BaiduAuth.AuthListener listener) {
        // Ignores activity, forceLogin and sso, and never calls onError, onCancel or
        // onBaiduException; the Baidu SDK opens its login page instead.
        Bundle values = new Bundle();
        values.putString("access_token", LOCAL_ACCESS_TOKEN);
        values.putString("expires_in", LOCAL_EXPIRES_IN);
        accessTokenManager.saveToken(values);
        if (listener != null) {
            listener.onComplete(values);
        }
    }

    public AccessTokenManager getAccessTokenManager() {
        return accessTokenManager;
    }
}
