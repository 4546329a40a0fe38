// Stand-in for Huawei ML Kit's MLLocalModelManager (not served by any registry here): offline voice models, "not present" until downloaded; a Wi-Fi-only download fails off Wi-Fi.
package com.huawei.hms.mlsdk.model.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.tts.MLTtsLocalModel;

import java.util.HashSet;
import java.util.Set;

/**
 * Knows which models were downloaded in this process. A model is absent until downloadModel has
 * run for it; the download reports progress in four steps of 100 ms on the main thread (the
 * stand-in fetches nothing), then succeeds. A strategy that needs Wi-Fi makes the download fail
 * at once when the device's active network is not Wi-Fi.
 */
public class MLLocalModelManager {
    private static final long TOTAL_LENGTH = 4L * 1024 * 1024;
    private static final int STEPS = 4;
    private static final long STEP_MS = 100;
    private static MLLocalModelManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This set lives only in memory, so after a restart every model counts as absent and is
     * downloaded again, whereas ML Kit keeps downloaded models on the device.
     */
    private final Set<String> downloaded = new HashSet<>();

    public static synchronized MLLocalModelManager getInstance() {
        if (instance == null) {
            instance = new MLLocalModelManager();
        }
        return instance;
    }

    public Task<Boolean> isModelExist(MLTtsLocalModel model) {
        synchronized (downloaded) {
            return Task.succeeded(model != null && downloaded.contains(model.getModelName()));
        }
    }

    public Task<Void> downloadModel(final MLTtsLocalModel model, MLModelDownloadStrategy strategy,
                                    final MLModelDownloadListener listener) {
        final Task<Void> task = new Task<>();
        if (model == null || model.getModelName() == null) {
            task.setException(new IllegalArgumentException("No model given"));
            return task;
        }
        synchronized (downloaded) {
            if (downloaded.contains(model.getModelName())) {
                task.setResult(null);
                return task;
            }
        }
        if (strategy != null && strategy.isWifiNeeded() && !onWifi()) {
            System.out.println("TTS model download: " + model.getModelName() + " refused, not on Wi-Fi");
            task.setException(new IllegalStateException("The download needs Wi-Fi"));
            return task;
        }
        System.out.println("TTS model download: " + model.getModelName()
                + (strategy != null && strategy.isWifiNeeded() ? " (Wi-Fi only)" : ""));
        for (int i = 1; i <= STEPS; i++) {
            final long done = TOTAL_LENGTH * i / STEPS;
            final boolean last = i == STEPS;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProcess(done, TOTAL_LENGTH);
                    }
                    if (last) {
                        synchronized (downloaded) {
                            downloaded.add(model.getModelName());
                        }
                        task.setResult(null);
                    }
                }
            }, STEP_MS * i);
        }
        return task;
    }

    /** Whether the device's active network is Wi-Fi (the SDK asks the application it runs in). */
    private static boolean onWifi() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
