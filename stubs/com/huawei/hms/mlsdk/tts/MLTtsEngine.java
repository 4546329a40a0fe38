// Stand-in for Huawei ML Kit's MLTtsEngine (not served by any registry here): plays nothing, but reports the callbacks the real engine would, in order.
package com.huawei.hms.mlsdk.tts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A speech engine without sound. Each {@code speak(text, mode)} is queued and, on the main thread,
 * "spoken": onEvent(SYNTHESIS_START), onEvent(PLAY_START), onRangeStart(0, length), then after the
 * speaking time onEvent(SYNTHESIS_END), onEvent(SYNTHESIS_COMPLETE) and onEvent(PLAY_STOP,
 * interrupted=false); then the next queued text. Mode bit 1 (flush) drops the queue and stops the
 * current text (PLAY_STOP, interrupted=true); bit 2 (external playback) sends no play events; bit
 * 4 (open stream) hands silent audio to onAudioAvailable. pause/resume hold and continue the
 * current text, stop drops everything, shutdown releases the engine. Every text spoken is logged
 * as a line "TTS speak: text" on System.out, every new config as "TTS config: ...".
 * The speaking time is the text length times the system property mlkit.tts.msPerChar (default
 * 20 ms) divided by the configured speed.
 */
public class MLTtsEngine {
    private static final int EVENT_PLAY_START = 1;
    private static final int EVENT_PLAY_RESUME = 2;
    private static final int EVENT_PLAY_PAUSE = 3;
    private static final int EVENT_PLAY_STOP = 4;
    private static final int EVENT_SYNTHESIS_START = 5;
    private static final int EVENT_SYNTHESIS_END = 6;
    private static final int EVENT_SYNTHESIS_COMPLETE = 7;

    private static final int QUEUE_FLUSH = 1;
    private static final int EXTERNAL_PLAYBACK = 2;
    private static final int OPEN_STREAM = 4;

    /**
     * This is read once when the class loads, so setting the property later changes nothing. The
     * speaking time is only estimated from it, while the real engine ends an utterance when its
     * audio has finished playing.
     */
    private static final long MS_PER_CHAR = Long.getLong("mlkit.tts.msPerChar", 20L);
    private static final AtomicInteger taskCounter = new AtomicInteger();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MLTtsConfig config = new MLTtsConfig();
    private final LinkedList<Utterance> queue = new LinkedList<>();
    private MLTtsCallback callback;
    private Utterance current;
    private boolean paused;
    private boolean released;
    private long remainingMs;
    private long playingSince;

    private final Runnable finishCurrent = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    private final Runnable startNext = new Runnable() {
        @Override
        public void run() {
            startNext();
        }
    };

    private static class Utterance {
        final String taskId;
        final String text;
        final int mode;

        Utterance(String taskId, String text, int mode) {
            this.taskId = taskId;
            this.text = text;
            this.mode = mode;
        }
    }

    public MLTtsEngine(MLTtsConfig config) {
        this.config.copyFrom(config);
        System.out.println("TTS config: " + this.config.describe());
    }

    public void updateConfig(final MLTtsConfig newConfig) {
        onMain(new Runnable() {
            @Override
            public void run() {
                config.copyFrom(newConfig);
                System.out.println("TTS config: " + config.describe());
            }
        });
    }

    public void setTtsCallback(MLTtsCallback callback) {
        this.callback = callback;
    }

    /** Queues the text and returns its task id; the callbacks follow on the main thread. */
    public String speak(final String text, final int mode) {
        final String taskId = "tts-" + taskCounter.incrementAndGet();
        onMain(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (text == null || text.isEmpty()) {
                    if (callback != null) {
                        callback.onError(taskId, new MLTtsError("Text is empty"));
                    }
                    return;
                }
                if ((mode & QUEUE_FLUSH) != 0) {
                    queue.clear();
                    paused = false;
                    interruptCurrent();
                }
                queue.add(new Utterance(taskId, text, mode));
                if (current == null) {
                    mainHandler.removeCallbacks(startNext);
                    mainHandler.post(startNext);
                }
            }
        });
        return taskId;
    }

    public void pause() {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (paused || (current == null && queue.isEmpty())) {
                    return;
                }
                paused = true;
                if (current != null) {
                    mainHandler.removeCallbacks(finishCurrent);
                    remainingMs = Math.max(0, remainingMs - (SystemClock.uptimeMillis() - playingSince));
                }
                event(current != null ? current : queue.getFirst(), EVENT_PLAY_PAUSE, null);
            }
        });
    }

    public void resume() {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (!paused) {
                    return;
                }
                paused = false;
                if (current != null) {
                    event(current, EVENT_PLAY_RESUME, null);
                    playingSince = SystemClock.uptimeMillis();
                    mainHandler.postDelayed(finishCurrent, remainingMs);
                } else if (!queue.isEmpty()) {
                    event(queue.getFirst(), EVENT_PLAY_RESUME, null);
                    mainHandler.post(startNext);
                }
            }
        });
    }

    public void stop() {
        onMain(new Runnable() {
            @Override
            public void run() {
                queue.clear();
                paused = false;
                interruptCurrent();
            }
        });
    }

    public void shutdown() {
        onMain(new Runnable() {
            @Override
            public void run() {
                queue.clear();
                mainHandler.removeCallbacks(finishCurrent);
                mainHandler.removeCallbacks(startNext);
                current = null;
                paused = false;
                released = true;
                callback = null;
                System.out.println("TTS shutdown");
            }
        });
    }

    private void startNext() {
        if (released || paused || current != null || queue.isEmpty()) {
            return;
        }
        current = queue.removeFirst();
        Utterance u = current;
        float speed = config.speed() > 0.1f ? config.speed() : 0.1f;
        remainingMs = (long) (u.text.length() * MS_PER_CHAR / speed);
        playingSince = SystemClock.uptimeMillis();
        System.out.println("TTS speak: " + u.text);
        event(u, EVENT_SYNTHESIS_START, null);
        if ((u.mode & OPEN_STREAM) != 0 && callback != null) {
            // 16 kHz, 16-bit mono silence, 10 ms per character.
            byte[] silence = new byte[u.text.length() * 320];
            callback.onAudioAvailable(u.taskId, new MLTtsAudioFragment(silence), 0,
                    new Pair<>(0, u.text.length()), new Bundle());
        }
        if (current != u) {
            return;
        }
        if ((u.mode & EXTERNAL_PLAYBACK) == 0) {
            event(u, EVENT_PLAY_START, null);
        }
        if (callback != null && current == u) {
            callback.onRangeStart(u.taskId, 0, u.text.length());
        }
        if (current == u && !paused) {
            mainHandler.postDelayed(finishCurrent, remainingMs);
        }
    }

    private void finish() {
        Utterance u = current;
        if (u == null) {
            return;
        }
        current = null;
        event(u, EVENT_SYNTHESIS_END, null);
        event(u, EVENT_SYNTHESIS_COMPLETE, interrupted(false));
        if ((u.mode & EXTERNAL_PLAYBACK) == 0) {
            event(u, EVENT_PLAY_STOP, interrupted(false));
        }
        if (current == null && !paused && !queue.isEmpty()) {
            mainHandler.post(startNext);
        }
    }

    /** Ends the current text at once, reporting it as interrupted. */
    private void interruptCurrent() {
        mainHandler.removeCallbacks(finishCurrent);
        Utterance u = current;
        if (u == null) {
            return;
        }
        current = null;
        if ((u.mode & EXTERNAL_PLAYBACK) == 0) {
            event(u, EVENT_PLAY_STOP, interrupted(true));
        } else {
            event(u, EVENT_SYNTHESIS_COMPLETE, interrupted(true));
        }
    }

    private static Bundle interrupted(boolean value) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("interrupted", value);
        return bundle;
    }

    private void event(Utterance u, int eventId, Bundle bundle) {
        if (callback != null) {
            callback.onEvent(u.taskId, eventId, bundle != null ? bundle : new Bundle());
        }
    }

    /** Runs the work on the main thread: at once when called there, else posted. */
    private void onMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            mainHandler.post(work);
        }
    }
}
