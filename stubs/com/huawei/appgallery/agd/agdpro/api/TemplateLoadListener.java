// Stand-in for Huawei AppGallery AGD Pro's TemplateLoadListener (not served by any registry here): the load result callback.
package com.huawei.appgallery.agd.agdpro.api;

import java.util.List;

public interface TemplateLoadListener {
    void onAdLoad(List<ITemplateAd> ads);

    void onError(int errorCode, String errMsg);
}
