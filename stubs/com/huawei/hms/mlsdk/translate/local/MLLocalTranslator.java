// Stand-in for Huawei ML Kit's MLLocalTranslator (not served by any registry here): an on-device translator that cannot translate and marks the text with the target language instead.
package com.huawei.hms.mlsdk.translate.local;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadListener;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadStrategy;

import java.util.HashSet;
import java.util.Set;

/**
 * preparedModel "downloads" the language pair's model once per process (progress in four steps
 * of 100 ms on the main thread), later calls succeed at once. asyncTranslate answers
 * "[target] text" (e.g. "[zh] Hello"), never a canned sentence; it fails while the model is not
 * prepared, for a missing language, or after stop.
 */
public class MLLocalTranslator {
    private static final long TOTAL_LENGTH = 2L * 1024 * 1024;
    private static final int STEPS = 4;
    private static final long STEP_MS = 100;
    /**
     * This set is static and lives only in memory. Every translator in the process shares it, and
     * it is forgotten on restart, whereas ML Kit keeps downloaded translation models on the
     * device.
     */
    private static final Set<String> preparedPairs = new HashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String source;
    private final String target;
    private boolean stopped;

    /** Made by MLTranslatorFactory.getLocalTranslator. */
    public MLLocalTranslator(MLLocalTranslateSetting setting) {
        source = setting != null ? setting.getSourceLangCode() : null;
        target = setting != null ? setting.getTargetLangCode() : null;
    }

    private String pair() {
        return source + "->" + target;
    }

    /**
     * The strategy is never read, so a Wi-Fi-only strategy still lets the download finish off
     * Wi-Fi, unlike MLLocalModelManager here and unlike ML Kit, which applies the strategy's
     * conditions.
     */
    public Task<Void> preparedModel(MLModelDownloadStrategy strategy, final MLModelDownloadListener listener) {
        final Task<Void> task = new Task<>();
        if (source == null || target == null) {
            task.setException(new IllegalArgumentException("Source and target language are needed"));
            return task;
        }
        synchronized (preparedPairs) {
            if (preparedPairs.contains(pair())) {
                task.setResult(null);
                return task;
            }
        }
        System.out.println("Translate model download: " + pair());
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
                        synchronized (preparedPairs) {
                            preparedPairs.add(pair());
                        }
                        task.setResult(null);
                    }
                }
            }, STEP_MS * i);
        }
        return task;
    }

    public Task<String> asyncTranslate(String text) {
        if (stopped) {
            return Task.failed(new IllegalStateException("Translator stopped"));
        }
        synchronized (preparedPairs) {
            if (!preparedPairs.contains(pair())) {
                return Task.failed(new IllegalStateException("Model not prepared: " + pair()));
            }
        }
        if (text == null || text.isEmpty()) {
            return Task.succeeded("");
        }
        System.out.println("Translate: " + pair() + ": " + text);
        return Task.succeeded("[" + target + "] " + text);
    }

    public void stop() {
        stopped = true;
    }
}
