/*
 * Shows a full-screen splash ad and finishes the activity once the ad is over. onCreate builds the
 * ads context and the slot settings, and onStart requests ads. The load callback attaches an
 * interaction listener to the first ad and renders it, and a successful render adds the ad view to
 * the splash container. A click, a skip, a timeout, a render failure, a load error, an empty
 * result or a thrown exception each lead to skipSplash. onDestroy destroys the first ad if the
 * list is still held.
 */
package com.elbelix.myreader.common;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.huawei.appgallery.agd.agdpro.api.AdsContext;
import com.huawei.appgallery.agd.agdpro.api.ITemplateAd;
import com.huawei.appgallery.agd.agdpro.api.SplashInteractionListener;
import com.huawei.appgallery.agd.agdpro.api.TemplateLoadListener;
import com.huawei.appgallery.agd.core.api.AdSlot;
import com.elbelix.myreader.R;

import app.services.ReaderServiceManager;

import java.util.List;

public class SplashActivity extends AppCompatActivity
{
    private AdsContext adsContext;
    /**
     * 广告位参数配置
     */
    private AdSlot adSlot;
    /**
     * 为true时，页面再次回到前台会直接关闭开屏页
     */
    private boolean canJump = false;
    /**
     * 广告容器，开屏广告通过加载展示到这个布局上
     */
    private RelativeLayout splashLayout;
    /**
     * 开屏广告对象
     */
    List<ITemplateAd> templateAds;

    Context context = null;

    /**
     * 开屏广告数据加载，加载成功，展示广告，并进行相关的广告事件监听
     */
    private void loadSplashAd() {
        try {
            // Each onStart call makes a new request, so ads are loaded again whenever the activity
            // is started again.
            this.adsContext.loadSplashAds(adSlot, new TemplateLoadListener() {
                /**
                 * 广告加载成功，展示广告
                 */
                @Override
                public void onAdLoad(List<ITemplateAd> ads) {
                    // The list is kept in a field so the listener callbacks and onDestroy can
                    // destroy the first ad later.
                    templateAds = ads;
                    // A null list, an empty list or a null first entry ends the splash without
                    // showing anything.
                    if (ads == null || (ads != null && ads.size() < 1) || ((templateAds.get(0)) == null)) {
                        skipSplash();
                        return;
                    }

                    // Only the first ad of the list is shown and handled.
                    templateAds.get(0).setInteractionListener(new SplashInteractionListener() {
                        @Override
                        public void onAdClicked(View view) {
                            //广告被点击，开屏广告页面会消失。
                            if (null != templateAds && templateAds.size() > 0) {
                                // The list is destroyed and nulled before finishing, so onDestroy
                                // does not destroy the same ad a second time.
                                templateAds.get(0).destroy();
                                templateAds = null;
                            }
                            SplashActivity.this.skipSplash();
                        }

                        @Override
                        public void onAdShow(View view) {
                            //广告展示时回调
                        }

                        @Override
                        public void onAdSkip() {
                            if (null != templateAds && templateAds.size() > 0) {
                                templateAds.get(0).destroy();
                                templateAds = null;
                            }
                            //广告被关闭，开屏广告页面会消失。
                            SplashActivity.this.skipSplash();
                        }

                        @Override
                        public void onAdTimeOver() {
                            if (null != templateAds && templateAds.size() > 0) {
                                templateAds.get(0).destroy();
                                templateAds = null;
                            }
                            //广告结束，开屏广告页面会消失。
                            SplashActivity.this.skipSplash();
                        }

                        @Override
                        public void onRenderFail(View view, int errCode, String errMsg) {
                            if (null != templateAds && templateAds.size() > 0) {
                                templateAds.get(0).destroy();
                                templateAds = null;
                            }
                            //渲染失败，开屏广告页面会消失。
                            SplashActivity.this.skipSplash();
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            //广告渲染成功，添加到广告容器中。
                            splashLayout = (RelativeLayout) findViewById(R.id.splashad_layout);
                            if (splashLayout == null || view == null) {
                                return;
                            }
                            splashLayout.addView(view);
                        }
                    });

                    if (templateAds != null || (templateAds != null && templateAds.size() >= 1) || ((templateAds.get(0)) != null)) {
                        templateAds.get(0).render();
                    }

                }

                /**
                 * 广告加载失败
                 * @param errorCode 错误码
                 * @param errMsg 错误信息
                 */
                @Override
                public void onError(int errorCode, String errMsg) {
                    // A failed load ends the splash at once.
                    SplashActivity.this.skipSplash();
                }
            });
        } catch (Exception e) {
            // A failure thrown while starting the request is handled the same way as a load error.
            SplashActivity.this.skipSplash();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Inflated with no parent and set as the whole content view; the ad container is later
        // found in it by id.
        RelativeLayout splashadContainerLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_splash, null);
        setContentView(splashadContainerLayout);
        // The ads context and the slot must exist before onStart, which sends the request with
        // them.
        adsContext = new AdsContext(this);
        // 初始化广告位参数配置
        adSlot=new AdSlot.Builder()
                // 广告位id
                .slotId("YOUR_AD_SLOT_ID")
                // 可选，广告的深浅色模式
                .darkMode(-1)
                // 可选，个性化推荐参数
                .mediaExtra(ReaderServiceManager.getPersonalizeConfig())
                // 可选，是否禁用SDK自带的开屏广告倒计时
                .disableSdkCountDown(false)
                .build();
    }
    @Override
    protected void onDestroy() {
        // 释放广告对象，避免内存泄漏
        if (templateAds != null) {
            if (templateAds.size() > 0) {
                templateAds.get(0).destroy();
            }
            templateAds = null;
        }
        adsContext = null;
        adSlot = null;
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed, so these keys do not reach default handling while the splash
        // shows; every other key does.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause clears canJump, so on entry it is true only if onResume already ran with no
        // pause since; the first resume only sets it.
        if (canJump) {
            tryJumpNext();
        }
        canJump = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadSplashAd();
    }

    public void skipSplash() {
        // Finishes this activity only; no other screen is started here.
        finish();
    }

    private void tryJumpNext() {
        // Finishes when canJump is set and otherwise sets it, so a second call in a row finishes.
        if (canJump) {
            skipSplash();
        } else {
            canJump = true;
        }
    }
}
