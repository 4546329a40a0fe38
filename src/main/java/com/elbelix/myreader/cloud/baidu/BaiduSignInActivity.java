/*
 * Runs Baidu sign-in as its own screen and reports the outcome to whoever started it. onStart
 * builds the client and calls authorize once. Each of the four listener callbacks puts the current
 * token, its expiry and an outcome code onto the launching intent, sets it as the result and
 * finishes. On success the token and expiry are read from the client's AccessTokenManager, not
 * from the bundle passed to onComplete.
 */
package com.elbelix.myreader.cloud.baidu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.SystemModule;

import auth.BaiduError;
import auth.BaiduException;

public class BaiduSignInActivity  extends Activity {

    private String clientId = "YOUR_BAIDU_API_KEY";

    private Baidu baiduClient = null;

    private boolean forceLogin = false;

    private boolean ssoEnabled = true;

    /**
     * Stays null unless onComplete fills it, so the failure outcomes send a null ACCESS_TOKEN.
     */
    private String accessToken = null;

    /**
     * Starts as the time this activity was created, and failure outcomes send that value. Success
     * replaces it with the manager's expiry, an absolute time in milliseconds or 0 when none is
     * known.
     */
    private long tokenExpires = System.currentTimeMillis();

    @Override
    protected void onStart() {
        super.onStart();
        // Sign-in is started once; a return from the sign-in screen starts this activity again.
        if (baiduClient != null) {
            return;
        }
        baiduClient = new Baidu(clientId, this);
        // forceLogin and ssoEnabled are fixed at false and true; nothing in this class changes
        // them.
        baiduClient.authorize(this, forceLogin, ssoEnabled,new BaiduAuth.AuthListener() {

            @Override
            public void onBaiduException(BaiduException exception) {
                AppLogger.logMessage(SystemModule.MODULE_BAIDU_EVENT,"onBaiduException : " + exception.getLocalizedMessage());
                Intent intent = getIntent();
                intent.putExtra("ACCESS_TOKEN", accessToken);
                intent.putExtra("TOKEN_EXPIRES", tokenExpires);
                intent.putExtra("SIGNIN_RESULT", 1);
                // The result code is always 1. The outcome is in SIGNIN_RESULT: 0 complete, 1
                // exception, 2 error, 3 cancel. The launching intent is reused to carry the extras
                // back, and each outcome closes the screen.
                setResult(1, intent);
                finish();
            }

            @Override
            public void onComplete(Bundle values) {
                accessToken = fetchAccessToken();
                tokenExpires = fetchTokenExpires();
                Intent intent = getIntent();
                intent.putExtra("ACCESS_TOKEN", accessToken);
                intent.putExtra("TOKEN_EXPIRES", tokenExpires);
                intent.putExtra("SIGNIN_RESULT", 0);
                setResult(1, intent);
                finish();
            }

            @Override
            public void onError(BaiduError error) {
                AppLogger.logMessage(SystemModule.MODULE_BAIDU_EVENT,"onError : " + error.getLocalizedMessage());
                Intent intent = getIntent();
                intent.putExtra("ACCESS_TOKEN", accessToken);
                intent.putExtra("TOKEN_EXPIRES", tokenExpires);
                intent.putExtra("SIGNIN_RESULT", 2);
                setResult(1, intent);
                finish();
            }

            @Override
            public void onCancel() {
                AppLogger.logMessage(SystemModule.MODULE_BAIDU_EVENT,"onCancel ");
                Intent intent = getIntent();
                intent.putExtra("ACCESS_TOKEN", accessToken);
                intent.putExtra("TOKEN_EXPIRES", tokenExpires);
                intent.putExtra("SIGNIN_RESULT", 3);
                setResult(1, intent);
                finish();
            }
        });
    }

    /**
     * Falls back to the current field when the client or its manager is missing; a found manager
     * overwrites the field, possibly with null.
     */
    private String fetchAccessToken() {
        if (baiduClient != null) {
            AccessTokenManager manager = baiduClient.getAccessTokenManager();
            if (manager != null) {
                accessToken = manager.getAccessToken();
            }
        }
        return accessToken;
    }

    /**
     * Called after fetchAccessToken, whose lazy load in the manager also sets the expiry read
     * here; getExpireTime itself does not load. Like fetchAccessToken, it keeps the current field
     * when the client or manager is missing.
     */
    private long fetchTokenExpires() {
        if (baiduClient != null) {
            AccessTokenManager manager = baiduClient.getAccessTokenManager();
            if (manager != null) {
                tokenExpires = manager.getExpireTime();
            }
        }
        return tokenExpires;
    }

}
