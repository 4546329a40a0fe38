// Stand-in for Huawei AppGallery AGD Pro's InteractionListener (not served by any registry here): ad show/click/render callbacks.
package com.huawei.appgallery.agd.agdpro.api;

import android.view.View;

public interface InteractionListener {
    void onAdShow(View view);

    void onAdClicked(View view);

    void onRenderFail(View view, int errCode, String errMsg);

    void onRenderSuccess(View view, float width, float height);
}
