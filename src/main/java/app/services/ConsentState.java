/*
 * Keeps the consent and first-run flags in the shared preferences file named by
 * BookHistory.prefFileName, next to the bookshelf data. Every accessor opens that file in private
 * mode through prefs, and writes go through apply, which saves in the background without blocking
 * the caller.
 */
package app.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbelix.myreader.ui.bookshelf.BookHistory;

/**
 * Consent-side start state: whether the first run (the first consent screen) is over and how many
 * notices (agreement update, privacy update, new version) are still waiting to be read.
 */
public class ConsentState {
    static final String KEY_FIRST_RUN = "consent_first_run";
    static final String KEY_PENDING_NOTICES = "consent_pending_notices";
    static final String KEY_CONSENT = "consent_sdk_granted";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(BookHistory.prefFileName, Context.MODE_PRIVATE);
    }

    /** Keeps the user's answer to the privacy agreement for the outside SDKs. */
    static void setConsent(Context context, boolean granted) {
        // A null context is ignored, so nothing is saved.
        if (context == null) {
            return;
        }
        prefs(context).edit().putBoolean(KEY_CONSENT, granted).apply();
    }

    static boolean isConsentGiven(Context context) {
        // Defaults to false, so consent counts as withheld until setConsent has saved true.
        return context != null && prefs(context).getBoolean(KEY_CONSENT, false);
    }

    /**
     * Marks the first run as over and keeps the number of pending notices.
     */
    public static void disableFirstRun(Context context, int pendingNotices) {
        if (context == null) {
            return;
        }
        // A negative count is stored as 0. Both values go in one edit, so they are written
        // together.
        prefs(context).edit()
                .putBoolean(KEY_FIRST_RUN, false)
                .putInt(KEY_PENDING_NOTICES, Math.max(pendingNotices, 0))
                .apply();
    }
}
