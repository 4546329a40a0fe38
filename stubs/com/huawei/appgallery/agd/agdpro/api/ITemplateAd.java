// Stand-in for Huawei AppGallery AGD Pro's ITemplateAd (not served by any registry here): a loaded template ad (never produced, since no ad is served).
package com.huawei.appgallery.agd.agdpro.api;

public interface ITemplateAd {
    void setInteractionListener(InteractionListener listener);

    void render();

    void destroy();
}
