/*
 * Implements ReaderPlatform for the app, mostly by delegating. Consent goes to ConsentState; the
 * personalised-ads flag and the cloud type come from PreferenceStore; TTS and translation go to
 * HuaweiTtsPlayer and HuaweiTranslator; language detection is done here from Unicode scripts. The
 * static methods use context(), which is the running myreader application or else the application
 * context saved by keepContext during the last setConsent or initSdks call, so before either has
 * run they can see null. The cloud provider is chosen again from the saved type on every request.
 */
package app.services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.elbelix.myreader.common.BaseTranslator;
import com.elbelix.myreader.common.HuaweiTtsPlayer;
import com.elbelix.myreader.common.HuaweiTranslator;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.PrivacyPolicyActivity;
import com.elbelix.myreader.common.ProtocolActivity;
import com.elbelix.myreader.common.ProtocolPrefs;
import com.elbelix.myreader.common.ReaderPlatform;
import com.elbelix.myreader.common.ReaderTextToSpeechService;
import com.elbelix.myreader.common.ReaderView2;
import com.elbelix.myreader.common.SplashActivity;
import com.elbelix.myreader.myreader;

import app.cloud.drive.CloudProvider;
import app.cloud.drive.DriveSyncManager;

import com.elbelix.myreader.cloud.baidu.BaiduCloudStorage;

/**
 * The app's link to the outside services: SDK start after consent, the consent answer, the
 * personalised-ads setting for ad requests, the splash ad when the app comes back to the
 * foreground, the TTS engine, the translator, language detection and the cloud provider.
 */
public class ReaderServiceManager extends ReaderPlatform {

    /** Cloud server types as saved by the settings (PreferenceStore.getCloudSyncType). */
    public static final int CLOUD_TYPE_HUAWEI = 0;
    public static final int CLOUD_TYPE_BAIDU = 1;

    /** showMessage code the settings screen sends when the personalised-ads switch changes. */
    public static final int MESSAGE_PERSONALIZED_AD = 10000;

    /**
     * Created on first use by getInstance under the class lock. The public constructor can still
     * make other instances.
     */
    private static ReaderServiceManager instance;
    /**
     * Only keepContext sets this fallback. It is static and outlives the activity that supplied
     * it, which is why the application context is stored when there is one.
     */
    private static Context appContext;
    /**
     * The Application that already carries the foreground callbacks; registerLifecycle compares
     * against it so it registers only once.
     */
    private static Application lifecycleApplication;
    /**
     * Made on the first request for type 0 and reused afterwards, guarded by the class lock of
     * providerForSavedType.
     */
    private static DriveSyncManager driveProvider;

    public ReaderServiceManager() {
    }

    public static synchronized ReaderServiceManager getInstance() {
        if (instance == null) {
            instance = new ReaderServiceManager();
        }
        return instance;
    }

    /** The running Application, else the context kept from the last call that gave one. */
    private static Context context() {
        // The live application instance wins, so the saved context matters only while
        // myreader.instance is null.
        if (myreader.instance != null) {
            return myreader.instance;
        }
        return appContext;
    }

    private static void keepContext(Context context) {
        if (context != null) {
            // Falls back to the context itself when it has no application context.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * Starts the outside SDKs. MainActivity calls it only once the privacy agreement is accepted.
     */
    public static synchronized void initSdks(Activity activity) {
        // The context is kept before the check, so context() works even while the agreement is not
        // yet accepted.
        keepContext(activity);
        // Without an accepted agreement this returns early and leaves any earlier saved answer as
        // it was.
        if (!ProtocolPrefs.getInstance(activity).isAccepted()) {
            return;
        }
        ConsentState.setConsent(activity, true);
    }

    /**
     * Passes the user's answer to the privacy agreement on; without consent no personalised ads
     * are asked for.
     */
    public static void setConsent(Context context, boolean granted) {
        keepContext(context);
        ConsentState.setConsent(context, granted);
    }

    /**
     * The ad request's media extra: personalised ads only with consent and the user's setting on.
     */
    public static String getPersonalizeConfig() {
        Context context = context();
        // Both conditions must hold. Example: with the setting on but no consent saved, the result
        // is {"personalizedAd":"0"}.
        boolean personalized = PreferenceStore.isPersonalizedAdEnabled(context)
                && ConsentState.isConsentGiven(context);
        // The string is built by hand, and the value is the quoted string "1" or "0", not a
        // number.
        return "{\"personalizedAd\":\"" + (personalized ? 1 : 0) + "\"}";
    }

    /**
     * Stops the read-aloud service if it still runs once the main screen is gone; any failure is
     * ignored.
     */
    public static void safeUnbindTtsService(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // The service is stopped outright rather than unbound, whether or not this activity
            // bound it. A RuntimeException is printed and ignored so that teardown carries on.
            activity.stopService(new Intent(activity, ReaderTextToSpeechService.class));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the splash ad each time the app comes back to the foreground (registered once per
     * process; a return to the consent or policy screen or to the splash itself doesn't show it).
     */
    public void registerLifecycle(Activity activity, Application application) {
        if (application == null) {
            return;
        }
        // The check and the assignment share one lock, so two calls with the same application
        // cannot both register.
        synchronized (ReaderServiceManager.class) {
            if (lifecycleApplication == application) {
                return;
            }
            // A different Application replaces the stored one and gets callbacks of its own;
            // nothing unregisters the earlier set.
            lifecycleApplication = application;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Holds the activities between onStart and onStop; an empty set means nothing of the
            // app is visible.
            private final java.util.Set<Activity> started = new java.util.HashSet<>();
            // Becomes true only when the last visible activity stops without finishing and without
            // a configuration change, so closing the app or rotating the screen does not count as
            // leaving.
            private boolean wentToBackground = false;

            private boolean counts(Activity a) {
                return !(a instanceof SplashActivity) && !(a instanceof ProtocolActivity)
                        && !(a instanceof PrivacyPolicyActivity);
            }

            @Override
            public void onActivityStarted(Activity a) {
                started.add(a);
                // A size of 1 means the first activity is coming back into view. The flag is
                // cleared even when no splash is shown, so the next return is judged afresh.
                // Example: leave the reader with Home and reopen it; onActivityStopped empties the
                // set and sets the flag, then onActivityStarted sees size 1 and starts
                // SplashActivity on top. The splash, consent and policy screens are excluded by
                // counts, as is a storage mismatch.
                if (started.size() == 1 && wentToBackground) {
                    wentToBackground = false;
                    if (counts(a) && !PreferenceStore.isStorageMismatch(a)) {
                        a.startActivity(new Intent(a, SplashActivity.class));
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity a) {
                started.remove(a);
                // isFinishing rules out exits by Back, and isChangingConfigurations rules out
                // rotation, where the activity stops and restarts at once.
                if (started.isEmpty() && !a.isFinishing() && !a.isChangingConfigurations()) {
                    wentToBackground = true;
                }
            }

            // The remaining callbacks are required by the interface and do nothing.
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    /**
     * The TTS engine. Arguments pass through in the service's order (volume, speed, language,
     * speaker).
     */
    @Override
    public ReaderView2 createTtsEngine(Context context, ReaderView2.ReaderCallback callback, int volume, int speed, int language, int speaker) {
        // A new player is made on every call; no engine is kept here.
        return new HuaweiTtsPlayer().create(context, callback, volume, speed, language, speaker);
    }

    /**
     * The ML Kit translator. With no known source language, BaseTranslator's default "en" is used.
     */
    @Override
    public BaseTranslator createTranslator(Activity activity, String origin, String target, Handler handler) {
        if (origin == null || origin.isEmpty()) {
            origin = "en";
        }
        // The activity is passed on, but HuaweiTranslator's four-argument constructor drops it.
        return new HuaweiTranslator(activity, origin, target, handler);
    }

    /**
     * Code MESSAGE_PERSONALIZED_AD carries the new personalised-ads setting in isLong (the next
     * ad request's media extra follows it); any other code shows text as a toast.
     */
    @Override
    public void showMessage(int x, int y, String text, boolean isLong) {
        Context context = context();
        // x doubles as a message code. For MESSAGE_PERSONALIZED_AD, text and y are unused and no
        // toast appears.
        if (x == MESSAGE_PERSONALIZED_AD) {
            PreferenceStore.setPersonalizedAdEnabled2(context, isLong);
            return;
        }
        // Without a context or text, nothing is shown.
        if (context != null && text != null) {
            Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Detects the language of a piece of text from the scripts it uses; returns an ISO 639-1
     * code ("en" for Latin script text, "und" when nothing can be told).
     */
    @Override
    public String buildLink(Activity act, String text) {
        // Returns a language code rather than a link; text is the only argument used.
        return detectLanguage(text);
    }

    static String detectLanguage(String text) {
        if (text == null) {
            return "und";
        }
        int han = 0, kana = 0, hangul = 0, cyrillic = 0, arabic = 0, greek = 0, hebrew = 0, thai = 0,
                devanagari = 0, latin = 0;
        // Walks the text by code point, so characters stored as surrogate pairs, such as rare Han
        // ideographs, count once. Digits, spaces and punctuation fail isLetter and are skipped.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) {
                continue;
            }
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            switch (script) {
                case HAN: han++; break;
                case HIRAGANA:
                case KATAKANA: kana++; break;
                case HANGUL: hangul++; break;
                case CYRILLIC: cyrillic++; break;
                case ARABIC: arabic++; break;
                case GREEK: greek++; break;
                case HEBREW: hebrew++; break;
                case THAI: thai++; break;
                case DEVANAGARI: devanagari++; break;
                case LATIN: latin++; break;
                default: break;
            }
        }
        // Kana marks Japanese even when most characters are Han.
        if (kana > 0) return "ja";
        // Any Hangul letter likewise decides Korean. It is checked after kana, so text mixing kana
        // and Hangul gives "ja".
        if (hangul > 0) return "ko";
        // counts and codes are parallel arrays, and their order decides ties.
        int[] counts = {han, cyrillic, arabic, greek, hebrew, thai, devanagari, latin};
        String[] codes = {"zh", "ru", "ar", "el", "he", "th", "hi", "en"};
        int best = -1;
        for (int k = 0; k < counts.length; k++) {
            // The strict greater-than keeps the earlier entry on a tie, so equal Han and Latin
            // counts give "zh". Example: "Привет world" has 6 Cyrillic and 5 Latin letters, so the
            // result is "ru".
            if (counts[k] > 0 && (best < 0 || counts[k] > counts[best])) {
                best = k;
            }
        }
        // Text with no counted letters, such as only digits or only an unlisted script, gives
        // "und".
        return best < 0 ? "und" : codes[best];
    }

    @Override
    public CloudProvider getCallback() {
        // getCallback, getCloudProvider and getCloudStorage all return the same provider.
        return providerForSavedType();
    }

    public CloudProvider getCloudProvider() {
        return providerForSavedType();
    }

    public CloudProvider getCloudStorage() {
        return providerForSavedType();
    }

    /** Huawei Drive for type 0, Baidu netdisk for type 1, none otherwise. */
    private static synchronized CloudProvider providerForSavedType() {
        // The type is read on every call, so a change in the settings takes effect at the next
        // request without a restart.
        int type = PreferenceStore.getCloudSyncType(context());
        if (type == CLOUD_TYPE_HUAWEI) {
            if (driveProvider == null) {
                driveProvider = new DriveSyncManager();
            }
            return driveProvider;
        } else if (type == CLOUD_TYPE_BAIDU) {
            // This provider has its own singleton and is not held here.
            return BaiduCloudStorage.getInstance();
        }
        // Callers must handle null for any other saved value.
        return null;
    }

    /**
     * The HMS services (TTS, translation) can be used once the user has consented.
     */
    @Override
    public boolean isAvailable() {
        // Only the accepted agreement is checked, not ConsentState, so a later setConsent(false)
        // does not make these services unavailable.
        Context context = context();
        return context != null && ProtocolPrefs.getInstance(context).isAccepted();
    }
}
