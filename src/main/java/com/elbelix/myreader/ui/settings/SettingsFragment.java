/*
 * Builds the reader's settings screen as a ListView whose rows come, in order, from the
 * settingTypes list; SettingsAdapter draws each row and the item-click listener in
 * setupSettingList turns some rows into popups or actions. Row state is read from the
 * SettingsProperties store that onCreate obtains from SettingsManager, or from PreferenceStore for
 * a few app-wide flags. Each setter writes its key and then asks SettingsManager to apply the
 * whole store. Popups for font face, font size, page margin, line spacing, dictionary and
 * translator edit values on screen, save them when their back arrow is pressed, and then call
 * setupSettingList so the list redraws with the new values. onCreate must run before the list is
 * drawn, because it fills settingTypes and settingsStore, which the adapter and every getter
 * depend on.
 */
package com.elbelix.myreader.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.AppVersionUtil;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.BannerAdFactory;
import com.elbelix.myreader.common.BaseTabLayout;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.ui.bookshelf.BookMangler;
import com.elbelix.myreader.ui.bookshelf.ReaderSettingsDialog;
import com.elbelix.myreader.ui.bookshelf.SettingsManager;
import com.elbelix.myreader.ui.bookshelf.SettingsProperties;
import app.services.ReaderServiceManager;
import app.store.AppUpdateChecker;
import app.store.IapHelper;
import app.store.SettingsViewModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SettingsFragment extends Fragment {

    /**
     * Remote help pages loaded by loadHelpPage for the manual and FAQ tabs. The help WebView sets
     * LOAD_NO_CACHE, so each tab switch fetches the page again. onCreate reassigns manualUrl to
     * the same text, so any change to the manual address must be made in both places.
     */
    private static String manualUrl = "https://www.help.example/page103?_l=zh_CN";
    /**
     * Public, non-final asset URLs for the agreement and privacy tabs. loadHelpPage checks them
     * for null before loading and, if one it checks is null, renders a string resource inside
     * privacyHeadHtml instead, so clearing one of these fields from elsewhere changes which
     * content a tab shows.
     */
    public static String userAgreementAssetUrl = "file:///android_asset/privacy/page104.html";
    public static String privacyPolicyAssetUrl = "file:///android_asset/privacy/page105.html";
    public static String privacyPolicyAssetUrlAlt = "file:///android_asset/privacy/page108.html";
    public static String privacyPolicyAssetUrlBackup = "file:///android_asset/privacy/page109.html";
    private static String faqUrl = "https://www.help.example/page107?_l=zh_CN";

    private SettingsViewModel viewModel;
    private ListView settingsList;
    /**
     * Replaced by a fresh instance each time setupSettingList runs; the click listener reads rows
     * through whichever instance is current.
     */
    private SettingsAdapter settingsAdapter;
    /**
     * Ordered row model: a row's index here is the ListView position that SettingsAdapter.getItem
     * and the click handler resolve. onCreate fills it, and rebuildSettingList refills it after a
     * purchase. The list is null until onCreate runs, which is why rebuildSettingList returns
     * early on null.
     */
    protected List<AppSettingType> settingTypes;

    private View fragmentView;
    /**
     * Host activity. Both onAttach overloads set it, and onCreate and onCreateView set it again
     * from getActivity(). Almost every resource lookup, inflation and PreferenceStore call in this
     * class goes through this field instead of calling getActivity() each time.
     */
    private Activity activity;
    /**
     * Created in onCreate with a null first argument and the host FragmentActivity; applySettings
     * on it is the single path by which every setter here pushes changed values out.
     */
    private SettingsManager settingsManager;
    /**
     * Key/value store read by all getters and written by all setters in this class. Keys are plain
     * strings, so a key that is spelled differently in a getter and in its setter would silently
     * split into two settings.
     */
    private SettingsProperties settingsStore;
    /**
     * Banner created in onCreateView only for non-pro users and only once per fragment instance;
     * onDestroy destroys it and clears the field so that a later onCreateView may create a new
     * one.
     */
    private BannerAdController backgroundTaskHandle;

    /**
     * Starts at 160 and is overwritten in onCreate with DisplayMetrics.densityDpi read by
     * reflection; if that lookup throws, the 160 stays.
     */
    private int screenDensity = 160;

    /**
     * Factor from a listed font size to the pixel size of the preview text in FontOptionAdapter.
     * It equals the factor between displayed and stored font size, so an entry of 18 previews at
     * 36 px, and choosing it stores 36.
     */
    private int fontSizeScale = 2;

    /**
     * Views of the dictionary popup that is currently open. They are assigned each time that popup
     * is built, and its switch and back listeners read them when they fire, so they always point
     * into the latest popup.
     */
    TextView appIdLabel = null;
    EditText appIdInput = null;
    TextView passwordLabel = null;
    EditText passwordInput = null;

    /**
     * Same role as the dictionary fields above, but for the translator popup. Both popups inflate
     * the same layout and look up the same view ids, so each popup keeps its views in its own set
     * of fields.
     */
    TextView translatorAppIdLabel = null;
    EditText translatorAppIdInput = null;
    TextView translatorPasswordLabel = null;
    EditText translatorPasswordInput = null;

    /**
     * Working copies of the custom-account switches. They are seeded from settingsStore when a
     * popup opens and updated on each toggle, and they reach the store only when the popup's back
     * arrow is pressed; toggling and then leaving by another route leaves the store unchanged.
     */
    boolean dictionaryCustomEnabled = false;
    boolean translatorCustomEnabled = false;

    /**
     * One option adapter per list popup. Each is recreated when its popup opens; its back listener
     * reads the selected value from the field instead of a local variable.
     */
    private FontOptionAdapter fontFaceAdapter = null;
    private FontOptionAdapter fontSizeAdapter = null;
    private FontOptionAdapter pageMarginAdapter = null;
    private FontOptionAdapter interlineAdapter = null;

    // Head used when the user agreement or privacy policy is rendered from string resources
    private String privacyHeadHtml = "<head>\n"
            + "    <meta charset=\"utf-8\" />\n"
            + "    <meta name=\"generator\" content=\"pandoc\" />\n"
            + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=yes\" />\n"
            + "    <style type=\"text/css\">\n"
            + "      code{white-space: pre-wrap;}\n"
            + "      span.smallcaps{font-variant: small-caps;}\n"
            + "      span.underline{text-decoration: underline;}\n"
            + "      div.column{display: inline-block; vertical-align: top; width: 50%;}\n"
            + "      body{background-color:#E7EBEE;}\n"
            + "      h1,h2,h3{color:#004D90; font-size:14pt}\n"
            + "  </style>\n"
            + "</head>";

    /**
     * Ascending sizes from 9 to 340: every integer up to 40, then wider steps. The font-size popup
     * builds its options from ReaderSettingsDialog.fontSizes, not from this array.
     */
    static final int[] fontSizeValues = {
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
            30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 42, 44, 48, 52, 56, 60, 64, 68, 72, 78, 84,
            90, 110, 130, 150, 170, 200, 230, 260, 300, 340
    };

    /**
     * Cached swatch index from 0 to 3, loaded from the store in onCreate. The swatch click
     * listeners compare against it so that tapping the swatch that is already selected writes
     * nothing.
     */
    private int backgroundColorIndex = 0;

    /**
     * Each setter here follows the same two steps: write one key into settingsStore, then pass the
     * whole store to applySettings with the same fixed arguments. Writing a key without that call
     * leaves the change unapplied until some other setter runs.
     */
    private void setTrackballDisabled(boolean state) {
        settingsStore.setBoolean("app.trackball.disabled", state);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    /**
     * Scroll mode and page mode share one int key. true (scroll) stores 0 and false stores 1, and
     * isScrollModeEnabled treats anything other than 1 as scroll, so an unset key (default 1)
     * reads as page mode.
     */
    private void setPageViewMode(boolean state) {
        settingsStore.setInt("crengine.page.view.mode", !state ? 1 : 0);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    /** Restarts MainActivity and finishes the current activity.
     */
    private void openMainActivity() {
        // getActivity() returns null once the fragment is detached, so without this guard both the
        // Intent constructor argument and finish() would fail. The new MainActivity starts before
        // the current one finishes.
        if(!isAdded()) {
            return;
        }
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Writes and applies the type at once. The translator popup calls this from its radio-button
     * listeners as soon as a choice is checked, not when the popup closes. Type 1 is the default
     * read by getTranslatorType; 2 is the other choice.
     */
    private void setTranslatorType(int translatorType) {
        settingsStore.setInt("myreader.customer.translator.type", translatorType);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    /**
     * Offline TTS lives in PreferenceStore rather than settingsStore, so unlike the other setters
     * this one makes no applySettings call.
     */
    private void setOfflineTtsEnabled(Context context, boolean state) {
        PreferenceStore.setOfflineTtsEnabled(context, state);
    }

    private boolean isImageCheckEnabled() {
        // The key is spelled exactly as setImageCheckEnabled writes it; both must change together.
        // The default is off.
        return settingsStore.getBoolean("crengine.doc.ckeckimage.enabled", false);
    }

    /**
     * Maps a 0 to 255 level onto the 0.0 to 1.0 range of the window's screenBrightness. For
     * example, 128 gives 128 / 255 ≈ 0.502. Only this activity's window changes, not the system
     * setting, and the value is not stored here; the seek bar stores it when tracking stops.
     */
    private void setScreenBrightness(int brightness) {
        Activity activity = getActivity();
        Window mWindow = activity.getWindow();
        WindowManager.LayoutParams mParams = mWindow.getAttributes();
        // The cast to float comes before the division; without it, integer division would turn
        // every level below 255 into 0.
        float slide = (float) brightness / 255;
        mParams.screenBrightness = slide;
        mWindow.setAttributes(mParams);
    }

    private boolean isLinkCheckEnabled() {
        return settingsStore.getBoolean("crengine.doc.ckecklink.enabled", false);
    }

    private int getFontSize() {
        // The stored size is twice the size shown to the user: the default 48 is listed as 24, and
        // the font-size popup stores 2 × the chosen entry.
        return settingsStore.getInt("crengine.font.size", 48);
    }

    private String getDefaultFontFace() {
        // Unlike the credential getters, no default is passed, so what an unset face returns
        // depends on SettingsProperties; populateFontFaceOptions guards for null and for empty
        // text.
        return settingsStore.getProperty("font.face.default");
    }

    private int getInterlineSpace() {
        // The value is a percentage; the default 100 is shown as 1.0.
        return settingsStore.getInt("crengine.interline.space", 100);
    }

    private int getPageMarginLeft() {
        // Only the left margin is read, both for the list row and as the popup's preselected
        // value. setPageMargins writes the same value to all four sides, so left stands for the
        // rest as long as they are only set there.
        return  settingsStore.getInt("crengine.page.margin.left", 80);
    }

    private String getDictionaryAppId() {
        // Defaults to the empty string, so the app-id field in the dictionary popup shows blank
        // when nothing was saved.
        return settingsStore.getProperty("myreader.customer.dictionary.appid", "");
    }

    private boolean isDictionaryCustomEnabled() {
        return settingsStore.getBoolean("myreader.customer.dictionary.enabled", false);
    }

    private String getDictionaryPassword() {
        // Read into the password field of the dictionary popup when custom settings are on; the
        // empty default leaves that field blank.
        return settingsStore.getProperty("myreader.customer.dictionary.passwd", "");
    }

    private String getTranslatorAppId() {
        // Same pattern as the dictionary getters, under the translator keys; the translator popup
        // fills its app-id field from this.
        return settingsStore.getProperty("myreader.customer.translator.appid", "");
    }

    private String getTranslatorPassword() {
        return settingsStore.getProperty("myreader.customer.translator.passwd", "");
    }

    private boolean isTranslatorCustomEnabled() {
        return settingsStore.getBoolean("myreader.customer.translator.enabled", false);
    }

    private boolean isEmbeddedBackgroundEnabled() {
        // The default is on.
        return settingsStore.getBoolean("crengine.background.color.enable", true);
    }

    // flag on whether we enable embedded styles (default) or not.
    private boolean isEmbeddedStylesEnabled() {
        return settingsStore.getBoolean("crengine.doc.embedded.styles.enabled", true);
    }

    private boolean isEmbeddedFontsEnabled() {
        return settingsStore.getBoolean("crengine.doc.embedded.fonts.enabled", true);
    }

    private boolean isKerningEnabled() {
        // Off by default. The kerning row appears only in the list that onCreate builds;
        // rebuildSettingList leaves it out.
        return settingsStore.getBoolean("font.kerning.enabled", false);
    }

    private boolean isImportCopyEnabled() {
        // Read and written only by the import-copy row, which neither onCreate nor
        // rebuildSettingList adds to settingTypes.
        return settingsStore.getBoolean("myreader.import.copy.enabled", false);
    }

    private boolean isLegacyRenderingEnabled() {
        // The key is spelled exactly as setLegacyRenderingEnabled writes it; both must change
        // together.
        return settingsStore.getBoolean("crengine.legacy.rending.mode.enable", false);
    }

    private boolean isNightMode() {
        return settingsStore.getBoolean("crengine.night.mode", false);
    }

    private int getScreenBrightness() {
        // -1 marks "never chosen in this app". In that case the system brightness is read, with
        // 125 used if the system has none; otherwise the saved level is returned. If the saved
        // level differs from the system level, it is pushed to the window first, so drawing the
        // brightness row also brings the screen back to the saved level.
        int brightness = settingsStore.getInt("app.screen.backlight", -1);
        if (-1 == brightness) {
            brightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
        } else {
            int savedBrightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
            if(savedBrightness != brightness) {
                setScreenBrightness(brightness);
            }
        }
        return brightness;
    }

    private boolean isTrackballDisabled() {
        // Backs the screen-lock row: the switch is checked when this returns true, and toggling it
        // calls setTrackballDisabled with the new state.
        return settingsStore.getBoolean("app.trackball.disabled", false);
    }

    private void rebuildSettingList() {
        // Called from onActivityResult after a purchase. The list is cleared and refilled in
        // place, so the adapter created right after by setupSettingList sees the new rows.
        if (settingTypes == null) {
            return;
        }
        settingTypes.clear();
        // isProVersion is checked again here, so the upgrade row is left out once PreferenceStore
        // reports pro.
        if(!isProVersion()) {
            settingTypes.add(AppSettingType.APP_SETTING_TYPE_UPGRADE_PRO);
        }
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_UPDATE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_CONTACT);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_MANUAL);
        // isPersonalizedAdAvailable always returns false, so this list never gets the
        // personalized-ad row. This differs from onCreate, which adds that row for non-pro users.
        if(isPersonalizedAdAvailable()) {
            settingTypes.add(AppSettingType.APP_SETTING_TYPE_MIMO_PERSONALIZEDAD_ENABLE);
        }
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_BACKGROUNDCOLOR);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_EMBEDDEDCSS_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_EMBEDDED_BACKGROUND_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_LEGACY_RENDING_MODE_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_CHECKLINK_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_IMGZOOM_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_SCROLL_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_TRANSLATOR);

        // The offline TTS row is added only while ReaderServiceManager reports itself available;
        // onCreate adds the same row without this check.
        if(ReaderServiceManager.getInstance().isAvailable()) {
            settingTypes.add(AppSettingType.APP_SETTING_TYPE_OFFLINE_TTS);
        }
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_VIEW_GROUP_TITLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_DEFAUT_FONTTYPE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_DEFAULT_FONTSIZE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_DEFAULT_PAGEMARGIN);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_DEFAULT_INTERLINESPACE);
    }

    private boolean isScrollModeEnabled() {
        // The default 1 makes an unset key read as page mode. Worked example:
        // setPageViewMode(true) stores 0, and 1 != 0 returns true.
        return 1 != settingsStore.getInt("crengine.page.view.mode", 1);
    }

    private void setNightMode(boolean state) {
        settingsStore.setBoolean("crengine.night.mode", state);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void openAppUpdate() {
        // The activity is passed as both arguments. The update check starts directly from a click
        // on the update row, with nothing shown by this fragment first.
        AppUpdateChecker updateChecker = new AppUpdateChecker(activity, activity);
        updateChecker.checkForUpdate();
    }


    private int getTranslatorType() {
        return settingsStore.getInt("myreader.customer.translator.type", 1);
    }

    private void setupSettingList() {

        // The guard covers calls made before onCreateView has found the ListView.
        if (settingsList == null) {
            return;
        }
        settingsAdapter = new SettingsAdapter();
        settingsList.setAdapter(settingsAdapter);
        settingsAdapter.notifyDataSetChanged();
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked row type chooses the action. Switch and swatch rows do nothing here
                // because their own controls handle changes; only update, contact, upgrade, help
                // and the popup rows act on a click.
                AppSettingType type = settingsAdapter.getItem(position);
                switch (type) {
                    case APP_SETTING_TYPE_BACKGROUNDCOLOR:
                        break;
                    case APP_SETTING_TYPE_SCREENLOCK_ENABLE:
                        break;
                    case APP_SETTING_TYPE_LEGACY_RENDING_MODE_ENABLE:
                        break;
                    case APP_SETTING_TYPE_IMGZOOM_ENABLE:
                        break;
                    case APP_SETTING_TYPE_EMBEDDEDCSS_ENABLE:
                        break;
                    case APP_SETTING_TYPE_EMBEDDED_BACKGROUND_ENABLE:
                        break;
                    case APP_SETTING_TYPE_UPDATE:
                        openAppUpdate();
                        break;
                    case APP_SETTING_TYPE_NIGHTMODE_ENABLE:
                        break;
                    case APP_SETTING_TYPE_SCROLL_ENABLE:
                        break;
                    case APP_SETTING_TYPE_SCREENBRIGHTNESS:
                        break;
                    case APP_SETTING_TYPE_OFFLINE_TTS:
                        break;
                    case APP_SETTING_TYPE_DICTIONARY: {
                        // The popup is anchored to the fragment's root view when it exists and to
                        // the window's decor view otherwise, so it can still show before
                        // fragmentView is set.
                        AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, R.layout.settings_dictionary_translator, true, true);
                        popup.setFocusable(true);
                        if(null != fragmentView) {
                            popup.showAtViewGravity(fragmentView, Gravity.TOP);
                        } else {
                            popup.showAtViewGravity(activity.getWindow().getDecorView(), Gravity.TOP);
                        }
                        TextView title = (TextView) popup.findContentView(R.id.textViewBookOptionsTitle);
                        if (null != title) {
                            title.setText(activity.getResources().getString(R.string.dict_sel));
                        }
                        TextView textViewCustomSettingsTitle = (TextView) popup.findContentView(R.id.textViewEnableCustomerSetting);
                        if(null != textViewCustomSettingsTitle) {
                            textViewCustomSettingsTitle.setText(activity.getResources().getString(R.string.customer_settings));
                        }
                        // Stays false when the layout has no switch, which keeps the credential
                        // fields hidden below; the working flag is then left as it was.
                        boolean customDictionaryEnabled = false;
                        Switch switchCustomSettings = (Switch) popup.findContentView(R.id.switchEnableCustomerSetting);
                        if(null != switchCustomSettings) {
                            customDictionaryEnabled = isDictionaryCustomEnabled();
                            // setChecked runs before the listener is attached, so restoring the
                            // saved state does not fire the listener.
                            switchCustomSettings.setChecked(customDictionaryEnabled);
                            dictionaryCustomEnabled = customDictionaryEnabled;
                            switchCustomSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // The label and input fields are read when the toggle happens,
                                    // not when the listener is created. By then the assignments
                                    // below have run, so this listener sees the views of the popup
                                    // it belongs to.
                                    dictionaryCustomEnabled = isChecked;
                                    if(null != appIdLabel && null != appIdInput) {
                                        if (isChecked) {
                                            appIdLabel.setVisibility(View.VISIBLE);
                                            appIdLabel.setText(activity.getResources().getString(R.string.application_id));
                                            appIdInput.setVisibility(View.VISIBLE);
                                            appIdInput.setText(getDictionaryAppId());
                                            passwordLabel.setVisibility(View.VISIBLE);
                                            passwordLabel.setText(activity.getResources().getString(R.string.application_passwd));
                                            passwordInput.setVisibility(View.VISIBLE);
                                            // Switching custom mode back on reloads the saved
                                            // values, which discards any text typed before the
                                            // switch was turned off.
                                            passwordInput.setText(getDictionaryPassword());
                                        } else {
                                            // GONE removes the fields from the layout; the
                                            // translator popup uses INVISIBLE instead, which keeps
                                            // their space.
                                            appIdLabel.setVisibility(View.GONE);
                                            appIdInput.setVisibility(View.GONE);
                                            passwordLabel.setVisibility(View.GONE);
                                            passwordInput.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                        }
                        // Looked up after the listener is attached; the listener can only fire on
                        // a user toggle, which comes after these assignments.
                        appIdLabel = (TextView) popup.findContentView(R.id.textViewCustomerSettingAppId);
                        appIdInput = (EditText)popup.findContentView(R.id.editTextAppId);
                        if(null != appIdLabel && null != appIdInput) {
                            if (customDictionaryEnabled) {
                                appIdLabel.setVisibility(View.VISIBLE);
                                appIdLabel.setText(activity.getResources().getString(R.string.application_id));
                                appIdInput.setVisibility(View.VISIBLE);
                                appIdInput.setText(getDictionaryAppId());
                            } else {
                                appIdLabel.setVisibility(View.GONE);
                                appIdInput.setVisibility(View.GONE);
                            }
                        }
                        passwordLabel = (TextView) popup.findContentView(R.id.textViewCustomeSettingAppPasswd);
                        passwordInput = (EditText)popup.findContentView(R.id.editTextAppPasswd);
                        if(null != passwordLabel && null != passwordInput) {
                            if (customDictionaryEnabled) {
                                passwordLabel.setVisibility(View.VISIBLE);
                                passwordLabel.setText(activity.getResources().getString(R.string.application_passwd));
                                passwordInput.setVisibility(View.VISIBLE);
                                passwordInput.setText(getDictionaryPassword());
                            } else {
                                passwordLabel.setVisibility(View.GONE);
                                passwordInput.setVisibility(View.GONE);
                            }
                        }
                        ImageView back = (ImageView) popup.findContentView(R.id.imageViewBookOptionsBack);
                        if (null != back) {
                            back.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Credentials are saved only while custom mode is on, so
                                    // turning it off keeps the old id and password in the store.
                                    // The enabled flag is always saved. Each of the three setters
                                    // calls applySettings on its own.
                                    if(dictionaryCustomEnabled) {
                                        String inputAppId = appIdInput.getText().toString();
                                        String inputAppPasswd = passwordInput.getText().toString();
                                        // Neither input is checked for null before getText(); when
                                        // custom mode is on, the switch listener and the lookups
                                        // above are the only places that fill these fields.
                                        setDictionaryAppId(inputAppId);
                                        setDictionaryPassword(inputAppPasswd);
                                    }
                                    setDictionaryCustomEnabled(dictionaryCustomEnabled);
                                    popup.dismiss();
                                    // Redraws the list so the dictionary row's detail text matches
                                    // the saved flag.
                                    setupSettingList();
                                }
                            });
                        }
                    }
                    break;
                    case APP_SETTING_TYPE_TRANSLATOR: {
                        // Same layout as the dictionary popup, always anchored to the decor view
                        // and centred horizontally at the top.
                        AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, R.layout.settings_dictionary_translator, true, true);
                        popup.setFocusable(true);
                        popup.showAtViewGravity(activity.getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        TextView title = (TextView) popup.findContentView(R.id.textViewBookOptionsTitle);
                        if (null != title) {
                            title.setText(activity.getResources().getString(R.string.trans_sel));
                        }
                        ImageView back = (ImageView) popup.findContentView(R.id.imageViewBookOptionsBack);
                        if (null != back) {
                            back.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The custom flag and credentials are saved only when both
                                    // inputs exist; the translator type itself was already saved
                                    // by the radio listeners when it was picked.
                                    if (null != translatorAppIdInput && null != translatorPasswordInput) {
                                        if(translatorCustomEnabled) {
                                            String inputAppId = translatorAppIdInput.getText().toString();
                                            String inputAppPasswd = translatorPasswordInput.getText().toString();
                                            setTranslatorAppId(inputAppId);
                                            setTranslatorPassword(inputAppPasswd);
                                        }
                                        setTranslatorCustomEnabled(translatorCustomEnabled);
                                    }
                                    popup.dismiss();
                                    setupSettingList();
                                }
                            });
                        }
                        // The account block is visible only for type 1; type 2 and any other
                        // stored value hide it with INVISIBLE, which keeps its space in the
                        // layout.
                        int translatortype = getTranslatorType();
                        LinearLayout linearLayoutBaiduCustomSettings = (LinearLayout) popup.findContentView(R.id.linearLayoutBaidu);
                        if (2 == translatortype) {
                            if (null != linearLayoutBaiduCustomSettings) {
                                linearLayoutBaiduCustomSettings.setVisibility(View.INVISIBLE);
                            }
                        } else if (1 == translatortype) {
                            if (null != linearLayoutBaiduCustomSettings) {
                                linearLayoutBaiduCustomSettings.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != linearLayoutBaiduCustomSettings) {
                                linearLayoutBaiduCustomSettings.setVisibility(View.INVISIBLE);
                            }
                        }
                        TextView textViewHint = (TextView) popup.findContentView(R.id.textViewConfigHint);
                        if (null != textViewHint) {
                            // The hint text follows the same rule: type 2 gets its own help
                            // string, and every other value gets the general one.
                            textViewHint.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                            if (2 == translatortype) {
                                textViewHint.setText(activity.getResources().getString(R.string.translator_help_huawei));
                            } else {
                                textViewHint.setText(activity.getResources().getString(R.string.translator_help));
                            }
                        }

                        RadioButton radioButtonTranslatorHuawei = (RadioButton) popup.findContentView(R.id.radioButtonTranslatorHuawei);
                        RadioButton radioButtonTranslatorBaidu = (RadioButton) popup.findContentView(R.id.radioButtonTranslatorBaidu);
                        if (null != radioButtonTranslatorHuawei && null != radioButtonTranslatorBaidu) {
                            // The radio listeners save the type at once through setTranslatorType
                            // and update the same account block and hint as the code above, so the
                            // popup and the store stay in step without waiting for the back arrow.
                            radioButtonTranslatorHuawei.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // A radio group also calls this listener for the button being
                                    // unchecked; the isChecked test keeps that call from writing
                                    // anything.
                                    if (isChecked) {
                                        setTranslatorType(2);
                                        if (null != linearLayoutBaiduCustomSettings) {
                                            linearLayoutBaiduCustomSettings.setVisibility(View.INVISIBLE);
                                        }
                                        if (null != textViewHint) {
                                            textViewHint.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                                            textViewHint.setText(activity.getResources().getString(R.string.translator_help_huawei));
                                        }
                                    }
                                }
                            });
                            radioButtonTranslatorBaidu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        setTranslatorType(1);
                                        if (null != linearLayoutBaiduCustomSettings) {
                                            linearLayoutBaiduCustomSettings.setVisibility(View.VISIBLE);
                                        }
                                        if (null != textViewHint) {
                                            textViewHint.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                                            textViewHint.setText(activity.getResources().getString(R.string.translator_help));
                                        }
                                    }
                                }
                            });
                            // The listeners are attached before the saved choice is restored, so
                            // this setChecked fires one of them, which writes the same type back
                            // and calls applySettings once. A stored type other than 1 or 2 leaves
                            // both buttons unchecked.
                            if (2 == translatortype) {
                                radioButtonTranslatorHuawei.setChecked(true);
                            } else if (1 == translatortype) {
                                radioButtonTranslatorBaidu.setChecked(true);
                            }
                        }

                        TextView textViewCustomSettingsTitle = (TextView) popup.findContentView(R.id.textViewEnableCustomerSetting);
                        if (null != textViewCustomSettingsTitle) {
                            textViewCustomSettingsTitle.setText(activity.getResources().getString(R.string.customer_settings));
                        }
                        boolean customTranslatorEnabled = false;
                        Switch switchCustomSettings = (Switch) popup.findContentView(R.id.switchEnableCustomerSetting);
                        if (null != switchCustomSettings) {
                            // The same pattern as the dictionary switch: the saved state is
                            // applied before the listener, and the working flag is seeded for the
                            // back arrow.
                            customTranslatorEnabled = isTranslatorCustomEnabled();
                            switchCustomSettings.setChecked(customTranslatorEnabled);
                            translatorCustomEnabled = customTranslatorEnabled;
                            switchCustomSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    translatorCustomEnabled = isChecked;
                                    if (null != translatorAppIdLabel && null != translatorAppIdInput) {
                                        if (isChecked) {
                                            translatorAppIdLabel.setVisibility(View.VISIBLE);
                                            translatorAppIdLabel.setText(activity.getResources().getString(R.string.application_id));
                                            translatorAppIdInput.setVisibility(View.VISIBLE);
                                            translatorAppIdInput.setText(getTranslatorAppId());
                                            translatorPasswordLabel.setVisibility(View.VISIBLE);
                                            translatorPasswordLabel.setText(activity.getResources().getString(R.string.application_passwd));
                                            translatorPasswordInput.setVisibility(View.VISIBLE);
                                            translatorPasswordInput.setText(getTranslatorPassword());
                                        } else {
                                            translatorAppIdLabel.setVisibility(View.INVISIBLE);
                                            translatorAppIdInput.setVisibility(View.INVISIBLE);
                                            translatorPasswordLabel.setVisibility(View.INVISIBLE);
                                            translatorPasswordInput.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                        // Both popups look up these ids in the same layout; here the views go into
                        // the translator fields, so the dictionary fields keep pointing at
                        // whichever dictionary popup was built last.
                        translatorAppIdLabel = (TextView) popup.findContentView(R.id.textViewCustomerSettingAppId);
                        translatorAppIdInput = (EditText) popup.findContentView(R.id.editTextAppId);
                        if (null != translatorAppIdLabel && null != translatorAppIdInput) {
                            // The visibility chosen here must agree with the switch listener
                            // above; both use INVISIBLE for the off state.
                            if (customTranslatorEnabled) {
                                translatorAppIdLabel.setVisibility(View.VISIBLE);
                                translatorAppIdLabel.setText(activity.getResources().getString(R.string.application_id));
                                translatorAppIdInput.setVisibility(View.VISIBLE);
                                translatorAppIdInput.setText(getTranslatorAppId());
                            } else {
                                translatorAppIdLabel.setVisibility(View.INVISIBLE);
                                translatorAppIdInput.setVisibility(View.INVISIBLE);
                            }
                        }
                        translatorPasswordLabel = (TextView) popup.findContentView(R.id.textViewCustomeSettingAppPasswd);
                        translatorPasswordInput = (EditText) popup.findContentView(R.id.editTextAppPasswd);
                        if (null != translatorPasswordLabel && null != translatorPasswordInput) {
                            if (customTranslatorEnabled) {
                                translatorPasswordLabel.setVisibility(View.VISIBLE);
                                translatorPasswordLabel.setText(activity.getResources().getString(R.string.application_passwd));
                                translatorPasswordInput.setVisibility(View.VISIBLE);
                                translatorPasswordInput.setText(getTranslatorPassword());
                            } else {
                                translatorPasswordLabel.setVisibility(View.INVISIBLE);
                                translatorPasswordInput.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;
                    case APP_SETTING_TYPE_IMPORTCOPY_ENABLE:
                        break;
                    case APP_SETTING_TYPE_MIMO_PERSONALIZEDAD_ENABLE:
                        break;
                    case APP_SETTING_TYPE_MANUAL:
                    {
                        // The help popup: a title, a tabbed strip and one shared WebView into
                        // which each tab loads its page.
                        AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, R.layout.settings_usermanual,
                                true, true);
                        popup.setFocusable(true);
                        popup.showAtViewGravity(activity.getWindow().getDecorView(), Gravity.TOP);
                        TextView title = (TextView) popup.findContentView(R.id.textViewBookOptionsTitle);
                        if(null != title) {
                            title.setText(activity.getResources().getString(R.string.setting_help_manual));
                        }
                        // May be null when the layout lacks the view. The configuration below is
                        // skipped in that case, and loadHelpPage checks for null, so tab clicks
                        // then load nothing.
                        WebView webView = (WebView) popup.findContentView(R.id.webViewUserManual);

                        ImageView back = (ImageView )popup.findContentView(R.id.imageViewBookOptionsBack);
                        if(null != back) {
                            back.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popup.dismiss();
                                    setupSettingList();
                                }
                            });
                        }

                        if (null != webView) {
                            webView.setVisibility(View.VISIBLE);
                            // Fixed 100% scale and text zoom with zoom controls off, so pages keep
                            // one size whatever the system font scale is.
                            webView.setInitialScale(100);
                            webView.getSettings().setTextZoom(100);
                            // JavaScript is on; file access is off; content-provider access is on;
                            // mixed content is never allowed; caching is off, so every load goes
                            // to the network or the asset.
                            webView.getSettings().setAllowContentAccess(true);
                            webView.getSettings().setAllowFileAccess(false);
                            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                            webView.getSettings().setLoadsImagesAutomatically(true);
                            webView.getSettings().setBlockNetworkImage(false);
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.getSettings().setSupportZoom(false); // disable zoom
                            webView.getSettings().setBuiltInZoomControls(false);
                            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                            webView.getSettings().setDefaultTextEncodingName("utf-8");
                            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    // Set visible again after each page finishes; it was already
                                    // made visible before loading.
                                    if(null != webView) {
                                        webView.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                    super.onReceivedError(view, errorCode, description, failingUrl);
                                }

                                @Override
                                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                    // Any certificate error cancels the load, so a help page whose
                                    // certificate is not accepted stays blank.
                                    handler.cancel();
                                }

                                @Nullable
                                @Override
                                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                                    return super.shouldInterceptRequest(view, request);
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    final String TAG = "shouldOverrideUrlLoading = ";
                                    StringBuilder warningBuilder = new StringBuilder(TAG);
                                    warningBuilder.append(url);

                                    // Links with this fixed prefix open through an external VIEW
                                    // intent. Returning true stops the WebView from loading them
                                    // itself.
                                    if(url.startsWith("https://developer.huawei.com/")) {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        Uri content_url = Uri.parse(url);
                                        intent.setData(content_url);
                                        startActivity(intent);
                                        return true;
                                    }
                                    // Every other link is loaded into the same WebView. Returning
                                    // true means the WebView takes no default action of its own,
                                    // so the explicit loadUrl is what keeps navigation inside the
                                    // popup.
                                    view.loadUrl(url);
                                    return true;
                                }

                                @Nullable
                                @Override
                                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                                    final String TAG = "shouldInterceptRequest = ";
                                    StringBuilder warningBuilder = new StringBuilder(TAG);
                                    warningBuilder.append(url);
                                    return super.shouldInterceptRequest(view, url);
                                }
                            });

                            // Each override here only calls the superclass, so the chrome client
                            // behaves like the default one.
                            webView.setWebChromeClient(new WebChromeClient() {
                                @Nullable
                                @Override
                                public Bitmap getDefaultVideoPoster() {
                                    return super.getDefaultVideoPoster();
                                }

                                @Nullable
                                @Override
                                public View getVideoLoadingProgressView() {
                                    return super.getVideoLoadingProgressView();
                                }

                                @Override
                                public void getVisitedHistory(ValueCallback<String[]> callback) {
                                    super.getVisitedHistory(callback);
                                }

                                @Override
                                public void onCloseWindow(WebView window) {
                                    super.onCloseWindow(window);
                                }

                                @Override
                                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                                    return super.onConsoleMessage(consoleMessage);
                                }

                                @Override
                                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                                    super.onConsoleMessage(message, lineNumber, sourceID);
                                }

                                @Override
                                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                                }

                                @Override
                                public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                                    super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
                                }

                                @Override
                                public void onGeolocationPermissionsHidePrompt() {
                                    super.onGeolocationPermissionsHidePrompt();
                                }

                                @Override
                                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                                }

                                @Override
                                public void onHideCustomView() {
                                    super.onHideCustomView();
                                }

                                @Override
                                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                                    return super.onJsAlert(view, url, message, result);
                                }

                                @Override
                                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                                    return super.onJsBeforeUnload(view, url, message, result);
                                }

                                @Override
                                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                                    return super.onJsConfirm(view, url, message, result);
                                }

                                @Override
                                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                                    return super.onJsPrompt(view, url, message, defaultValue, result);
                                }

                                @Override
                                public boolean onJsTimeout() {
                                    return super.onJsTimeout();
                                }

                                @Override
                                public void onPermissionRequest(PermissionRequest request) {
                                    super.onPermissionRequest(request);
                                }

                                @Override
                                public void onPermissionRequestCanceled(PermissionRequest request) {
                                    super.onPermissionRequestCanceled(request);
                                }

                                @Override
                                public void onProgressChanged(WebView view, int newProgress) {
                                    final String TAG = "onProgressChanged = ";
                                    StringBuilder warningBuilder = new StringBuilder(TAG);
                                    warningBuilder.append(newProgress);

                                    super.onProgressChanged(view, newProgress);
                                }

                                @Override
                                public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                                    super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
                                }

                                @Override
                                public void onReceivedIcon(WebView view, Bitmap icon) {
                                    super.onReceivedIcon(view, icon);
                                }

                                @Override
                                public void onReceivedTitle(WebView view, String title) {
                                    super.onReceivedTitle(view, title);
                                }

                                @Override
                                public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                                    super.onReceivedTouchIconUrl(view, url, precomposed);
                                }

                                @Override
                                public void onRequestFocus(WebView view) {
                                    super.onRequestFocus(view);
                                }

                                @Override
                                public void onShowCustomView(View view, CustomViewCallback callback) {
                                    super.onShowCustomView(view, callback);
                                }

                                @Override
                                public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                                    super.onShowCustomView(view, requestedOrientation, callback);
                                }

                                @Override
                                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                                 FileChooserParams fileChooserParams) {
                                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                                }
                            });
                        }

                        // Each tab's tag is the string resource id of its own label, which
                        // loadHelpPage uses as its switch key. Tabs are added in the order manual,
                        // agreement, privacy, FAQ, so tab 0 is the manual.
                        BaseTabLayout tabLayoutHelpManual = (BaseTabLayout) popup.findContentView(R.id.tabLayoutHelpManual);
                        if (null != tabLayoutHelpManual) {
                            tabLayoutHelpManual.setTabIndicatorFullWidth(true);
                            tabLayoutHelpManual.addTaggedTab(activity.getResources()
                                                    .getString(R.string.setting_user_manual), R.string.setting_user_manual);
                            tabLayoutHelpManual.addTaggedTab(activity.getResources()
                                                    .getString(R.string.setting_user_agreement), R.string.setting_user_agreement);
                            tabLayoutHelpManual.addTaggedTab(activity.getResources()
                                                    .getString(R.string.setting_privacy_policy), R.string.setting_privacy_policy);
                            tabLayoutHelpManual.addTaggedTab(activity.getResources()
                                                    .getString(R.string.setting_faq), R.string.setting_faq);
                            tabLayoutHelpManual.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                @Override
                                public void onTabSelected(TabLayout.Tab tab) {
                                    // Tab tags are the string resource ids passed to
                                    // addTaggedTab, and loadHelpPage switches on them. A tab
                                    // added without an int tag would fail on this unboxing.
                                    int tabTag = (int) tab.getTag();
                                    loadHelpPage(tabTag, webView);
                                }

                                @Override
                                public void onTabUnselected(TabLayout.Tab tab) {
                                    int tabTag = (int) tab.getTag();
                                }

                                @Override
                                public void onTabReselected(TabLayout.Tab tab) {
                                    int tabTag = (int) tab.getTag();
                                }
                            });
                            // The first page is also loaded directly. If tab 0 is already
                            // selected, select() goes to onTabReselected, which loads nothing, so
                            // the explicit call makes sure the manual shows.
                            tabLayoutHelpManual.getTabAt(0).select();
                            loadHelpPage((Integer) tabLayoutHelpManual.getTabAt(0).getTag(), webView);
                        }
                    }
                    break;
                    case APP_SETTING_TYPE_CONTACT:
                        // Fills activity if it is still null, since MessageDialog and the resource
                        // lookup both need it.
                        if(null == activity) {
                            activity = getActivity();
                        }
                        MessageDialog dialog = new MessageDialog(activity);
                        dialog.showAlertMessage(activity.getResources().getString(R.string.contact_info));
                        break;
                    case APP_SETTING_TYPE_UPGRADE_PRO:
                        // IapHelper returns null when purchasing is not possible; a short toast is
                        // shown then. The 5001 request code is what onActivityResult matches to
                        // refresh the list after a purchase.
                        Intent intent = IapHelper.createPurchaseIntent(activity);
                        if(null != intent) {
                            // startActivityForResult throws on a fragment that is not added, so
                            // the guard skips the purchase screen in that state.
                            if (isAdded()) {
                                startActivityForResult(intent, 5001);
                            }
                        } else {
                            if(null != activity) {
                                Toast.makeText(activity, getResources().getString(R.string.notavaliablenow),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case APP_SETTING_TYPE_EMBEDDED_FONTS_ENABLE:
                        break;
                    case APP_SETTING_TYPE_KERNING_ENABLE:
                        break;
                    case APP_SETTING_TYPE_BASE_GROUP_TITLE:
                        break;
                    case APP_SETTING_TYPE_VIEW_GROUP_TITLE:
                        break;
                    case APP_SETTING_TYPE_DICT_GROUP_TITLE:
                        break;
                    case APP_SETTING_TYPE_DEFAUT_FONTTYPE: {
                        // Mode 0 tells FontOptionAdapter to show names only, with no preview line.
                        // Selection is held in the adapter and saved only by the back arrow.
                        AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, R.layout.settings_font_margin, true, true);
                        popup.setFocusable(true);
                        popup.showAtViewGravity(activity.getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        TextView title = (TextView)popup.findContentView(R.id.textViewBookOptionsTitle);
                        if(null != title) {
                            title.setText(activity.getResources().getString(R.string.font_type));
                        }
                        ListView lv = (ListView)popup.findContentView(R.id.listViewBookOptionsList);
                        if(null != lv) {
                            fontFaceAdapter = new FontOptionAdapter(0);
                            lv.setAdapter(fontFaceAdapter);
                            populateFontFaceOptions(fontFaceAdapter);
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // A tap only moves the check mark; nothing is written until
                                    // the popup closes.
                                    String value = fontFaceAdapter.getItem(position);
                                    fontFaceAdapter.setSelectedValue(value);
                                    fontFaceAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        ImageView back = (ImageView) popup.findContentView(R.id.imageViewBookOptionsBack);
                        if(null != back) {
                            back.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The face is saved only if something is selected.
                                    // populateFontFaceOptions leaves the selection empty when no
                                    // default face is stored, so closing without a tap then
                                    // changes nothing.
                                    if(null != fontFaceAdapter && fontFaceAdapter.getSelectedValue().length() > 0) {
                                        String fontFace = fontFaceAdapter.getSelectedValue();
                                        setDefaultFontFace(fontFace);
                                    }
                                    popup.dismiss();
                                    setupSettingList();
                                }
                            });
                        }
                    }
                    break;
                    case APP_SETTING_TYPE_DEFAULT_FONTSIZE: {
                        // Mode 1 makes each row show a preview line drawn at the listed size ×
                        // fontSizeScale pixels.
                        AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, R.layout.settings_font_margin, true, true);
                        popup.setFocusable(true);
                        popup.showAtViewGravity(activity.getWindow().getDecorView(), Gravity.TOP);
                        TextView title = (TextView)popup.findContentView(R.id.textViewBookOptionsTitle);
                        if(null != title) {
                            title.setText(activity.getResources().getString(R.string.font_size));
                        }
                        ListView lv = (ListView)popup.findContentView(R.id.listViewBookOptionsList);
                        if(null != lv) {
                            fontSizeAdapter = new FontOptionAdapter(1);
                            lv.setAdapter(fontSizeAdapter);
                            populateFontSizeOptions(fontSizeAdapter);
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String value = fontSizeAdapter.getItem(position);
                                    fontSizeAdapter.setSelectedValue(value);
                                    fontSizeAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        ImageView back = (ImageView) popup.findContentView(R.id.imageViewBookOptionsBack);
                        if(null != back) {
                            back.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(null != fontSizeAdapter) {
                                        String fontSize = fontSizeAdapter.getSelectedValue();
                                        // The selected text always parses, because
                                        // populateFontSizeOptions seeds it with getFontSize() / 2
                                        // and rows hold only numbers. Worked example: choosing 18
                                        // stores 36.
                                        int size = Integer.parseInt(fontSize);
                                        setFontSize(2 * size);
                                    }
                                    popup.dismiss();
                                    setupSettingList();
                                }
                            });
                        }
                    }
                    break;
                    case APP_SETTING_TYPE_DEFAULT_PAGEMARGIN: {
                        AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, R.layout.settings_font_margin, true, true);
                        popup.setFocusable(true);
                        // Shown only when fragmentView exists; otherwise the popup is built and
                        // wired but never displayed.
                        if (null != fragmentView) {
                            popup.showAtViewGravity(fragmentView, Gravity.TOP);
                        }
                        TextView title = (TextView) popup.findContentView(R.id.textViewBookOptionsTitle);
                        if (null != title) {
                            title.setText(activity.getResources().getString(R.string.page_margin));
                        }
                        ListView lv = (ListView) popup.findContentView(R.id.listViewBookOptionsList);
                        if (null != lv) {
                            // Mode 2 shows plain numbers with no preview line.
                            pageMarginAdapter = new FontOptionAdapter(2);
                            lv.setAdapter(pageMarginAdapter);
                            populatePageMarginOptions(pageMarginAdapter);
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String value = pageMarginAdapter.getItem(position);
                                    pageMarginAdapter.setSelectedValue(value);
                                    pageMarginAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        ImageView back = (ImageView) popup.findContentView(R.id.imageViewBookOptionsBack);
                        if (null != back) {
                            back.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (null != pageMarginAdapter) {
                                        String pageMargin = pageMarginAdapter.getSelectedValue();
                                        // Seeded from the stored left margin, so closing without a
                                        // tap writes that same value back to all four sides.
                                        int margin = Integer.parseInt(pageMargin);
                                        setPageMargins(margin);
                                    }
                                    popup.dismiss();
                                    setupSettingList();
                                }
                            });
                        }
                    }
                    break;
                    case APP_SETTING_TYPE_DEFAULT_INTERLINESPACE: {
                        AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, R.layout.settings_font_margin, true, true);
                        popup.setFocusable(true);
                        if(null != fragmentView) {
                            popup.showAtViewGravity(fragmentView, Gravity.TOP);
                        }
                        TextView title = (TextView)popup.findContentView(R.id.textViewBookOptionsTitle);
                        if(null != title) {
                            title.setText(activity.getResources().getString(R.string.interline_margin));
                        }
                        ListView lv = (ListView) popup.findContentView(R.id.listViewBookOptionsList);
                        if (null != lv) {
                            // Mode 3 adds a preview line with the value divided by 100, so 120 is
                            // shown as 1.2.
                            interlineAdapter = new FontOptionAdapter(3);
                            lv.setAdapter(interlineAdapter);
                            populateInterlineOptions(interlineAdapter);
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String value = interlineAdapter.getItem(position);
                                    interlineAdapter.setSelectedValue(value);
                                    interlineAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        ImageView back = (ImageView) popup.findContentView(R.id.imageViewBookOptionsBack);
                        if (null != back) {
                            back.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (null != interlineAdapter) {
                                        String interline = interlineAdapter.getSelectedValue();
                                        // The value is the percentage itself: choosing 150 stores
                                        // 150, not 1.5.
                                        int value = Integer.parseInt(interline);
                                        setInterlineSpace(value);
                                    }
                                    popup.dismiss();
                                    setupSettingList();
                                }
                            });
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        });
    }

    private boolean isOfflineTtsEnabled(Context context) {
        // Read from PreferenceStore; the matching setter does the same, so this flag never passes
        // through applySettings.
        return PreferenceStore.isOfflineTtsEnabled(context);
    }

    private void populateFontSizeOptions(FontOptionAdapter adapter) {
        // The list is emptied and refreshed before the new entries go in, so a reused adapter
        // never shows old and new rows together.
        adapter.clearItems();
        adapter.notifyDataSetChanged();

        // Never empty, since it is built from an int, so the length check always passes. A stored
        // 48 becomes "24". If that text is not among the listed sizes, no row shows a check mark.
        String def = String.valueOf(getFontSize() / 2);
        if (def.length() > 0)
            adapter.setSelectedValue(def);
        // addItem inserts at index i; because i counts up from 0, each entry is appended in array
        // order.
        int[] sizes = ReaderSettingsDialog.fontSizes;
        for (int i = 0; i < sizes.length; ++i) {
            adapter.addItem(i, String.valueOf(sizes[i]));
        }
        adapter.notifyDataSetChanged();
    }

    private void populateFontFaceOptions(FontOptionAdapter adapter) {
        adapter.clearItems();
        adapter.notifyDataSetChanged();

        String def = getDefaultFontFace();
        // Unlike the numeric lists, this selection can stay empty when no face is stored; the back
        // handler for this popup checks for that.
        if (def != null && def.length() > 0)
            adapter.setSelectedValue(def);

        // The face names come from BookMangler, and the check mark needs an exact string match
        // with the stored face.
        String[] faces = BookMangler.getFontFaceList();
        for (int i = 0; i < faces.length; ++i) {
            adapter.addItem(i, faces[i]);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadHelpPage(final int tabTag, WebView view) {
        // tabTag must be one of the four string resource ids given to addTaggedTab; any other
        // value falls to default and loads nothing.
        switch(tabTag) {
            case(R.string.setting_faq):
                if(null != view && null != faqUrl) {
                    view.loadUrl(faqUrl);
                }
                break;
            case(R.string.setting_privacy_policy):
                if(null != view) {
                    // Loads the alternate asset when all three privacy URLs are set. Only if one
                    // of them is null does the tab render the privacy string resource, wrapped in
                    // privacyHeadHtml.
                    if (null != privacyPolicyAssetUrl
                            && null != privacyPolicyAssetUrlAlt
                            && null != privacyPolicyAssetUrlBackup) {
                        view.loadUrl(privacyPolicyAssetUrlAlt);
                    } else {
                        // A null base URL and the page built in code: the head holds the charset,
                        // viewport and colour styles, and the body is the resource text. The
                        // resource must therefore already be HTML-ready text.
                        view.loadDataWithBaseURL(null,
                                "<html><body>"
                                        + privacyHeadHtml
                                        + activity.getResources().getString(R.string.privacy_policy_content)
                                        + "</body></html>",
                                "text/html",
                                "utf-8",
                                null);
                    }
                }
                break;
            case(R.string.setting_user_agreement):
                if(null != view) {
                    // The agreement uses the same fallback as privacy, but it depends on one URL
                    // only.
                    if (null != userAgreementAssetUrl) {
                        view.loadUrl(userAgreementAssetUrl);
                    } else {
                        view.loadDataWithBaseURL(null,
                                "<html><body>"
                                        + privacyHeadHtml
                                        + activity.getResources().getString(R.string.user_agreement_content)
                                        + "</body></html>",
                                "text/html",
                                "utf-8",
                                null);
                    }
                }
                break;
            case(R.string.setting_user_manual):
                if(null != view && null != manualUrl) {
                    view.loadUrl(manualUrl);
                }
                break;
            default:
                break;
        }
    }

    private void populateInterlineOptions(FontOptionAdapter adapter) {
        adapter.clearItems();
        adapter.notifyDataSetChanged();

        // Stored as a percentage with a default of 100, so the preselected text is "100", which
        // the preview shows as 1.0.
        String def = String.valueOf(getInterlineSpace());
        if (def.length() > 0)
            adapter.setSelectedValue(def);
        // Option strings are built from ReaderSettingsDialog.lineSpacings; the check mark matches
        // only if the stored percentage is one of them.
        int[] space = ReaderSettingsDialog.lineSpacings;
        for (int i = 0; i < space.length; ++i) {
            adapter.addItem(i, String.valueOf(space[i]));
        }
        adapter.notifyDataSetChanged();
    }

    private void setImageCheckEnabled(boolean state) {
        settingsStore.setBoolean("crengine.doc.ckeckimage.enabled", state);
        settingsManager.applySettings(settingsStore, -1, false);
    }
    private void populatePageMarginOptions(FontOptionAdapter adapter)
    {
        adapter.clearItems();
        adapter.notifyDataSetChanged();

        // Seeded from the left margin; the default 80 is preselected only if "80" is among
        // ReaderSettingsDialog.pageMargins.
        String def = String.valueOf(getPageMarginLeft());
        if (def.length() > 0) {
            adapter.setSelectedValue(def);
        }
        int[] margin = ReaderSettingsDialog.pageMargins;
        for (int i = 0; i < margin.length; ++i) {
            adapter.addItem(i, String.valueOf(margin[i]));
        }
        adapter.notifyDataSetChanged();
    }

    private void setLinkCheckEnabled(boolean state) {
        settingsStore.setBoolean("crengine.doc.ckecklink.enabled", state);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setFontSize(int value) {
        settingsStore.setInt("crengine.font.size", value);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setDefaultFontFace(String face) {
        settingsStore.setProperty("font.face.default", face);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setInterlineSpace(int space) {
        settingsStore.setInt("crengine.interline.space", space);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setPageMargins(int pageMargin) {
        // One value is written to all four sides before a single applySettings, so each margin is
        // set separately and only the left one is read back here.
        settingsStore.setInt("crengine.page.margin.left", pageMargin);
        settingsStore.setInt("crengine.page.margin.right", pageMargin);
        settingsStore.setInt("crengine.page.margin.top", pageMargin);
        settingsStore.setInt("crengine.page.margin.bottom", pageMargin);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setDictionaryAppId(String appId) {
        // Stored as plain text in settingsStore under this key and read back into the dictionary
        // popup by getDictionaryAppId.
        settingsStore.setProperty("myreader.customer.dictionary.appid", appId);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setDictionaryPassword(String appPasswd) {
        // Stored as plain text and read back by getDictionaryPassword into the popup's password
        // field.
        settingsStore.setProperty("myreader.customer.dictionary.passwd", appPasswd);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setDictionaryCustomEnabled(boolean enabled) {
        // The dictionary back arrow always calls this, whether or not the switch moved.
        settingsStore.setBoolean("myreader.customer.dictionary.enabled", enabled);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setTranslatorAppId(String appId) {
        // Called by the translator back arrow only while custom mode is on and both inputs exist.
        settingsStore.setProperty("myreader.customer.translator.appid", appId);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setTranslatorPassword(String appPasswd) {
        settingsStore.setProperty("myreader.customer.translator.passwd", appPasswd);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setTranslatorCustomEnabled(boolean enabled) {
        // The translator back arrow calls this only when both input fields exist, unlike the
        // dictionary path.
        settingsStore.setBoolean("myreader.customer.translator.enabled", enabled);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setEmbeddedBackgroundEnabled(boolean state) {
        // The default is on, so the switch shows checked until the user turns it off.
        settingsStore.setBoolean("crengine.background.color.enable", state);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setEmbeddedStylesEnabled(boolean state) {
        settingsStore.setBoolean("crengine.doc.embedded.styles.enabled", state);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setEmbeddedFontsEnabled(boolean state) {
        settingsStore.setBoolean("crengine.doc.embedded.fonts.enabled", state);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setKerningEnabled(boolean state) {
        settingsStore.setBoolean("font.kerning.enabled", state);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setImportCopyEnabled(boolean state) {
        settingsStore.setBoolean("myreader.import.copy.enabled", state);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    private void setLegacyRenderingEnabled(boolean state) {
        settingsStore.setBoolean("crengine.legacy.rending.mode.enable", state);
        settingsManager.applySettings(settingsStore, -1, false);
    }

    int getBackgroundColorIndex() {
        // The stored value is a plain RGB int with a default of 0xFFFFFF. That default and
        // 0xFCFCFC both map to index 0, so a new install selects the first swatch.
        return backgroundColorToIndex(settingsStore.getInt("background.color.default", 0xFFFFFF));
    }

    public boolean isProVersion() {
        // Uses the cached activity. rebuildSettingList and onCreateOptionsMenu call this again, so
        // the list and the menu follow a change of pro state.
        return PreferenceStore.isProVersion(activity);
    }

    void setBackgroundColorIndex(int index) {
        int value;
        // Index to colour: 0 and 1 are light, 2 and 3 are dark. Any other index writes 0xFFFFFF,
        // which backgroundColorToIndex then reads back as 0.
        switch (index) {
            case 0:
                value = 0xFCFCFC;
                break;
            case 1:
                value = 0xFAF4E9;
                break;
            case 2:
                value = 0x5C5D5F;
                break;
            case 3:
                value = 0x171717;
                break;
            default:
                value = 0xFFFFFF;
                break;
        }
        settingsStore.setInt("background.color.default", value);
        // The two dark colours get a white font and every other colour gets black, so background
        // and text are always written together. For example, index 2 writes 0x5C5D5F and a
        // 0xFFFFFF font.
        if (value != 0x5C5D5F && value != 0x171717) {
            // Light background: black font
            settingsStore.setColor("font.color.default", 0x000000);
        } else {
            // Dark background: white font
            settingsStore.setColor("font.color.default", 0xFFFFFF);
        }
        settingsManager.applySettings(settingsStore, -1, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StringBuilder warningBuilder = new StringBuilder("requestCode = ");
        warningBuilder.append(requestCode).append(", resultCode = ").append(resultCode);
        // Matches the 5001 request code used by the upgrade row, with result code 1. Rebuilding
        // before setupSettingList makes the new adapter see the list without the upgrade row.
        if (requestCode == 5001 && resultCode == 1) {
            rebuildSettingList();
            setupSettingList();
        }
    }

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);
        // Stores the host activity at attach time so code that runs before onCreate can use it.
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) {
            activity = getActivity();
        }
        // This first list is broader than the one rebuildSettingList builds: it adds the
        // screen-lock, embedded-fonts and kerning rows, and offline TTS without the availability
        // check. After a purchase the list becomes the shorter one.
        settingTypes = new ArrayList<>();
        if(!isProVersion()) {
            settingTypes.add(AppSettingType.APP_SETTING_TYPE_UPGRADE_PRO);
        }
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_UPDATE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_CONTACT);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_MANUAL);
        // isPersonalizedAdAvailable is constant false, so the personalized-ad row appears here
        // exactly when the user is not pro.
        if(isPersonalizedAdAvailable()) {
            settingTypes.add(AppSettingType.APP_SETTING_TYPE_MIMO_PERSONALIZEDAD_ENABLE);
        } else if(!PreferenceStore.isProVersion(activity)) {
            settingTypes.add(AppSettingType.APP_SETTING_TYPE_MIMO_PERSONALIZEDAD_ENABLE);
        }
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_BACKGROUNDCOLOR);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_SCREENLOCK_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_EMBEDDEDCSS_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_EMBEDDED_BACKGROUND_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_LEGACY_RENDING_MODE_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_CHECKLINK_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_IMGZOOM_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_SCROLL_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_TRANSLATOR);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_OFFLINE_TTS);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_VIEW_GROUP_TITLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_EMBEDDED_FONTS_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_KERNING_ENABLE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_DEFAUT_FONTTYPE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_DEFAULT_FONTSIZE);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_DEFAULT_PAGEMARGIN);
        settingTypes.add(AppSettingType.APP_SETTING_TYPE_DEFAULT_INTERLINESPACE);
        activity = getActivity();
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        // settingsStore must be assigned before anything reads settings; getBackgroundColorIndex
        // below and every adapter getter depend on it.
        settingsManager = new SettingsManager(null, fragmentActivity);
        settingsStore = settingsManager.getSettings();
        manualUrl = "https://www.help.example/page103?_l=zh_CN";
        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        try {
            // Reads the public densityDpi field by reflection. Any exception is caught and
            // ignored, which leaves the default 160 in place.
            Field field = metrics.getClass().getField("densityDpi");
            if (field != null) {
                Object value = field.get(metrics);
                if (value != null && value instanceof Integer) {
                    screenDensity = (Integer) value;
                    StringBuilder warningBuilder = new StringBuilder("Screen density detected: ");
                    warningBuilder.append(screenDensity).append("DPI");
                }
            }
        } catch (Exception e) {
        }
        // Caches the swatch index before the list is first drawn, so the background row opens with
        // the stored colour selected.
        backgroundColorIndex = getBackgroundColorIndex();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated each time the options menu is created, and the pro item shows only
        // for pro users.
        inflater.inflate(R.menu.top_settings_menu, menu);
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_pro);
            if (item != null) {
                if (isProVersion()) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh provider lookup on each view creation; the same ViewModel instance is returned
        // for the life of this fragment.
        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        if (view == null) {
            return null;
        }
        if (activity == null) {
            activity = getActivity();
        }
        settingsList = (ListView) view.findViewById(R.id.listViewAppSettings);
        // The list is drawn before fragmentView is set, so a click that came in between would
        // anchor the dictionary popup to the decor view.
        setupSettingList();
        fragmentView = view;
        // setHasOptionsMenu is what makes onCreateOptionsMenu run for this fragment.
        setHasOptionsMenu(true);
        // The null check keeps a second banner from being created if onCreateView runs again
        // before onDestroy; the banner is refreshed right after it is created.
        if (!PreferenceStore.isProVersion(activity) && backgroundTaskHandle == null) {
            backgroundTaskHandle = BannerAdFactory.createBanner(activity, view);
            if (backgroundTaskHandle != null) {
                backgroundTaskHandle.refreshAd();
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared after destroy, so a second onDestroy call finds nothing to destroy.
        BannerAdController handle = this.backgroundTaskHandle;
        if (handle != null) {
            handle.destroy();
            this.backgroundTaskHandle = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing happens unless PreferenceStore flags a restart or a reload; either flag
        // relaunches MainActivity and finishes the host on every resume until it is cleared.
        if (!PreferenceStore.needsRestart(activity) && !PreferenceStore.needsReload(activity)) {
            return;
        }
        openMainActivity();
    }

    @Override
    public void onAttach(@NonNull @NotNull Activity activity) {
        super.onAttach(activity);
        // The older Activity overload also records the host, so activity is set whichever onAttach
        // the platform calls.
        this.activity = activity;
    }

    private int backgroundColorToIndex(int color) {
        // Inverse of setBackgroundColorIndex for the dark and cream colours. Any other value,
        // including 0xFCFCFC, 0xFFFFFF and colours set from outside this screen, maps to index 0.
        int index = 0;
        switch (color) {
            case 0x171717:
                index = 3;
                break;
            case 0x5C5D5F:
                index = 2;
                break;
            case 0xFAF4E9:
                index = 1;
                break;
            default:
                break;
        }
        return index;
    }

    private boolean isPersonalizedAdAvailable() {
        // Constant false: it removes the personalized-ad row from rebuildSettingList and sends
        // onCreate to its non-pro branch.
        return false;
    }

    /**
     * Adapter over the fragment's settingTypes list. Each row type inflates its own layout and
     * wires its controls straight to the fragment's getters and setters.
     */
    public class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return settingTypes.size();
        }

        @Override
        public AppSettingType getItem(int position) {
            return settingTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for every row on every call and convertView is not reused, so
            // each row always matches its type and reflects current settings.
            AppSettingType settingItemType = getItem(position);
            TextView title = null;
            String itemTitle = null;
            switch (settingItemType) {
                case APP_SETTING_TYPE_UPGRADE_PRO:
                    itemTitle = activity.getResources().getString((R.string.setting_upgrade_pro));
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.settings_fragment_upgradepro_item, parent, false);
                    TextView textViewSettingDetail = (TextView)convertView.findViewById(R.id.textViewSettingDetail);
                    {
                        if(null != textViewSettingDetail) {
                            textViewSettingDetail.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case APP_SETTING_TYPE_UPDATE:
                    itemTitle = activity.getResources().getString(R.string.setting_update);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_common_item, parent, false);
                    TextView textViewSettingCommonDetail = (TextView)convertView.findViewById(R.id.textViewSettingDetail);
                    if(null != textViewSettingCommonDetail) {
                        textViewSettingCommonDetail.setVisibility(View.VISIBLE);
                        // The detail shows the installed version name unless PreferenceStore
                        // reports a newer version, in which case it shows the new-version text in
                        // red.
                        boolean hasUpdate = PreferenceStore.hasNewVersion(activity);
                        String appVersion;
                        if(!hasUpdate) {
                            appVersion = AppVersionUtil.getVersionName(activity);
                        }
                        else {
                            appVersion = activity.getResources().getString(R.string.new_version_avaliable);
                        }
                        // If the version name comes back null, a fixed fallback string is shown.
                        if(null == appVersion) {
                            appVersion = "2.3.19";
                        }
                        textViewSettingCommonDetail.setText(appVersion);
                        if(hasUpdate) {
                            textViewSettingCommonDetail.setTextColor(Color.rgb(0xff, 0, 0));
                        }
                    }
                    break;
                case APP_SETTING_TYPE_MANUAL:
                    itemTitle = activity.getResources().getString(R.string.setting_help_manual);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_common_item, parent, false);
                    TextView textViewSettingManualDetail = (TextView)convertView.findViewById(R.id.textViewSettingDetail);
                    {
                        if(null != textViewSettingManualDetail) {
                            textViewSettingManualDetail.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case APP_SETTING_TYPE_CONTACT:
                    itemTitle = activity.getResources().getString(R.string.setting_contact_info);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_common_item, parent, false);
                    TextView textViewSettingContactDetail = (TextView)convertView.findViewById(R.id.textViewSettingDetail);
                    {
                        if(null != textViewSettingContactDetail) {
                            textViewSettingContactDetail.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case APP_SETTING_TYPE_BASE_GROUP_TITLE:
                    itemTitle = activity.getResources().getString(R.string.setting_base_config);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_grouptitle_item, parent, false);
                    break;
                case APP_SETTING_TYPE_VIEW_GROUP_TITLE:
                    itemTitle = activity.getResources().getString(R.string.setting_view_config);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_grouptitle_item, parent, false);
                    break;
                case APP_SETTING_TYPE_DICT_GROUP_TITLE:
                    itemTitle = activity.getResources().getString(R.string.setting_dict_config);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_grouptitle_item, parent, false);
                    break;
                case APP_SETTING_TYPE_SCREENBRIGHTNESS:
                    itemTitle = activity.getResources().getString(R.string.screen_brightness);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_screenbrightness_item, parent, false);

                    // Reading the brightness can also apply it to the window (see
                    // getScreenBrightness), so drawing this row restores the saved level.
                    int brightness = getScreenBrightness();
                    SeekBar seekbar = (SeekBar)convertView.findViewById(R.id.seekBarBrightness);
                    if(null != seekbar) {
                        seekbar.setProgress(brightness);
                        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Calls from setProgress in code carry fromUser false and are
                                // ignored, so setting the starting position does not change the
                                // brightness.
                                if(!fromUser) {
                                    return;
                                }
                                int value = seekBar.getProgress();
                                setScreenBrightness(value);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Dragging changes only the window; the level reaches the store
                                // when the finger lifts, which is the value getScreenBrightness
                                // reads later.
                                int value = seekBar.getProgress();
                                settingsStore.setInt("app.screen.backlight", value);
                                settingsManager.applySettings(settingsStore, -1, false);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_BACKGROUNDCOLOR:
                    itemTitle = activity.getResources().getString(R.string.background_color);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_backgroundcolor_item, parent, false);
                    ImageView imageViewBackgroundWhite = (ImageView)convertView.findViewById(R.id.imageButtonBackgroundWhite);
                    ImageView imageViewBackgroundYellow = (ImageView)convertView.findViewById(R.id.imageButtonBackgroundYellow);
                    ImageView imageViewBackgroundGray = (ImageView)convertView.findViewById(R.id.imageButtonBackgroundGray);
                    ImageView imageViewBackgroundBlack = (ImageView)convertView.findViewById(R.id.imageButtonBackgroundBlack);
                    if(null != imageViewBackgroundWhite) {
                        imageViewBackgroundWhite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each swatch listener follows the same pattern: skip if already
                                // selected, else update the cache, redraw all four icons, then
                                // store the colour and matching font colour.
                                int previousBgIndex = backgroundColorIndex;
                                if(previousBgIndex != 0) {
                                    backgroundColorIndex = 0;
                                    updateBackgroundSwatches(backgroundColorIndex, imageViewBackgroundWhite,
                                            imageViewBackgroundYellow, imageViewBackgroundGray,
                                            imageViewBackgroundBlack);
                                    setBackgroundColorIndex(backgroundColorIndex);
                                }
                            }
                        });
                    }
                    if(null != imageViewBackgroundYellow) {
                        imageViewBackgroundYellow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int previousBgIndex = backgroundColorIndex;
                                if(previousBgIndex != 1) {
                                    backgroundColorIndex = 1;
                                    updateBackgroundSwatches(backgroundColorIndex, imageViewBackgroundWhite,
                                            imageViewBackgroundYellow, imageViewBackgroundGray,
                                            imageViewBackgroundBlack);
                                    setBackgroundColorIndex(backgroundColorIndex);
                                }
                            }
                        });
                    }
                    if(null != imageViewBackgroundGray) {
                        imageViewBackgroundGray.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int previousBgIndex = backgroundColorIndex;
                                if(previousBgIndex != 2) {
                                    backgroundColorIndex = 2;
                                    updateBackgroundSwatches(backgroundColorIndex, imageViewBackgroundWhite,
                                            imageViewBackgroundYellow, imageViewBackgroundGray,
                                            imageViewBackgroundBlack);
                                    setBackgroundColorIndex(backgroundColorIndex);
                                }
                            }
                        });
                    }
                    if(null != imageViewBackgroundBlack) {
                        imageViewBackgroundBlack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int previousBgIndex = backgroundColorIndex;
                                if(previousBgIndex != 3) {
                                    backgroundColorIndex = 3;
                                    updateBackgroundSwatches(backgroundColorIndex, imageViewBackgroundWhite,
                                            imageViewBackgroundYellow, imageViewBackgroundGray,
                                            imageViewBackgroundBlack);
                                    setBackgroundColorIndex(backgroundColorIndex);
                                }
                            }
                        });
                    }

                    // Draws the initial selection. updateBackgroundSwatches uses all four image
                    // views without null checks, while the listeners above are guarded.
                    updateBackgroundSwatches(backgroundColorIndex, imageViewBackgroundWhite, imageViewBackgroundYellow, imageViewBackgroundGray, imageViewBackgroundBlack);
                    break;
                case APP_SETTING_TYPE_NIGHTMODE_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.nightmode_enable);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonNightMode = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonNightMode) {
                        boolean bSettingNightMode = isNightMode();
                        switchButtonNightMode.setChecked(bSettingNightMode);
                        switchButtonNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setNightMode(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_SCREENLOCK_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.rolling_lock);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonScreenLock = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonScreenLock) {
                        boolean trackballDisabled = isTrackballDisabled();
                        // A checked switch means the trackball is disabled; the screen-lock row
                        // writes that same key.
                        switchButtonScreenLock.setChecked(trackballDisabled);
                        switchButtonScreenLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setTrackballDisabled(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_IMPORTCOPY_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.book_import_copy);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonImportCopy = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonImportCopy) {
                        boolean importCopyEnabled = isImportCopyEnabled();
                        switchButtonImportCopy.setChecked(importCopyEnabled);
                        switchButtonImportCopy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setImportCopyEnabled(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_MIMO_PERSONALIZEDAD_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.ad_personalize_enable);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonPersonalizedAdEnable = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonPersonalizedAdEnable) {
                        // The personalized-ad flag lives in PreferenceStore. Each toggle also
                        // sends the new state through ReaderServiceManager.showMessage with a
                        // fixed code.
                        boolean bPersonalizedAdModeEnabled = PreferenceStore.isPersonalizedAdEnabled(activity);
                        switchButtonPersonalizedAdEnable.setChecked(bPersonalizedAdModeEnabled);
                        switchButtonPersonalizedAdEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                PreferenceStore.setPersonalizedAdEnabled(activity, isChecked);
                                ReaderServiceManager.getInstance().showMessage(10000, 0, null, isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_EMBEDDEDCSS_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.embedded_css_enable);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonEmbeddedCssEnabled = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonEmbeddedCssEnabled) {
                        boolean bEmbeddedCssEnabled = isEmbeddedStylesEnabled();
                        switchButtonEmbeddedCssEnabled.setChecked(bEmbeddedCssEnabled);
                        switchButtonEmbeddedCssEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setEmbeddedStylesEnabled(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_EMBEDDED_BACKGROUND_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.embedded_background_enable);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonEmbeddedBackgroundEnabled = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonEmbeddedBackgroundEnabled) {
                        boolean embeddedBackgroundEnabled = isEmbeddedBackgroundEnabled();
                        switchButtonEmbeddedBackgroundEnabled.setChecked(embeddedBackgroundEnabled);
                        switchButtonEmbeddedBackgroundEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setEmbeddedBackgroundEnabled(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_LEGACY_RENDING_MODE_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.embedded_legacy_rending_mode_enable);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonLegacyRendingModeEnabled = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonLegacyRendingModeEnabled) {
                        boolean legacyRendingModeEnabled = isLegacyRenderingEnabled();
                        switchButtonLegacyRendingModeEnabled.setChecked(legacyRendingModeEnabled);
                        switchButtonLegacyRendingModeEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setLegacyRenderingEnabled(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_CHECKLINK_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.setting_enable_checklink);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonLinkCheckEnabled = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonLinkCheckEnabled) {
                        boolean linkCheckEnabled = isLinkCheckEnabled();
                        switchButtonLinkCheckEnabled.setChecked(linkCheckEnabled);
                        switchButtonLinkCheckEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setLinkCheckEnabled(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_IMGZOOM_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.setting_enable_checkimage);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonImageCheckEnabled = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonImageCheckEnabled) {
                        boolean imageCheckEnabled = isImageCheckEnabled();
                        switchButtonImageCheckEnabled.setChecked(imageCheckEnabled);
                        switchButtonImageCheckEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setImageCheckEnabled(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_SCROLL_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.scroll_mode);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonPageViewMode = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonPageViewMode) {
                        boolean bScrollModeEnabled = isScrollModeEnabled();
                        // Checked means scroll mode; toggling calls setPageViewMode, which stores
                        // 0 for checked and 1 for unchecked.
                        switchButtonPageViewMode.setChecked(bScrollModeEnabled);
                        switchButtonPageViewMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setPageViewMode(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_OFFLINE_TTS:
                    itemTitle = activity.getResources().getString(R.string.tts_offline_model_enable);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonOfflineTts = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonOfflineTts) {
                        boolean bOfflineTtsModeEnabled = isOfflineTtsEnabled(activity);
                        switchButtonOfflineTts.setChecked(bOfflineTtsModeEnabled);
                        switchButtonOfflineTts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setOfflineTtsEnabled(activity, isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_DICTIONARY:
                    itemTitle = activity.getResources().getString(R.string.dict_sel);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_common_item, parent, false);
                    TextView textViewSettingCommonDictionary = (TextView)convertView.findViewById(R.id.textViewSettingDetail);
                    if(null != textViewSettingCommonDictionary) {
                        boolean bCustomDictEnabled = isDictionaryCustomEnabled();
                        if(bCustomDictEnabled) {
                            textViewSettingCommonDictionary.setText(activity.getResources().getString(R.string.customer_account));
                        } else {
                            textViewSettingCommonDictionary.setText(activity.getResources().getString(R.string.default_account));
                        }
                    }
                    break;
                case APP_SETTING_TYPE_TRANSLATOR:
                    itemTitle = activity.getResources().getString(R.string.trans_sel);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_common_item, parent, false);
                    TextView textViewSettingCommonTranslator = (TextView)convertView.findViewById(R.id.textViewSettingDetail);
                    if(null != textViewSettingCommonTranslator) {
                        // Only type 2 gets its own label; type 1 and any other value show the
                        // type-1 label.
                        if(2 == getTranslatorType()) {
                            textViewSettingCommonTranslator.setText(activity.getResources().getString(R.string.huawei_offline_translator));
                        } else {
                            textViewSettingCommonTranslator.setText(activity.getResources().getString(R.string.baidu_online_translator));
                        }
                    }
                    break;
                case APP_SETTING_TYPE_EMBEDDED_FONTS_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.embedded_fonts_enable);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonEmbeddedFontsEnabled = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonEmbeddedFontsEnabled) {
                        boolean embeddedFontsEnabled = isEmbeddedFontsEnabled();
                        switchButtonEmbeddedFontsEnabled.setChecked(embeddedFontsEnabled);
                        switchButtonEmbeddedFontsEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setEmbeddedFontsEnabled(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_KERNING_ENABLE:
                    itemTitle = activity.getResources().getString(R.string.fonts_kerning_enable);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_mode_enable_item, parent, false);
                    Switch switchButtonKerningEnabled = (Switch)convertView.findViewById(R.id.switchModeEnable);
                    if(null != switchButtonKerningEnabled) {
                        boolean kerningEnabled = isKerningEnabled();
                        switchButtonKerningEnabled.setChecked(kerningEnabled);
                        switchButtonKerningEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setKerningEnabled(isChecked);
                            }
                        });
                    }
                    break;
                case APP_SETTING_TYPE_DEFAUT_FONTTYPE:
                    itemTitle = activity.getResources().getString(R.string.default_font_type);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_common_item, parent, false);
                    TextView textViewSettingDefaultFontFace = (TextView)convertView.findViewById(R.id.textViewSettingDetail);
                    if(null != textViewSettingDefaultFontFace) {
                        // Shows the stored face as-is, so an unset face shows whatever getProperty
                        // returns for a missing key.
                        textViewSettingDefaultFontFace.setText(getDefaultFontFace());
                    }
                    break;
                case APP_SETTING_TYPE_DEFAULT_FONTSIZE:
                    itemTitle = activity.getResources().getString(R.string.default_font_size);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_common_item, parent, false);
                    TextView textViewSettingFontSize = (TextView)convertView.findViewById(R.id.textViewSettingDetail);
                    if(null != textViewSettingFontSize) {
                        // Halves the stored size to match the popup's entries: a stored 48 is
                        // shown as 24.
                        textViewSettingFontSize.setText(String.valueOf((getFontSize()/2)));
                    }
                    break;
                case APP_SETTING_TYPE_DEFAULT_PAGEMARGIN:
                    itemTitle = activity.getResources().getString(R.string.default_page_margin);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_common_item, parent, false);
                    TextView textViewSettingPageMargin = (TextView)convertView.findViewById(R.id.textViewSettingDetail);
                    if(null != textViewSettingPageMargin) {
                        // Shows only the left margin; the other three are assumed to match because
                        // setPageMargins writes them together.
                        textViewSettingPageMargin.setText(String.valueOf(getPageMarginLeft()));
                    }
                    break;
                case APP_SETTING_TYPE_DEFAULT_INTERLINESPACE:
                    itemTitle = activity.getResources().getString(R.string.default_interline_margin);
                    convertView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.setting_fragment_common_item, parent, false);
                    TextView textViewSettingInterlineSpace = (TextView)convertView.findViewById(R.id.textViewSettingDetail);
                    if(null != textViewSettingInterlineSpace) {
                        textViewSettingInterlineSpace.setText(String.valueOf(getInterlineSpace()));
                    }
                    break;
                default:
                    // Types with no case here, such as the dictionary-popup or import-copy types,
                    // are not in settingTypes, so they never reach this default.
                    return null;
            }
            if (convertView != null) {
                // Every row layout is expected to have this title id; group-title rows use it for
                // the section name, and only the contact row is bold.
                title = (TextView) convertView.findViewById(R.id.textViewSettingFragmentItemTitle);
                if(null != title) {
                    title.setText(itemTitle);
                    if(settingItemType == AppSettingType.APP_SETTING_TYPE_CONTACT) {
                        title.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                }
            }
            return convertView;
        }

        /**
         * Exactly one swatch gets its selected icon and the other three get unselected icons. An
         * index outside 0 to 3 changes none of them.
         */
        private void updateBackgroundSwatches(int backgroundIndex, ImageView backgroundWhite,
                                              ImageView backgroundYellow, ImageView backgroundGray,
                                              ImageView backgroundBlack) {
            switch(backgroundIndex) {
                case 0:
                    backgroundWhite.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_white_selected));
                    backgroundYellow.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_yellow_unselected));
                    backgroundGray.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_gray_unselected));
                    backgroundBlack.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_black_unselected));
                    break;
                case 1:
                    backgroundWhite.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_white_unselected));
                    backgroundYellow.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_yellow_selected));
                    backgroundGray.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_gray_unselected));
                    backgroundBlack.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_black_unselected));
                    break;
                case 2:
                    backgroundWhite.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_white_unselected));
                    backgroundYellow.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_yellow_unselected));
                    backgroundGray.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_gray_selected));
                    backgroundBlack.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_black_unselected));
                    break;
                case 3:
                    backgroundWhite.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_white_unselected));
                    backgroundYellow.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_yellow_unselected));
                    backgroundGray.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_gray_unselected));
                    backgroundBlack.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icons8_circle_black_selected));
                    break;
            }
        }
    }

    /**
     * Single-choice list adapter for the option popups. It holds the option strings and the
     * selected value; the mode number chosen by each popup decides what preview a row shows.
     */
    public class FontOptionAdapter extends BaseAdapter {
        private List<String> items = new ArrayList<>();
        /**
         * Starts empty, so until a populate method sets it, no row is checked; the font-face back
         * handler tests for this empty state.
         */
        private String selectedValue = "";
        /**
         * 0 is font face, 1 is font size, 2 is page margin, 3 is line spacing, as set by the popup
         * cases in setupSettingList.
         */
        private int mode;

        public FontOptionAdapter(int fontFaceMode) {
            mode = fontFaceMode;
        }

        public void addItem(int index, String face)
        {
            // Inserts at the given index and shifts later items; the populate methods pass
            // ascending indexes, which turns this into appending.
            items.add(index, face);
        }

        public void clearItems()
        {
            items.clear();
        }

        @Override
        public String getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int idx) {
            return idx;
        }

        public String getSelectedValue() {
            return selectedValue;
        }

        public void setSelectedValue(String value) {
            selectedValue = value;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent)
        {
            // Unlike SettingsAdapter, rows are reused, so every branch below sets visibility and
            // content both ways so that a recycled row keeps nothing from its last item.
            if(convertView == null)
            {
                LayoutInflater lf = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = lf.inflate(R.layout.settings_font_margin_item, parent, false);
            }
            CheckBox cb = (CheckBox)convertView.findViewById(R.id.checkBoxFontMarginItemSelected);
            if(null != cb) {
                String currentItem = getItem(index);
                // An exact string comparison: "24" checks only the row whose text is "24", and a
                // stored value outside the list leaves every box unchecked.
                if (selectedValue.equals(currentItem)) {
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(true);
                } else {
                    cb.setChecked(false);
                    cb.setVisibility(View.INVISIBLE);
                }
            }
            TextView item = (TextView)convertView.findViewById(R.id.textViewFontMargin);
            if(null != item) {
                item.setText(getItem(index));
            }
            ImageView imageViewSelection = (ImageView)convertView.findViewById(R.id.imageViewSelection);
            if(null != imageViewSelection) {
                // Both branches hide the image, so it is hidden in every mode.
                if (mode != 2) {
                    imageViewSelection.setVisibility(View.GONE);
                } else {
                    imageViewSelection.setVisibility(View.GONE);
                }
            }
            TextView textViewExample = (TextView)convertView.findViewById(R.id.textViewExample);
            if(null != textViewExample) {
                // The preview size is in raw pixels: entry × fontSizeScale, so 18 draws at 36 px
                // whatever the screen density is.
                if (mode == 1) {
                    textViewExample.setVisibility(View.VISIBLE);
                    textViewExample.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

                    String szTextSize = getItem(index);
                    int fontSize = Integer.valueOf(szTextSize);
                    textViewExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize * fontSizeScale));
                    textViewExample.setText(activity.getResources().getString(R.string.font_size_example));
                } else if (mode == 3) {
                    textViewExample.setVisibility(View.VISIBLE);
                    textViewExample.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    String itemString =  getItem(index);
                    int interlineSpace = Integer.parseInt(itemString);
                    // Percentage to multiplier: 150 becomes 1.5 and 100 becomes 1.0, followed by
                    // the example string.
                    float value = (float) (interlineSpace / 100.0);
                    textViewExample.setText(String.valueOf(value) + " " + activity.getResources().getString(R.string.interline_example));
                } else {
                    textViewExample.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }
}
