/*
 * Full-screen progress overlay. show inflates the progress layout into an inner match-parent
 * PopupWindow centred over the activity's decor view, and dismiss closes it and drops the views so
 * the next show builds a new one. The inner window being non-null serves as the showing flag, and
 * this outer window is not shown itself.
 */
package com.elbelix.myreader.common;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.elbelix.myreader.R;

public class ProgressPopup extends PopupWindow {
    private View contentView;
    private PopupWindow popupWindow;
    /**
     * Needs a live window at the time show is called, for the attributes and the decor view.
     */
    Activity activity;

    public ProgressPopup(Activity activity) {
        super();
        this.activity = activity;
    }

    public void show() {
        // While a window exists, more show calls do nothing.
        if (popupWindow == null) {
            contentView = View.inflate(activity, R.layout.common_progressling_popupwindow, null);
            contentView.setFocusableInTouchMode(true);
            contentView.setFocusable(true);

            int height = LayoutParams.MATCH_PARENT;
            int width = LayoutParams.MATCH_PARENT;
            popupWindow = new PopupWindow(contentView, width, height);
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // The dim flag is set, but with a dim amount of 0 the content behind is not darkened.
            params.dimAmount = 0.0f;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            activity.getWindow().setAttributes(params);
            // A background drawable lets PopupWindow handle touches outside its content.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            // Anchored to the activity's window (the popup's own view has no window yet).
            popupWindow.showAtLocation(
                    activity.getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        }
    }
    /**
     * Clearing both references lets show build the window again; a second dismiss does nothing,
     * and super.dismiss is not called.
     */
    @Override
    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
            contentView = null;
        }
    }
}
