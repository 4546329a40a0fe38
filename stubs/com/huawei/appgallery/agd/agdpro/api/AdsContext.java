// Stand-in for Huawei AppGallery AGD Pro's AdsContext (not served by any registry here): no ad is served; every load answers onError on the main thread.
package com.huawei.appgallery.agd.agdpro.api;

import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ComponentActivity;

import com.huawei.appgallery.agd.core.api.AdSlot;

public class AdsContext {
    /** Error code reported for every load: no ad to fill the slot. */
    public static final int ERROR_NO_AD = 204;

    private final ComponentActivity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdsContext(ComponentActivity activity) {
        this.activity = activity;
    }

    public void loadBannerAds(AdSlot adSlot, TemplateLoadListener listener) {
        answerNoAd(adSlot, listener);
    }

    public void loadSplashAds(AdSlot adSlot, TemplateLoadListener listener) {
        answerNoAd(adSlot, listener);
    }

    private void answerNoAd(final AdSlot adSlot, final TemplateLoadListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String slot = adSlot == null ? null : adSlot.getSlotId();
                listener.onError(ERROR_NO_AD, "no ad for slot " + slot);
            }
        });
    }
}
