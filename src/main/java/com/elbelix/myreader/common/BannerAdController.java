/*
 * Loads template banner ads for one ad slot and places the first rendered ad view at the top of a
 * given LinearLayout. The constructor builds the ads context and the slot; refreshAd and
 * refreshAdFor start a load, whose callback destroys the previous batch, removes its view and
 * renders the first ad of the new list. releaseAds destroys the ads and drops the view, slot,
 * container and context, so later loads do nothing. If the constructor gets a null argument, every
 * field stays null.
 */
package com.elbelix.myreader.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ComponentActivity;

import com.huawei.appgallery.agd.agdpro.api.AdsContext;
import com.huawei.appgallery.agd.agdpro.api.ITemplateAd;
import com.huawei.appgallery.agd.agdpro.api.InteractionListener;
import com.huawei.appgallery.agd.agdpro.api.TemplateLoadListener;
import com.huawei.appgallery.agd.core.api.AdSlot;
import com.huawei.hms.ads.banner.BannerView;

import app.services.ReaderServiceManager;

import java.util.List;

public class BannerAdController {

    BannerView bannerView = null;

    LinearLayout container = null;
    Context context;

    AdsContext adsContext = null;
    AdSlot adSlot = null;
    List<ITemplateAd> ads = null;

    View adView = null;

    /**
     * The Context is cast to androidx ComponentActivity, so passing any other kind of context
     * throws ClassCastException.
     */
    public BannerAdController(Context activity, LinearLayout container) {
        if ( activity == null || container == null) {
            return;
        }
        this.context = activity;
        this.container = container;

        adsContext = new AdsContext((ComponentActivity) activity);
        // The media extra comes from ReaderServiceManager's personalization setting.
        adSlot = new AdSlot.Builder()
                .slotId("YOUR_AD_SLOT_ID")
                .darkMode(-1)
                .mediaExtra(ReaderServiceManager.getPersonalizeConfig())
                .orientation(1)
                .build();
    }

    /**
     * Does nothing without both the ads context and the slot, which is the case after releaseAds
     * or after a constructor that got null input.
     */
    private void loadAds() {
        if (adsContext != null && adSlot != null) {
            adsContext.loadBannerAds(adSlot, new TemplateLoadListener() {
                @Override
                public void onAdLoad(List<ITemplateAd> templateAdList) {
                    // The previous batch is destroyed unless the callback delivers the very same
                    // list object.
                    if (ads != null && ads != templateAdList) {
                        for (ITemplateAd oldAd : ads) {
                            if (oldAd != null) {
                                oldAd.destroy();
                            }
                        }
                    }
                    // The old view goes before the new ad renders, so the container never shows
                    // two banners from this controller.
                    if (container != null && adView != null) {
                        container.removeView(adView);
                        adView = null;
                    }
                    // The new list replaces the old one even when it is empty, so an empty result
                    // leaves no ad showing.
                    ads = templateAdList;
                    if (templateAdList == null || templateAdList.size() < 1 || ads.get(0) == null ) {
                        return;
                    }
                    ads.get(0).setInteractionListener(new InteractionListener() {
                        @Override
                        public void onAdShow(View view) {
                        }

                        @Override
                        public void onAdClicked(View view) {
                        }

                        @Override
                        public void onRenderFail(View view, int i, String s) {
                        }

                        // The view is stored here, not at load time, because it only exists once
                        // rendering succeeds; index 0 puts it above the container's other
                        // children.
                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            adView = view;
                            if ( container != null && view != null) {
                                container.addView(view, 0);
                            }
                        }
                    });
                    ads.get(0).render();
                }

                @Override
                public void onError(int errorCode, String msg) {
                }
            });
        }
    }

    public void releaseAds() {
        if (ads != null) {
            // Destroys and removes ads from the front and stops at the first null entry.
            while (ads.size() > 0 && ads.get(0) != null) {
                ads.get(0).destroy();
                ads.remove(0);
            }
            ads = null;
        }
        if (container != null) {
            if (adView != null) {
                container.removeView(adView);
                adView = null;
            }
            // The slot is cleared only together with the container.
            adSlot = null;
            container = null;
        }
        context = null;
    }

    /**
     * Same as releaseAds.
     */
    public void destroy() {
        releaseAds();
    }

    public void refreshAd() {
        loadAds();
    }

    /**
     * The activity argument is not used; this loads exactly as refreshAd does.
     */
    public void refreshAdFor(Activity activity) {
        loadAds();
    }
}
