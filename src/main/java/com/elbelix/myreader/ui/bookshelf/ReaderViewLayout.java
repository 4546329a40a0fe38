/*
 * The root view group: an optional ad banner sits on top and the reader surface fills the rest.
 * Ads are created, measured and laid out only when adsDisabled is false and the book database is
 * not ready. With adsDisabled initialised to true and not changed in this class, the surface takes
 * the full size. applySettings stores night mode, status and toolbar locations from properties and
 * requests a layout; these values leave the sizes unchanged. computeScroll advances the reader's
 * fling whenever the view computes its scroll.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.graphics.Rect;
import android.view.ViewGroup;

import com.elbelix.myreader.common.ScreenUtils;

public class ReaderViewLayout extends ViewGroup implements Settings {
	/** Ads View Disabled */
	private boolean adsDisabled = true;
	/** The reader view ads layout. */
	private ReaderViewAdsView adsView;
	private ReaderView readerView;
	private ReaderViewActivity activity;

	private int statusLocation;
	private boolean showToolbar;
	private boolean nightMode;
	private int toolbarLocation;
	private @SuppressWarnings("unused") boolean toolbarFullscreenHide;

	public ReaderViewLayout(ReaderViewActivity activity, ReaderView readerView) {
		super(activity);
		this.activity = activity;
		this.readerView = readerView;
		// The ad view is built only under the same condition that adds it below and that onMeasure
		// tests.
		if(!activity.isBookDatabaseReady() && !adsDisabled) {
			adsView = new ReaderViewAdsView(activity);
		}
		// 如果不需要，可移除
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		
		// 是否加载广告
		if (!activity.isBookDatabaseReady() && !adsDisabled) {
			if (adsView != null) { 
				addView(adsView);
			}
		}
		// The surface is added after any banner, and it is made focusable in touch mode as well so
		// it can take focus from touch.
		addView(readerView.getSurface());
		readerView.getSurface().setFocusable(true);
		readerView.getSurface().setFocusableInTouchMode(true);
	}
	
	public void destroyAds() {
		if (adsView != null) {
			adsView.destroy();
			adsView = null;
		}
	}
	
	public void resumeAds(){
		if (adsView != null) {
			adsView.resume();
		}
	}

	public void applySettings(SettingsProperties props) {
		// Defaults apply when a key is missing: night mode off, status location 1, toolbar
		// location 5 and fullscreen hide on; requestLayout then asks for a new measure and layout
		// pass.
		nightMode = props.getBool("crengine.night.mode", false);
		statusLocation = props.getInt("viewer.status.location", 1);
		toolbarLocation = props.getInt("viewer.toolbar.location2", 5);
		toolbarFullscreenHide = props.getBool("viewer.toolbar.fullscreen.hide", true);
		requestLayout();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (activity != null && activity.readerView != null && activity.readerView.scrollFlinger != null) {
			activity.readerView.scrollFlinger.computeFling2();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed again only when this view's bounds changed.
		if (!changed)
			return;
		new StringBuilder().append("onLayout(").append(l).append(", ").append(t).append(", ").append(r).append(", ")
				.append(b).append("), changed = ").append(changed);
		int w = r - l;
		int h = b - t;
		// the toolbar is not laid out here
		if (toolbarLocation != 0 && showToolbar) {
		}

		// Example: with a 1080 by 1920 frame and a banner, if dpToPx turns 57 into 171 pixels, the
		// banner spans y 0 to 171 and the surface spans y 171 to 1920.
		int adHeight = 0;
		if (!adsDisabled && activity != null && !activity.isBookDatabaseReady()) {
			Rect adFrame = new Rect(0, 0, w, h);
			adHeight = adsView.getBannerHeight();
			adHeight = ScreenUtils.dpToPx(activity, adHeight);
			adFrame.bottom = adHeight;
			adsView.layout(0, 0, w, adHeight);
		}
		// Without a banner, adHeight stays 0 and the surface covers the whole frame.
		readerView.getSurface().layout(0, adHeight, w, h);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view takes the full size given by the specs, whatever their mode.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);

		// the status bar and toolbar are not measured here
		if (statusLocation != 2) {
		}
		if (toolbarLocation != 0 && showToolbar) {
		}

		// The banner is offered the full width at most and unlimited height. Its measured height
		// is then taken from what is left for the surface; for example, 1920 minus 171 leaves at
		// most 1749.
		if (!activity.isBookDatabaseReady() && !adsDisabled) {
			adsView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int adHeight = adsView.getMeasuredHeight();
			h -= adHeight;
		}

		// Both specs are AT_MOST, so the surface may measure smaller, but onLayout still places it
		// over the whole remaining area.
		readerView.getSurface().measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Requests another measure and layout pass after the size changes.
        requestLayout();
    }
}
