/*
 * An AlertDialog that serves as a holder for a context. showHelpMessage and showAlertMessage each
 * build and show a new titled AlertDialog with the given text, but only while the activity behind
 * it is still alive.
 */
package com.elbelix.myreader.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.elbelix.myreader.R;

public class MessageDialog extends AlertDialog {
    Context context;
    public MessageDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The activity comes from the constructor's context, or else from the owner activity; nothing
     * is shown if there is none or if it is destroyed or finishing.
     */
    public void showHelpMessage(String helpString) {
        Activity activity = null;
        if ( this.context instanceof Activity) {
            activity = ((Activity)this.context);
        } else if ( getOwnerActivity() instanceof Activity) {
            activity = getOwnerActivity();
        } else {
            activity = null;
        }
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        // Only the title lookup falls back to getContext; the builder below still uses the context
        // given to the constructor.
        Context context = this.context;
        if (context == null) {
            context = getContext();
        }
        // The dialog shown is a new one built here, not this instance.
        AlertDialog.Builder builder = new Builder(this.context);
        String title = context.getResources().getString(R.string.string_help);
        builder.setTitle(title);
        builder.setMessage(helpString);
        builder.show();
    }

    /**
     * Same checks and flow as showHelpMessage, with the alert title instead of the help title.
     */
    public void showAlertMessage(String alertString) {
        Activity activity = null;
        if ( this.context instanceof Activity) {
            activity = ((Activity)this.context);
        } else if ( getOwnerActivity() instanceof Activity) {
            activity = getOwnerActivity();
        } else {
            activity = null;
        }
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        Context context = this.context;
        if (context == null) {
            context = getContext();
        }

        AlertDialog.Builder builder = new Builder(this.context);
        String title = context.getResources().getString(R.string.alert_inform);
        builder.setTitle(title);
        builder.setMessage(alertString);
        builder.show();
    }
}
