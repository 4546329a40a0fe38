// Stand-in for the Baidu OAuth Android SDK's authorization callback types (not served by any registry here).
package com.elbelix.myreader.cloud.baidu;

import android.os.Bundle;

import auth.BaiduError;
import auth.BaiduException;

public class BaiduAuth {

    /** Outcome of Baidu.authorize: exactly one of these is called. */
    public interface AuthListener {
        void onComplete(Bundle values);

        void onBaiduException(BaiduException exception);

        void onError(BaiduError error);

        void onCancel();
    }
}
