/*
 * Creates a BannerAdController for the LinearLayout with id banner_view_container, found either in
 * an activity's layout or under a given view. It returns null when an input is null or no such
 * view exists.
 */
package com.elbelix.myreader.common;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.elbelix.myreader.R;

public class BannerAdFactory {

    public static BannerAdController createBannerAd(Activity context) {
        if ( context == null) {
            return null;
        }
        // The cast throws ClassCastException if a view with that id is not a LinearLayout.
        LinearLayout container = (LinearLayout)context.findViewById(R.id.banner_view_container);
        if (container != null) {
            return new BannerAdController(context, container);
        } else {
            return null;
        }
    }

    public static BannerAdController createBannerAdFromView(Activity context, View adContainerView) {
        if ( adContainerView == null) {
            return null;
        }
        LinearLayout container = (LinearLayout)adContainerView.findViewById(R.id.banner_view_container);
        // The activity is checked only after the lookup, so a null activity with a valid container
        // view still gives null.
        if (container != null && context != null) {
            return new BannerAdController(context, container);
        } else {
            return null;
        }

    }

    /**
     * Same as createBannerAdFromView.
     */
    public static BannerAdController createBanner(Activity context, View adContainerView) {
        return createBannerAdFromView(context, adContainerView);
    }
}
