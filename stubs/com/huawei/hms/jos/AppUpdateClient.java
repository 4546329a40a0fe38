// Stand-in for Huawei HMS JOS's AppUpdateClient (not served by any registry here): the app store always answers that there is no update.
package com.huawei.hms.jos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    // Status reported in the "status" extra when the store knows no newer version.
    public static final int NO_UPGRADE_INFO = 3;

    private final Context context;

    AppUpdateClient(Context context) {
        this.context = context;
    }

    /**
     * Answers later on the main thread through onUpdateInfo, with no "updatesdk_update_info"
     * extra (no update).
     */
    public void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent();
                result.putExtra("status", NO_UPGRADE_INFO);
                callback.onUpdateInfo(result);
            }
        });
    }

    /**
     * Shows a plain notice that a newer version exists; there is no store to install it from.
     */
    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
        if (context == null || info == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage("A new version is available.")
                .setCancelable(!forceUpdate)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
