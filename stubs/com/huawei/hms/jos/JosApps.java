// Stand-in for Huawei HMS JOS's JosApps (not served by any registry here): hands out the app-update stand-in client.
package com.huawei.hms.jos;

import android.content.Context;

public class JosApps {
    public static AppUpdateClient getAppUpdateClient(Context context) {
        return new AppUpdateClient(context);
    }
}
