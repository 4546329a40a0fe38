/*
 * Shows an inflated layout in an inner PopupWindow that this outer PopupWindow never shows itself;
 * the outer one mostly forwards focus, touch, size and outside-touch settings to the inner one.
 * The constructor dims the activity at once by saving its window alpha, setting it to 0.618 and
 * adding FLAG_DIM_BEHIND. When the inner window is dismissed, onPopupDismissed restores the saved
 * alpha, clears the flag and then calls the listener kept by setOnDismissListener. The show
 * methods place the inner window and start a 200 ms slide-in on the content view.
 */
package com.elbelix.myreader.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

public class AnimatedPopupWindow extends PopupWindow {

    /**
     * Inflated once in the constructor; several show methods also pass it as the anchor for
     * showAtLocation.
     */
    private View contentView;
    /**
     * The window that is actually displayed and dismissed; this object's own PopupWindow state
     * only mirrors some of its settings.
     */
    private PopupWindow popupWindow;
    /**
     * Y goes from -1 to 0 parent heights, so the content starts one full parent height above its
     * place and slides down into it.
     */
    private TranslateAnimation slideInFromTop;
    /**
     * Y goes from +1 to 0 parent heights, so the content rises from one parent height below;
     * showWithDim uses it.
     */
    private TranslateAnimation slideInFromBottom;
    /**
     * X goes from 0 to -1 parent widths, moving the content one full parent width to the left.
     */
    private TranslateAnimation slideToLeft;

    /**
     * Alpha of the activity window read before dimming; onPopupDismissed writes it back.
     */
    private  float originalAlpha = 1f;
    /**
     * Window whose alpha and dim flag the constructor changes and onPopupDismissed restores.
     */
    Activity activity;

    /**
     * matchParentHeight and matchParentWidth each pick MATCH_PARENT when true and WRAP_CONTENT
     * when false for the inner window's size.
     */
    public AnimatedPopupWindow(Activity activity, int layoutID, boolean matchParentHeight, boolean matchParentWidth) {
        super();
        this.activity = activity;
        // Fields start null, so this block runs on every construction.
        if (popupWindow == null) {
            contentView = View.inflate(activity, layoutID, null);
            contentView.setFocusableInTouchMode(true);
            contentView.setFocusable(true);

            int height = LayoutParams.WRAP_CONTENT;
            if (matchParentHeight) {
                height = LayoutParams.MATCH_PARENT;
            } else {
                height = LayoutParams.WRAP_CONTENT;
            }
            int width = LayoutParams.WRAP_CONTENT;
            if (matchParentWidth) {
                width = LayoutParams.MATCH_PARENT;
            } else {
                width = LayoutParams.WRAP_CONTENT;
            }
            popupWindow = new PopupWindow(contentView, width, height);

            // The activity is dimmed as soon as the popup is built, not when it is shown; the old
            // alpha is saved first so dismissal can put it back.
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            originalAlpha = params.alpha;
            params.alpha = 0.618f;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            activity.getWindow().setAttributes(params);

            // A background drawable lets PopupWindow handle touches outside its content and
            // dismiss itself, which the outside-touchable setting below relies on.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            slideInFromTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1,
                    Animation.RELATIVE_TO_PARENT, 0);
            slideInFromTop.setInterpolator(new AccelerateInterpolator());
            slideInFromTop.setDuration(200);
            slideInFromBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1,
                    Animation.RELATIVE_TO_PARENT, 0);
            slideInFromBottom.setInterpolator(new AccelerateInterpolator());
            slideInFromBottom.setDuration(200);
            slideToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);
            slideToLeft.setInterpolator(new AccelerateInterpolator());
            slideToLeft.setDuration(200);

            // The inner window's dismiss leads to onPopupDismissed, which restores the activity
            // and then calls the caller's listener.
            AnimatedPopupWindow self = this;
            popupWindow.setOnDismissListener(()-> self.onPopupDismissed());
        }
    }

    /**
     * Changes only the alpha, not the dim flag; a null activity is ignored.
     */
    private void setWindowAlpha(Activity activity, float alpha) {
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    /**
     * The activity is restored before the caller's listener runs, so that listener already sees
     * the undimmed window.
     */
    private void onPopupDismissed() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = originalAlpha;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(params);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Searches only inside the inflated layout.
     */
    public View findContentView(int resourceID) {
        return contentView.findViewById(resourceID);
    }

    /**
     * Dismissing the inner window fires its listener and so restores the activity through
     * onPopupDismissed.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (popupWindow == null) {
            return;
        }
        popupWindow.dismiss();
    }

    public View getContentLayout() {
        return contentView;
    }

    /**
     * Places the inner window centred horizontally at the top with no offset.
     */
    public void show() {
        if (contentView == null) {
            return;
        }
        if (popupWindow != null) {
            popupWindow.showAtLocation(
                    contentView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
        }

        if (contentView != null) {
            contentView.startAnimation(slideInFromTop);
        }
    }

    public void showAtGravity(int gravity) {
        if (contentView == null) {
            return;
        }
        if (popupWindow != null) {
            popupWindow.showAtLocation(
                    contentView, gravity, 0, 0);
        }

        if (contentView != null) {
            contentView.startAnimation(slideInFromTop);
        }
    }

    /**
     * x and y offset the window from the top-centre position that gravity gives.
     */
    public void showAtOffset(int x, int y) {
        if (contentView == null) {
            return;
        }
        if (popupWindow != null) {
            popupWindow.showAtLocation(
                    contentView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, x, y);
        }

        if (contentView != null) {
            contentView.startAnimation(slideInFromTop);
        }
    }

    /**
     * Uses anchorView's window instead of the content view; unlike show, it does not return early
     * when the content view is null.
     */
    public void showAtView(View anchorView) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(
                    anchorView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
        }

        if (contentView != null) {
            contentView.startAnimation(slideInFromTop);
        }
    }

    /**
     * Same as showAtView, but the caller chooses the gravity.
     */
    public void showAtViewGravity(View anchorView, int gravity) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(
                    anchorView, gravity, 0, 0);
        }

        if (contentView != null) {
            contentView.startAnimation(slideInFromTop);
        }
    }

    /**
     * Shows below anchorView, moved by the given offsets.
     */
    public void showDropDown(View anchorView, int xOffset, int yOffset) {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(
                    anchorView, xOffset, yOffset);
        }

        if (contentView != null) {
            contentView.startAnimation(slideInFromTop);

        }
    }

    /**
     * With TOP|LEFT gravity, x and y count from the top-left corner.
     */
    public void showAtTopLeft(int x, int y) {
        if (contentView == null) {
            return;
        }
        if (popupWindow != null) {
            popupWindow.showAtLocation(
                    contentView, Gravity.TOP | Gravity.LEFT, x, y);
        }

        if (contentView != null) {
            contentView.startAnimation(slideInFromTop);
        }
    }

    /**
     * Gravity TOP alone; x and y offset from that position.
     */
    public void showAtTop(int x, int y) {
        if (contentView == null) {
            return;
        }
        if (popupWindow != null) {
            popupWindow.showAtLocation(
                    contentView, Gravity.TOP, x, y);
        }

        if (contentView != null) {
            contentView.startAnimation(slideInFromTop);
        }
    }

    /**
     * Slides in from the bottom and sets the given activity's alpha to 0.618; this activity may be
     * another one than the activity dimmed in the constructor.
     */
    public void showWithDim(Activity activity, int gravity) {
        if (contentView == null) {
            return;
        }
        if (popupWindow != null) {
            popupWindow.showAtLocation(contentView, gravity, 0, 0);
        }

        if (contentView != null) {
            contentView.startAnimation(slideInFromBottom);
        }
        setWindowAlpha(activity, 0.618f);
        // Replaces the dismiss listener set in the constructor: on dismissal the given activity's
        // alpha goes to 1.0, then onPopupDismissed restores the saved state and calls the stored
        // dismissListener.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(activity, 1.0f);
                onPopupDismissed();
            }
        });

    }

    /**
     * Sets focus on both windows; the null check covers calls made before the inner window exists.
     */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        if (popupWindow == null) {
            return;
        }
        popupWindow.setFocusable(focusable);
    }

    /**
     * Kept here instead of being installed on either window; onPopupDismissed calls it after
     * restoring the activity.
     */
    OnDismissListener dismissListener = null;
    @Override
    public void setOnDismissListener(OnDismissListener dismissListener) {
        if (popupWindow == null) {
            return;
        }
        this.dismissListener = dismissListener;

    }

    /**
     * The inner window gets the value first, then this outer window.
     */
    @Override
    public void setOutsideTouchable(boolean touchable) {
        if (popupWindow == null) {
            return;
        }
        popupWindow.setOutsideTouchable(touchable);
        super.setOutsideTouchable(touchable);

    }

    View.OnKeyListener keyListener = null;

    /**
     * Shows in anchorView's window at x, y from its top left corner.
     */
    public void showAtAnchor(View anchorView, int x, int y) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, x, y);
        }

        if (contentView != null) {
            contentView.startAnimation(slideInFromTop);
        }
    }

    /**
     * Same as showWithDim.
     */
    public void showInActivity(Activity activity, int gravity) {
        showWithDim(activity, gravity);
    }


    /**
     * Sets both the inner window and this one (PopupWindow's own constructor calls this before
     * the inner window exists).
     */
    @Override
    public void setTouchable(boolean touchable) {
        super.setTouchable(touchable);
        if (popupWindow != null) {
            popupWindow.setTouchable(touchable);
        }
    }

    /**
     * Sets the width on both windows, skipping the inner one while it is null.
     */
    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        if (popupWindow != null) {
            popupWindow.setWidth(width);
        }
    }

    /**
     * Sets the height on both windows, skipping the inner one while it is null.
     */
    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        if (popupWindow != null) {
            popupWindow.setHeight(height);
        }
    }
}
