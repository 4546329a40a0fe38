/*
 * Shows one policy text in a WebView under a title, both picked from the POLICY_TYPE intent extra.
 * A white-tinted up arrow, a back image in the layout and the back key each close the screen.
 * onCreate reads the extra once into policyType, which then chooses the title and the page to
 * load. Links tapped inside the page are either handed to another app or loaded into the same
 * WebView. The lifecycle overrides only wrap the superclass calls with the imported
 * instrumentation library's begin and end calls.
 */
package com.elbelix.myreader.common;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.TraceManager;
import com.elbelix.myreader.R;
import com.elbelix.myreader.ui.settings.SettingsFragment;

@Instrumented
public class PrivacyPolicyActivity extends AppCompatActivity {

    /**
     * Wraps the drawable with DrawableCompat so the tint also takes effect on older API levels,
     * then tints it with one solid color; Color.parseColor throws IllegalArgumentException for a
     * string it can't parse, so callers pass a literal such as "#FFFFFF".
     */
    private Drawable tintIcon(int resId, String color) {
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(resId));
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(color)));
        return drawable;
    }
    /**
     * Read from the POLICY_TYPE extra in onCreate, -1 when the extra is absent; 1 selects the user
     * agreement, 3 a fixed external page, and any other value the privacy policy.
     */
    private int policyType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Paired with AppInstrumentation.onActivityCreateEnd at the end of this method, so the
        // whole of onCreate, layout inflation and WebView setup included, lies between the two
        // calls.
        TraceManager.startActivityTrace(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol_privacy);

        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // set only when one exists; a tap on it arrives in onOptionsItemSelected as
        // android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(tintIcon(R.mipmap.icons8_back_96, "#FFFFFF"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        policyType = intent.getIntExtra("POLICY_TYPE", -1);
        TextView tvTitle = findViewById(R.id.textViewTitle);
        if (tvTitle != null) {
            // The title has only two cases: 1 shows the user agreement title, and every other
            // value, 3 and -1 included, shows the privacy title.
            if (policyType == 1) {
                tvTitle.setText(getResources().getString(R.string.user_agreement));
            }
            else {
                tvTitle.setText(getResources().getString(R.string.user_privacy));
            }

        }

        // Finishes the activity just as the up arrow and back key do; each view lookup is
        // null-checked, so a layout without this view still works.
        ImageView mImageView = findViewById(R.id.imageViewBack);
        if (mImageView != null) {
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        WebView mWebView = findViewById(R.id.webViewContent);
        if (mWebView != null) {
            mWebView.setVisibility(View.VISIBLE);
            // Initial scale and text zoom are pinned at 100 percent and, with the zoom settings
            // below switched off, the user can't zoom the page.
            mWebView.setInitialScale(100);
            mWebView.getSettings().setTextZoom(100);
            // File and content access, JavaScript and MIXED_CONTENT_ALWAYS_ALLOW let the loaded
            // page read local resources, run scripts and pull HTTP resources into an HTTPS page.
            mWebView.getSettings().setAllowContentAccess(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setBlockNetworkImage(false);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setSupportZoom(false);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // always load from network
            // 1 loads the agreement URL held by SettingsFragment, 3 a fixed web address, and
            // anything else, -1 included, the alternate privacy policy URL from SettingsFragment.
            if(policyType ==1)
                mWebView.loadUrl(SettingsFragment.userAgreementAssetUrl);
            else if(policyType ==3) {
                mWebView.loadUrl("https://dev.mi.com/console/doc/detail?pId=1822");
            }
            else
                mWebView.loadUrl(SettingsFragment.privacyPolicyAssetUrlAlt);

            // Both branches return true, so WebView never handles a navigation itself: a URL with
            // the one hard-coded prefix goes out through ACTION_VIEW to another app, and every
            // other URL is loaded again into this same WebView.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("https://developer.huawei.com/")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient());


        }
        AppInstrumentation.onActivityCreateEnd();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on the up arrow but still returns the superclass result instead of true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity at once and returns true so the key goes no further; other keys
        // get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onStart() {
        // Each lifecycle override places the superclass call between the instrumentation library's
        // Begin and End calls for that stage; onResume and onRestart below follow the same
        // pattern.
        AppInstrumentation.onActivityStartBegin(this.getClass().getName());
        super.onStart();
        AppInstrumentation.onActivityStartEnd();
    }

    @Override
    protected void onResume() {
        AppInstrumentation.onActivityResumeBegin(this.getClass().getName());
        super.onResume();
        AppInstrumentation.onActivityResumeEnd();
    }

    @Override
    protected void onRestart() {
        AppInstrumentation.onActivityRestartBegin(this.getClass().getName());
        super.onRestart();
        AppInstrumentation.onActivityRestartEnd();
    }
}
