// Stand-in for the HUAWEI ID sign-in screen of HMS Core (not served by any registry here): returns at once with a fixed local account, as the real screen does after the user agrees.
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiIdSignInActivity extends Activity {
    static final String EXTRA_WITH_TOKEN = "hwid_with_access_token";
    static final String EXTRA_DISPLAY_NAME = "hwid_display_name";
    static final String EXTRA_UNION_ID = "hwid_union_id";
    static final String EXTRA_ACCESS_TOKEN = "hwid_access_token";

    /** The fixed local account; the access token is only given when the sign-in asked for one. */
    static AuthHuaweiId localAccount(boolean withToken) {
        return new AuthHuaweiId("Local user", "local-union-id", withToken ? "local-access-token" : null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthHuaweiId account = localAccount(getIntent().getBooleanExtra(EXTRA_WITH_TOKEN, false));
        Intent result = new Intent();
        result.putExtra(EXTRA_DISPLAY_NAME, account.getDisplayName());
        result.putExtra(EXTRA_UNION_ID, account.getUnionId());
        result.putExtra(EXTRA_ACCESS_TOKEN, account.getAccessToken());
        setResult(RESULT_OK, result);
        finish();
    }
}
