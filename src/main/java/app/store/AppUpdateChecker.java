/*
 * Checks the app store for a newer build of the app, either with an indeterminate progress dialog
 * (checkForUpdate) or without one (checkUpdateSilently). Both entry points clear the cloud-books
 * flag and resync the book count through PreferenceStore, then pass the update client a callback
 * that holds this checker. When the callback gets upgrade info, it stores it in upgradeInfo and
 * asks the client to show its update dialog. Otherwise it swaps any progress dialog for an alert
 * built from the current-version string. The progressDialog field is the state shared with the
 * callback, and null there means there is nothing to dismiss or replace.
 */
package app.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.PreferenceStore;

import java.io.Serializable;

public class AppUpdateChecker {
    private Context context;
    private Activity activity;
    /**
     * Null during a silent check and after a dismiss; the callback treats null as "no visible
     * check in progress".
     */
    ProgressDialog progressDialog;
    /**
     * Written only by the callback, just before showUpdateDialog2 reads it.
     */
    ApkUpgradeInfo upgradeInfo;

    public AppUpdateChecker(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Does nothing until the callback has stored upgrade info, or if either context or activity is
     * missing. The callback always passes false for isShowTips.
     */
    private void showUpdateDialog2(boolean isShowTips){
        if(upgradeInfo==null){
            return;
        }

        if(context == null || activity == null){
            return;
        }

        AppUpdateClient client = JosApps.getAppUpdateClient(this.context);
        client.showUpdateDialog(this.context, upgradeInfo, isShowTips);
    }

    public void checkForUpdate(){
        PreferenceStore.setCloudBooksFlag(context, false);
        PreferenceStore.syncBookTotalCount(context);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getResources().getString(R.string.ftpclient_connect_inform));
        progressDialog.setMessage(activity.getResources().getString(R.string.ftpclient_check_waiting));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        // Clearing the field on dismiss, including a user cancel since the dialog is cancelable,
        // keeps a late callback from dismissing it again or raising the alert.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog = null;
            }
        });
        progressDialog.show();

        AppUpdateClient appUpdateClient = JosApps.getAppUpdateClient(activity);
        appUpdateClient.checkAppUpdate(activity, new UpdateCallback(this));
    }

    /**
     * Setting progressDialog to null makes the callback skip both the dismiss and the "no update"
     * alert. A silent check that finds nothing therefore only resets the preferences.
     */
    public void checkUpdateSilently(){
        PreferenceStore.setCloudBooksFlag(context, false);
        PreferenceStore.syncBookTotalCount(context);
        progressDialog = null;

        AppUpdateClient appUpdateClient = JosApps.getAppUpdateClient(activity);
        appUpdateClient.checkAppUpdate(activity, new UpdateCallback(this));
    }

    /**
     * Static, so it keeps an explicit owner reference instead of an implicit outer one; it reads
     * and writes the owner's fields directly.
     */
    private static class UpdateCallback implements CheckUpdateCallBack {
        private AppUpdateChecker owner;

        private UpdateCallback(AppUpdateChecker owner){
            this.owner = owner;
        }

        @Override
        public void onUpdateInfo(Intent intent) {
            if (intent != null) {
                // A missing extra reads as 0.
                int status = intent.getIntExtra("status", 0);
                int resultCode = intent.getIntExtra("failcause", 0);
                String resultMsg = intent.getStringExtra("failreason");
                // 更新包具体信息
                Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                // Only an ApkUpgradeInfo counts as an available update. Any other value, or no
                // info extra at all, falls through to the no-update branch.
                if (info instanceof ApkUpgradeInfo && owner != null) {
                    owner.upgradeInfo = (ApkUpgradeInfo) info;
                    owner.showUpdateDialog2(false);

                    Dialog dialog = owner.progressDialog;
                    if(dialog != null){
                        dialog.dismiss();
                    }

                    PreferenceStore.setCloudBooksFlag(owner.context, false);
                    PreferenceStore.syncBookTotalCount(owner.context);

                    // Returning here keeps the no-update branch from also running.
                    return;
                }

                if(owner != null) {
                    String msg = "onUpdateInfo status: " + status + ", rtnCode: " + resultCode + ", rtnMessage: " + resultMsg;

                    // The alert appears only while a visible check's dialog is still open.
                    // Example: in a silent check progressDialog is null, so nothing is shown.
                    if(owner.progressDialog != null && owner.context != null && owner.activity != null){
                        owner.progressDialog.dismiss();
                        AlertDialog alertDialog = new AlertDialog.Builder(owner.context)
                                .setTitle(owner.activity.getResources().getString(R.string.ftpclient_connect_inform))
                                .setMessage(owner.activity.getResources().getString(R.string.ftpclient_version_current))
                                .create();
                        if(alertDialog != null){
                            alertDialog.show();
                        }
                    }

                    if(owner.context != null && owner.activity != null) {
                        PreferenceStore.setCloudBooksFlag(owner.context, false);
                        PreferenceStore.syncBookTotalCount(owner.context);
                    }
                }
            }
        }

        /**
         * These callbacks do nothing, so any progress dialog stays up until the user cancels it.
         */
        @Override
        public void onUpdateStoreError(int i) {

        }

        @Override
        public void onMarketStoreError(int i) {

        }

        @Override
        public void onMarketInstallInfo(Intent intent) {

        }
    }
}
