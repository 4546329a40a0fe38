/*
 * Keeps one access token and its expiry time, backed by three keys in the "baidu_sdk_config"
 * preferences. saveToken writes a token from an authorization bundle. getAccessToken and
 * isTokenValid load lazily from the preferences when the in-memory copy is missing, and loadToken
 * drops a stored token whose expiry has passed. A preference listener reloads when the stored
 * token changes. The object can also travel in a Parcel carrying only token and expiry; a copy
 * built that way has no context, so loading, saving and clearing need the context-built form.
 */
package com.elbelix.myreader.cloud.baidu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class AccessTokenManager implements Parcelable {

    private Context context = null;
    private String accessToken = null;
    /**
     * Absolute expiry in milliseconds since the epoch; 0 means no expiry is known.
     */
    private long expireTime = 0;

    public AccessTokenManager(Context ctx) {
        context = ctx;
        watchPrefs();
    }

    private void watchPrefs() {
        if (context == null)
            return;
        final SharedPreferences prefs =
                context.getSharedPreferences("baidu_sdk_config",
                        Context.MODE_PRIVATE);
        // The listener fires for any key in the file, so it compares the stored token with the
        // held one. It reloads only when a token is already held and the stored value differs,
        // including when that value was removed; with no token held, the next getAccessToken loads
        // lazily anyway.
        prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                String token = prefs.getString("baidu_sdk_config_prop_access_token", null);
                if (null != accessToken && !accessToken.equals(token)) {
                    loadToken();
                }
            }
        });
    }

    protected void clearToken() {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("baidu_sdk_config",
                        Context.MODE_PRIVATE).edit();
        editor.remove("baidu_sdk_config_prop_access_token");
        editor.remove("baidu_sdk_config_prop_create_time");
        editor.remove("baidu_sdk_config_prop_expire_secends");
        // commit writes synchronously, so the keys are gone from storage before the fields are
        // cleared.
        editor.commit();

        //清空tokenManager
        accessToken = null;
        expireTime = 0;
    }

    public String getAccessToken() {
        if (null == accessToken) {
            // May still return null if the preferences hold no token or the stored one had
            // expired.
            loadToken();
        }
        return accessToken;
    }

    public long getExpireTime() {
        return expireTime;
    }

    // 从SharedPreferences中加载token
    protected void loadToken() {
        if (null == context) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("baidu_sdk_config",
                Context.MODE_PRIVATE);
        if (null == sp) {
            return;
        }

        accessToken = sp.getString("baidu_sdk_config_prop_access_token", null);
        // saveToken stores this value in milliseconds, matching the millisecond create time it is
        // added to.
        long expiresIn = sp.getLong("baidu_sdk_config_prop_expire_secends", 0);
        long createTime = sp.getLong("baidu_sdk_config_prop_create_time", 0);
        long now = System.currentTimeMillis();
        // Example: expires_in "3600" saved at time 1,000,000 ms stores 3,600,000 here and gives an
        // expiry of 4,600,000 ms.
        this.expireTime = createTime + expiresIn;
        // Missing values give 0 + 0 = 0, which is not treated as expired, so such a token is kept
        // here but fails isTokenValid.
        if (0 != expireTime && expireTime < now) {
            this.clearToken();
        }
    }

    protected boolean isTokenValid() {
        if (null == accessToken || 0 == expireTime) {
            loadToken();
        }
        // Valid only with a token, a known expiry and the current time before that expiry.
        return null != accessToken && 0 != expireTime &&
                System.currentTimeMillis() < expireTime;
    }

    protected void saveToken(Bundle authorizeBundle) {
        if (authorizeBundle == null || authorizeBundle.isEmpty()) {
            return;
        }
        accessToken = authorizeBundle.getString("access_token");

        // expires_in arrives as a string of seconds; a missing or non-numeric value throws
        // NumberFormatException after accessToken has already been replaced, and nothing is
        // written to storage.
        long expiresIn =
                Long.parseLong(authorizeBundle.getString("expires_in")) * 1000;
        expireTime = System.currentTimeMillis() + expiresIn;

        SharedPreferences.Editor editor =
                context.getSharedPreferences("baidu_sdk_config",
                        Context.MODE_PRIVATE).edit();
        editor.putString("baidu_sdk_config_prop_access_token", accessToken);
        // The clock is read again here, so the stored create time can be slightly later than the
        // moment expireTime was based on.
        editor.putLong("baidu_sdk_config_prop_create_time",
                System.currentTimeMillis());
        editor.putLong("baidu_sdk_config_prop_expire_secends", expiresIn);
        editor.commit();
    }


    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only set values go into the bundle; on reading, absent ones come back as null and 0, the
        // same as the unset defaults.
        Bundle bundle = new Bundle();
        if (this.accessToken != null)
            bundle.putString("baidu_token_manager_access_token", this.accessToken);
        if (expireTime != 0)
            bundle.putLong("baidu_token_manager_expire_time", this.expireTime);
        bundle.writeToParcel(dest, flags);
    }

    public static final Creator<AccessTokenManager> CREATOR
            = new Creator<AccessTokenManager>() {
        @Override
        public AccessTokenManager createFromParcel(Parcel in) {
            return new AccessTokenManager(in);
        }

        @Override
        public AccessTokenManager[] newArray(int size) {
            return new AccessTokenManager[size];
        }
    };

    /**
     * The rebuilt object has no context, so watchPrefs and loadToken return at once and only the
     * parcelled values are used.
     */
    public AccessTokenManager(Parcel in) {
        context = null;
        Bundle bundle = Bundle.CREATOR.createFromParcel(in);
        if (bundle != null) {
            this.accessToken = bundle.getString("baidu_token_manager_access_token");
            this.expireTime = bundle.getLong("baidu_token_manager_expire_time");
        }
        watchPrefs();
    }

}
