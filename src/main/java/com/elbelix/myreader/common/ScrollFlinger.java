/*
 * Drives a fling of the reader view's content with an OverScroller. fling starts the scroller from
 * a start position and velocity within the given bounds. Each computeFling2 call then advances it
 * and scrolls the content by the change since the previous call. lastXOffset and lastYOffset carry
 * the last scroller position between calls, so fling must run before computeFling2 for the deltas
 * to start from the right point. When the scroller stops on its own while isFlingingFlag is set,
 * the reader view is told the fling finished. abortFling and finishFling clear the flag first, so
 * that notice is skipped after them.
 */
package com.elbelix.myreader.common;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.OverScroller;

import com.elbelix.myreader.ui.bookshelf.ReaderView;
import com.elbelix.myreader.ui.bookshelf.ReaderViewActivity;

public class ScrollFlinger {

    // true while a fling is running
    private boolean isFlingingFlag;
    private boolean isFinishingFlag;
    private float lastXOffset, lastYOffset;
    private int startX, startY;

    private OverScroller scroller;

    // animator for smooth scrolling, cancelled together with pending flings
    private ValueAnimator animator;

    private ReaderView readerView;

    public ScrollFlinger(ReaderView readerView) {
        isFlingingFlag = false;
        isFinishingFlag = false;


        startX = 0;
        startY = 0;
        lastXOffset = 0.0f;
        lastYOffset = 0.0f;

        this.readerView = readerView;
        createScroller();
    }

    /**
     * The scroller is created only when the reader view, its activity and its layout context all
     * exist. Otherwise it stays null, and fling tries again (the layout may come later than the
     * reader view).
     */
    private void createScroller() {
        if(readerView != null)
        {
            ReaderViewActivity activity = readerView.readerViewActivity;
            if(activity != null)
            {
                View layout = activity.readerViewLayout;
                if(layout != null && layout.getContext() != null)
                {
                    scroller = new OverScroller(readerView.readerViewActivity.readerViewLayout.getContext());
                }
            }
        }
    }

    /**
     * Called from computeFling2 only after it has cleared isFlingingFlag, so it runs once per
     * fling that ends on its own; it hides the handles before reporting the end.
     */
    private void resetHandles() {

        AppLogger.logMessage(SystemModule.MODULE_FSM_DEBUG, "FlingDebug: hideHandle");
        if (readerView!= null) {

            readerView.hideHandles();
            readerView.onFlingFinished();
        }

    }

    public void computeFling2() {

        // Returns false once the fling has come to rest or was forced to finish. Without a
        // scroller there is no fling to advance.
        if (scroller != null && scroller.computeScrollOffset()) {

            int currentX = scroller.getCurrX();
            int currentY = scroller.getCurrY();

            AppLogger.logMessage(SystemModule.MODULE_PAGE_FLIP,
                    "computeFling(): newScrollMode1: " +
                    "currentX = "  + currentX + ", currentY = " + currentY);

            AppLogger.logMessage(SystemModule.MODULE_PAGE_FLIP,
                    "computeFling(): newScrollMode1: " +
                    "lastXOffset = "  + lastXOffset + ", lastYOffset = " + lastYOffset);

            // Scroller positions are absolute, so the content moves by the change since the last
            // call: a last Y of 100 and a current Y of 130 scroll it by 30. The stored float
            // offsets are cut to int before subtracting.
            int dstX = currentX - (int)lastXOffset;
            int dstY = currentY - (int)lastYOffset;
            lastXOffset = currentX;
            lastYOffset = currentY;

            AppLogger.logMessage(SystemModule.MODULE_PAGE_FLIP,
                    "computeFling(): newScrollMode2: " +
                    "dstX = "  + dstX + ", dstY = " + dstY);

            AppLogger.logMessage(SystemModule.MODULE_PAGE_FLIP,
                    "computeFling(): newScrollMode2: " +
                    "lastXOffset = "  + lastXOffset + ", lastYOffset = " + lastYOffset);

            if(readerView != null)
            {
                if(dstX != 0 || dstY != 0) {
                    readerView.scrollContentBy(dstX, dstY);
                }
                else
                {
                    // On a call where the content did not move, the layout is still asked to
                    // redraw.
                    invalidateView();
                }
            }
            else
            {
                invalidateView();
            }

        } else if (isFlingingFlag) {
            // Reached when the scroller is finished or missing; clearing the flag before
            // resetHandles keeps the finish handling from running twice.
            AppLogger.logMessage(SystemModule.MODULE_FSM_DEBUG, "FlingDebug: finished");
            // the fling has finished
            isFlingingFlag = false;
            resetHandles();
        }

    }

    public void invalidateView()
    {

        if( readerView != null)
        {
            if(readerView.readerViewActivity != null)
            {

                if(readerView.readerViewActivity.readerViewLayout != null)
                {
                    readerView.readerViewActivity.readerViewLayout.postInvalidate();
                }
            }
        }
    }

    public boolean isFlinging() {
        // Either flag counts; abortFling and finishFling clear isFlingingFlag but not
        // isFinishingFlag.
        return isFlingingFlag || isFinishingFlag;
    }

    public void fling(int currentX, int currentY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY) {


        // This also clears isFlingingFlag through finishFling, so the flag must be set after this
        // call and not before.
        cancelAnimation();

        isFlingingFlag = true;

        // Seeding the last offsets with the start position makes the first computeFling2 delta
        // relative to where the fling begins.
        lastXOffset = currentX;
        lastYOffset = currentY;

        AppLogger.logMessage(SystemModule.MODULE_PAGE_FLIP,
                "computeFling(): newScrollMode0: " +
                "lastXOffset = " + lastXOffset + ", lastYOffset = " + lastYOffset);

        AppLogger.logMessage(SystemModule.MODULE_PAGE_FLIP,
                "computeFling(): newScrollMode0: " +
                "minY = " + minY + ", maxY = " + maxY);

        // Let's start the fling!
        if(scroller == null)
        {
            // The scroller stays null if the layout was missing when this object was made; if it
            // is still null, no fling starts, yet isFlingingFlag stays set.
            createScroller();
        }
        if(scroller != null)
        {
            scroller.fling(currentX, currentY, velocityX, velocityY, minX, maxX, minY, maxY);
            invalidateView();
        }
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        // all pending flings must also be cancelled
        finishFling(false);
    }

    /**
     * Unlike finishFling, it hides the handles whenever the reader view exists; neither method
     * calls onFlingFinished.
     */
    public void abortFling() {
        // a fling operation is interruptable
        isFlingingFlag = false;

        if(scroller != null)
        {
            scroller.forceFinished(true);
        }

        if( readerView!= null) {
            readerView.hideHandles();
        }
    }

    /**
     * doAnimation only decides whether the handles are hidden; cancelAnimation passes false, so
     * cancelling leaves them as they are.
     */
    public void finishFling(boolean doAnimation) {
        isFlingingFlag = false;

        if(scroller != null) scroller.forceFinished(true);

        if( readerView!= null && doAnimation) {
            readerView.hideHandles();
        }
    }



}
