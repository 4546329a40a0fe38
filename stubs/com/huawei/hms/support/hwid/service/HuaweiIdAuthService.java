// Stand-in for HUAWEI ID's HuaweiIdAuthService (not served by any registry here): the sign-in screen's intent and the silent sign-in of the fixed local account.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public interface HuaweiIdAuthService {
    /** Intent of the sign-in screen; its result goes to HuaweiIdAuthManager.parseAuthResultFromIntent. */
    Intent getSignInIntent();

    /** Signs the account in again without a screen (used to get a fresh access token). */
    Task<AuthHuaweiId> silentSignIn();
}
