/*
 * Keeps one process-wide HUAWEI ID session. signIn creates the auth service, remembers the
 * application context and launches the sign-in screen. saveAccount stores the signed-in account,
 * whose union id and access token the getters read. refreshAccessToken reuses or rebuilds the
 * service, signs in silently and stores the new account the same way. Shared fields are only read
 * and written under the instance lock, while the screen launch and the blocking wait happen
 * outside it.
 */
package com.elbelix.myreader.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

/**
 * The HUAWEI ID session used by the Drive provider: starts the sign-in screen, keeps the signed-in
 * account, and gets a fresh access token through a silent sign-in.
 */
public class AccountManager {

    /** Request code of the sign-in screen; onActivityResult hands its result to handleIntent. */
    public static final int REQUEST_SIGN_IN = 1002;

    /** How long refreshAccessToken waits for the silent sign-in. */
    private static final long REFRESH_TIMEOUT_MS = 30 * 1000;

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final AccountManager instance = new AccountManager();

    /**
     * Kept so refreshAccessToken can rebuild the service without holding an activity.
     */
    private Context appContext = null;
    /**
     * Set by signIn, and rebuilt by refreshAccessToken when missing.
     */
    private HuaweiIdAuthService authService = null;
    /**
     * The last signed-in account, replaced as a whole by saveAccount.
     */
    private AuthHuaweiId account = null;

    public static AccountManager getInstance() {
        return instance;
    }

    private AccountManager() {
    }

    private static HuaweiIdAuthParams buildAuthParams() {
        // Asks for access and ID tokens on top of the default sign-in scope, so the stored account
        // carries a token that getAccessToken can return.
        return new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setAccessToken()
                .setIdToken()
                .createParams();
    }

    /**
     * Starts the sign-in screen for result REQUEST_SIGN_IN, from the fragment when it is attached
     * (so its onActivityResult gets the result), else from the activity. May be called from any
     * thread; the screen is started on the main thread.
     */
    public void signIn(final Activity activity, final Fragment fragment) {
        if (activity == null) {
            return;
        }
        final Intent intent;
        // Every call makes a fresh service tied to this activity and replaces any earlier one.
        synchronized (this) {
            appContext = activity.getApplicationContext();
            authService = HuaweiIdAuthManager.getService(activity, buildAuthParams());
            intent = authService.getSignInIntent();
        }
        // Posting to the main looper lets callers on worker threads start the screen. The intent
        // is fetched inside the lock before the post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // isAdded is checked when the post runs, because the fragment may have been
                // detached by then.
                if (fragment != null && fragment.isAdded()) {
                    fragment.startActivityForResult(intent, REQUEST_SIGN_IN);
                } else {
                    activity.startActivityForResult(intent, REQUEST_SIGN_IN);
                }
            }
        });
    }

    public synchronized void saveAccount(AuthHuaweiId huaweiAccount) {
        account = huaweiAccount;
    }

    /** Null until an account is saved. */
    public synchronized String getUnionId() {
        return account == null ? null : account.getUnionId();
    }

    /** Null until an account is saved. */
    public synchronized String getAccessToken() {
        return account == null ? null : account.getAccessToken();
    }

    /**
     * Signs the account in again without a screen and returns its new access token; null when no
     * sign-in has been started yet or the silent sign-in fails or times out. Blocks, so it is only
     * called off the main thread (by the Drive credential).
     */
    public String refreshAccessToken() {
        HuaweiIdAuthService service;
        synchronized (this) {
            if (authService == null && appContext != null) {
                authService = HuaweiIdAuthManager.getService(appContext, buildAuthParams());
            }
            service = authService;
        }
        // With no signIn ever made, both fields are null and the result is null.
        if (service == null) {
            return null;
        }
        Task<AuthHuaweiId> task = service.silentSignIn();
        long deadline = System.currentTimeMillis() + REFRESH_TIMEOUT_MS;
        // Polls every 50 ms instead of waiting on a listener. The loop ends on success, on a
        // failure exception, or after 30 s. Example: a task that fails after 120 ms ends the loop
        // after about three sleeps.
        while (!task.isSuccessful() && task.getException() == null && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread still sees it.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // A task that timed out is still unfinished here and gives null, and so does a success
        // with a null result.
        if (!task.isSuccessful() || task.getResult() == null) {
            return null;
        }
        // The refreshed account replaces the stored one, so later getAccessToken and getUnionId
        // calls see the new values.
        saveAccount(task.getResult());
        return getAccessToken();
    }
}
