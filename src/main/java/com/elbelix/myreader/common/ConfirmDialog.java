/*
 * Wraps an AlertDialog that is built once in the constructor from an optional title, message,
 * custom layout and up to three buttons, then styles whichever buttons exist each time show runs.
 * Styling happens after show because AlertDialog only provides its buttons once the dialog has
 * been created. A null context leaves the dialog unbuilt, which makes show do nothing.
 */
package com.elbelix.myreader.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elbelix.myreader.R;

public class ConfirmDialog {
    Context context;
    AlertDialog.Builder builder;
    AlertDialog dialog;

    public ConfirmDialog(@NonNull Context context, boolean cancelable, @Nullable String negText, @Nullable String posText, @Nullable String centerText, @Nullable String title, @Nullable String message,
                         @Nullable LinearLayout content, @Nullable DialogInterface.OnClickListener negListener, @Nullable DialogInterface.OnClickListener posListener, @Nullable DialogInterface.OnClickListener centerListener) {
        super();
        if (context == null) {
            return;
        }
        this.context = context;
        builder = new AlertDialog.Builder(this.context);
        builder.setCancelable(cancelable);
        // A button is added only when both its text and its listener are non-null; a label without
        // a listener gives no button.
        if (negText != null) {
            if (negListener != null) {
                builder.setNegativeButton(negText, negListener);
            }
        }
        if (posText != null) {
            if (posListener != null) {
                builder.setPositiveButton(posText, posListener);
            }
        }
        if (centerText != null) {
            if (centerListener != null) {
                builder.setNeutralButton(centerText, centerListener);
            }
        }

        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // The layout becomes the dialog's custom view and is shown alongside any message.
        if (content != null) {
            builder.setView(content);
        }

        // The dialog is created here, so later changes to the builder do not reach it.
        dialog = builder.create();
    }

    public void show() {
        if (dialog == null) {
            return;
        }
        // Showing first is required, since getButton returns null for the buttons of a dialog that
        // has not been created yet.
        dialog.show();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button centerButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            // Buttons that were never added come back null from getButton, so their styling is
            // skipped.
            if (positiveButton != null && context != null && context.getResources() != null) {
                // The cast assumes the button sits in a LinearLayout; each shown button gets
                // weight 10, so they share the row equally, with 20-pixel margins and centred
                // gravity.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton
                        .getLayoutParams();
                layoutParams.gravity = android.view.Gravity.CENTER;
                layoutParams.setMargins(20, 20, 20, 20);
                layoutParams.weight = 10;
                positiveButton.setLayoutParams(layoutParams);
                // The positive button uses the dark primary colour with white text.
                positiveButton.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
                positiveButton.setTextColor(context.getResources().getColor(R.color.colorBkWhite));
            }
            if (negativeButton != null && context != null && context.getResources() != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) negativeButton
                        .getLayoutParams();
                layoutParams.gravity = android.view.Gravity.CENTER;
                layoutParams.setMargins(20, 20, 20, 20);
                layoutParams.weight = 10;
                negativeButton.setLayoutParams(layoutParams);
                // The negative button uses orange with black text.
                negativeButton.setBackgroundColor(context.getResources().getColor(R.color.colorMyOrange));
                negativeButton.setTextColor(context.getResources().getColor(R.color.colorBlack));
            }
            if (centerButton != null && context != null && context.getResources() != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) centerButton
                        .getLayoutParams();
                layoutParams.gravity = android.view.Gravity.CENTER;
                layoutParams.setMargins(20, 20, 20, 20);
                layoutParams.weight = 10;
                centerButton.setLayoutParams(layoutParams);
                // The neutral button uses red with white text.
                centerButton.setBackgroundColor(context.getResources().getColor(R.color.colorMyRed));
                centerButton.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }
        }
    }
}
