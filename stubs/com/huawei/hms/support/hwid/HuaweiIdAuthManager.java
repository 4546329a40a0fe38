// Stand-in for HUAWEI ID's HuaweiIdAuthManager (not served by any registry here): the sign-in screen is HuaweiIdSignInActivity, which returns the fixed local account at once.
package com.huawei.hms.support.hwid;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public class HuaweiIdAuthManager {
    /** Status code of a result that carries no account (the screen was left without signing in). */
    public static final int STATUS_NO_ACCOUNT = 2012;

    public static HuaweiIdAuthService getService(final Context context, final HuaweiIdAuthParams params) {
        final boolean withToken = params != null && params.isAccessTokenRequested();
        return new HuaweiIdAuthService() {
            @Override
            public Intent getSignInIntent() {
                Intent intent = new Intent(context, HuaweiIdSignInActivity.class);
                intent.putExtra(HuaweiIdSignInActivity.EXTRA_WITH_TOKEN, withToken);
                return intent;
            }

            @Override
            public Task<AuthHuaweiId> silentSignIn() {
                // Always succeeds with the fixed account, while HUAWEI ID's silent sign-in fails
                // when the user has not authorized the app before.
                return Task.succeeded(HuaweiIdSignInActivity.localAccount(withToken));
            }
        };
    }

    /**
     * Reads the account from the sign-in screen's result; a result without one fails with
     * STATUS_NO_ACCOUNT.
     */
    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        String unionId = data == null ? null : data.getStringExtra(HuaweiIdSignInActivity.EXTRA_UNION_ID);
        if (unionId == null) {
            return Task.failed(new ApiException(new Status(STATUS_NO_ACCOUNT)));
        }
        return Task.succeeded(new AuthHuaweiId(data.getStringExtra(HuaweiIdSignInActivity.EXTRA_DISPLAY_NAME),
                unionId, data.getStringExtra(HuaweiIdSignInActivity.EXTRA_ACCESS_TOKEN)));
    }
}
