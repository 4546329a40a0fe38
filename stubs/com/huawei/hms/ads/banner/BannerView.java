// Stand-in for Huawei HMS Ads' BannerView (not served by any registry here): an empty frame; no banner ad is ever loaded into it.
package com.huawei.hms.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    /**
     * Unlike the real BannerView, this stub has no ad id, size or loadAd calls.
     */
    public BannerView(Context context) {
        super(context);
    }
}
