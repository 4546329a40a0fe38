/*
 * Relays sign-in outcomes to a storage object: each callback records a result code in signInResult
 * and then sends message 2001 through the storage. The codes match BaiduSignInActivity's
 * SIGNIN_RESULT values (0 complete, 1 exception, 2 error, 3 cancel), while the message argument
 * only separates success (0) from any failure (1).
 */
package com.elbelix.myreader.cloud.baidu;

import android.os.Bundle;

import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.SystemModule;

import auth.BaiduError;
import auth.BaiduException;

class SignInCallback implements BaiduAuth.AuthListener {

    private final BaiduCloudStorage storage;

    SignInCallback(BaiduCloudStorage storage) {
        this.storage = storage;
    }

    @Override
    public void onBaiduException(BaiduException exception) {
        AppLogger.logMessage(SystemModule.MODULE_BAIDU_EVENT,"onBaiduException : " + exception.getLocalizedMessage());
        storage.signInResult = 1;
        storage.sendMessage(2001, 1);
    }

    @Override
    public void onComplete(Bundle values) {
        // Token and expiry are set before signInResult and the message, so both are already in
        // place when the message is sent.
        storage.accessToken = storage.getAccessToken();
        storage.tokenExpiry = storage.getTokenExpiry();
        storage.signInResult = 0;
        storage.sendMessage(2001, 0);
        AppLogger.logMessage(SystemModule.MODULE_BAIDU_EVENT,"sendHandleMessage MSG_CLOUD_SIGNIN SUCCESS");
    }

    @Override
    public void onError(BaiduError error) {
        AppLogger.logMessage(SystemModule.MODULE_BAIDU_EVENT,"onError : " + error.getLocalizedMessage());
        storage.signInResult = 2;
        storage.sendMessage(2001, 1);
    }

    @Override
    public void onCancel() {
        AppLogger.logMessage(SystemModule.MODULE_BAIDU_EVENT,"onCancel ");
        storage.signInResult = 3;
        storage.sendMessage(2001, 1);
    }

}
