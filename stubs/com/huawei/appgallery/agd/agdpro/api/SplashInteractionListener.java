// Stand-in for Huawei AppGallery AGD Pro's SplashInteractionListener (not served by any registry here): the splash ad adds skip and time-over callbacks.
package com.huawei.appgallery.agd.agdpro.api;

public interface SplashInteractionListener extends InteractionListener {
    void onAdSkip();

    void onAdTimeOver();
}
