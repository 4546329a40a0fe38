// Stand-in for Huawei HMS IAP's Iap entry point (not served by any registry here): hands out the billing stand-in client.
package com.huawei.hms.iap;

import android.content.Context;

public class Iap {
    public static IapClient getIapClient(Context context) {
        return new IapClient(context);
    }
}
