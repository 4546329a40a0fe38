/*
 * A vertical container holding a banner inflated from the top-ads layout, with an ad controller
 * created for it. resume refreshes the ad. destroy releases the ads and drops the activity and
 * layout references, after which resume returns at once. getBannerHeight returns a fixed 57, which
 * ReaderViewLayout converts from dp to pixels.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.elbelix.myreader.R;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.BannerAdFactory;

public class ReaderViewAdsView extends LinearLayout {
	private ReaderViewActivity activity;
	private LinearLayout bannerLayout;
	private BannerAdController bannerHandle;

	public ReaderViewAdsView(ReaderViewActivity activity) {
		super(activity);
		this.activity = activity;
		setOrientation(LinearLayout.VERTICAL);
		bannerLayout = (LinearLayout) LayoutInflater.from(this.activity).inflate(R.layout.readerview_topads, null);
		// The controller is created and the banner added only when inflation returned a layout.
		if (bannerLayout != null && bannerHandle == null) {
			bannerHandle = BannerAdFactory.createBannerAdFromView(this.activity, bannerLayout);
			addView(bannerLayout);
		}
	}

	public void destroy() {
		if (bannerHandle != null) {
			bannerHandle.releaseAds();
			bannerHandle = null;
		}
		activity = null;
		bannerLayout = null;
	}

	public void resume() {
		if (bannerLayout == null) {
			return;
		}

		if (bannerHandle != null) {
			bannerHandle.refreshAd();
		}
	}

	public int getBannerHeight() {
		return 57;
	}
}
