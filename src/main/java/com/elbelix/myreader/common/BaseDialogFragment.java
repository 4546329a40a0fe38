/*
 * Sets the style in onCreate, before the dialog is built, and widens the window in onStart, once
 * the dialog's window exists. Subclasses therefore get a title-less, full-width dialog as long as
 * they call super in both methods.
 */
package com.elbelix.myreader.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Base of the app's dialog fragments (platform FragmentManager): a dialog without a title bar,
 * as wide as the screen.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 as the theme keeps the default theme for this style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment shows no dialog, and the window may be null too, so
        // both are checked.
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            // The height wraps the content, so only the width is forced.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
