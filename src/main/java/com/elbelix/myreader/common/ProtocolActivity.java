/*
 * Gates entry to MainActivity behind the protocol dialog: onCreate reads the UPDATE extra, then
 * checkProtocol either shows the dialog or opens the main screen. Accepting clears the two update
 * flags in PreferenceStore, asks PermissionUtils about permissions and, once they are held, runs
 * checkProtocol again; a permission request comes back in onRequestPermissionsResult. Rejecting or
 * cancelling the dialog, the latter reported through the ProtocolCallback resume hook, just
 * finishes the activity. updateMode is the only state shared between these steps.
 */
package com.elbelix.myreader.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.TraceManager;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;

import java.util.ArrayList;

@Instrumented
public class ProtocolActivity extends Activity implements
        PrivacyPolicyDialog.PrivacyDecisionListener, ProtocolCallback {

    /**
     * True when launched with the UPDATE extra; it forces the dialog even after acceptance and
     * selects the update title, and onAccepted sets it back to false.
     */
    private boolean updateMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TraceManager.startActivityTrace(this.getClass().getName());
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null) {
            updateMode = intent.getBooleanExtra("UPDATE", false);
        }

        checkProtocol();

        AppInstrumentation.onActivityCreateEnd();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // 100 is the request code requestPermissions passes to PermissionUtils; only that code
        // opens MainActivity, and the grant results are not read. The activity finishes in every
        // case.
        if (requestCode == 100) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
        return;
    }

    @Override
    public void onAccepted(boolean dontShowAgain) {
        // In update mode both update flags are reset to false after acceptance, and update mode
        // ends, so checkProtocol then opens the main screen instead of showing the dialog again.
        if(updateMode) {
            PreferenceStore.setLocalBooksFlag(this, false);
            PreferenceStore.setImportedBooksFlag(this, false);
            updateMode = false;
        }
        requestPermissions();
    }

    @Override
    public void onRejected() {
        finish();
    }

    @Override
    public void resume() {
        finish();
    }

    private void requestPermissions() {
        // 请求需要的权限, 如果全部有权限的话, 检查是否已经签署协议.
        ArrayList<String> requirePermissions = new ArrayList<>();
        // When PermissionUtils reports the listed permissions held, checkProtocol runs again,
        // which opens the main screen only if ProtocolPrefs now reports acceptance; otherwise the
        // denied ones are requested under code 100, and a null or empty denied list finishes
        // without opening anything.
        if(PermissionUtils.hasPermissions(this, requirePermissions)) {
            checkProtocol();
        }
        else {
            String[] permitArray = PermissionUtils.getDeniedPermissions(this, requirePermissions);
            if (permitArray == null || permitArray.length == 0) {
                finish();
                return;
            }
            PermissionUtils.requestPermissions(this, permitArray, 100);
        }

        return;
    }

    private void checkProtocol() {
        // Example: first launch with nothing accepted shows the normal dialog; a launch with
        // UPDATE=true after acceptance shows the dialog with the update title; an accepted launch
        // without the extra goes straight to openMain.
        if (!ProtocolPrefs.getInstance(this).isAccepted() || updateMode) {
            // 如果从来没有判断, 或者需要强制更新, 就显示对话框.
            showProtocolDialog();
            return;
        }

        // 以上全部都不是的话, 就直接进入主界面.
        openMain();
    }

    /**
     * The content view is inflated with a null parent, so its root's layout_ attributes are not
     * applied; the view is passed to the dialog together with the update flag.
     */
    private void showProtocolDialog() {
        // 1. 准备对话框内容
        View contentView = LayoutInflater.from(this).
                inflate(R.layout.protocol_dialog_content, null);

        // 2. 显示对话框
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this,
                updateMode ? getString(R.string.protocol_update_title) : getString(R.string.protocol_title),
                contentView, this.updateMode);
        // This activity is both the accept/reject listener and the cancel listener, and touching
        // outside can't cancel, so the dialog ends through a button choice or an explicit cancel
        // such as the back key.
        dialog.setListener(this);
        dialog.setCancelListener(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return;
    }

    private void openMain() {
        // finish() after startActivity keeps this gate screen out of the back stack, so back from
        // MainActivity does not return to it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        return;
    }

    @Override
    protected void onStart() {
        AppInstrumentation.onActivityStartBegin(this.getClass().getName());
        super.onStart();
        AppInstrumentation.onActivityStartEnd();
    }

    @Override
    protected void onResume() {
        AppInstrumentation.onActivityResumeBegin(this.getClass().getName());
        super.onResume();
        AppInstrumentation.onActivityResumeEnd();
    }

    @Override
    protected void onRestart() {
        AppInstrumentation.onActivityRestartBegin(this.getClass().getName());
        super.onRestart();
        AppInstrumentation.onActivityRestartEnd();
    }

}
