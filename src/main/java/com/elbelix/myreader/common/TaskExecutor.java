/*
 * Gives the app one shared executor (getInstance) with two background queues and a main-thread
 * handler. Runnables and TaskCallbacks go to a pool of up to four daemon threads, so they may run
 * side by side and finish in any order. Tasks go to a single-thread executor, so their background
 * parts run one at a time and post their results to the main thread in turn. Main-thread work goes
 * through one Handler on the main looper, and postNormal work through whichever handler setHandler
 * last stored. cancelAll empties all of these queues but never stops work already running.
 */
package com.elbelix.myreader.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work on a small background pool and posts work to the main thread.
 * execute/runInBackground/submit go to the pool; post/postDelayed/runDelayed/postToMain/
 * executeOnMain/runOnUiThread/runOnMainThread run on the main thread; postNormal/postDelayedNormal
 * use the handler given to setHandler (the main thread's until one is set).
 */
public class TaskExecutor {

    /**
     * Work with a background part and a result part: runInBackground runs on the pool, then
     * onFinished and done run on the main thread; an exception goes to fail (main thread) and then
     * done.
     */
    public interface Task {
        void runInBackground() throws Exception;

        default void onFinished() {
        }

        void fail(Exception e);

        void done();
    }

    /**
     * Work run on the pool; the two method pairs are the same step under two names (each
     * implementation overrides one of each pair). doTask/loadCover runs on the pool, then
     * onSuccess/bindLater is called on the same pool thread (implementations move to the main
     * thread themselves); an exception goes to fail on the main thread.
     */
    public interface TaskCallback {
        default void doTask() throws Exception {
            loadCover();
        }

        default void loadCover() throws Exception {
            doTask();
        }

        default void onSuccess() {
            bindLater();
        }

        default void bindLater() {
            onSuccess();
        }

        void fail(Exception e);
    }

    private static final int POOL_SIZE = 4;

    private static TaskExecutor instance;
    private static Handler mainHandler;
    private static Handler workerHandler;

    /**
     * Kept as a field because it is the pool's own work queue: cancelAll clears it to drop pool
     * work that has not started.
     */
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor pool;
    /**
     * One thread with an unbounded FIFO queue, so work given to it runs strictly one item at a
     * time in submission order.
     */
    private final ThreadPoolExecutor ordered;
    private final Handler mainThreadHandler;
    /**
     * Null until setHandler is called; read and written only under this object's lock.
     */
    private Handler normalHandler;

    private TaskExecutor() {
        // One counter is shared by both executors, so thread names stay unique across them, e.g.
        // "TaskExecutor-1" for the pool and "TaskExecutor-2" for the ordered thread.
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory threads = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "TaskExecutor-" + count.incrementAndGet());
                // Daemon threads do not keep the process's JVM alive on their own.
                t.setDaemon(true);
                return t;
            }
        };
        // Core and maximum size are equal and the queue is unbounded, so there are never more than
        // four threads; a fifth task waits in queue until a thread is free.
        pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS, queue, threads);
        // Idle threads end after 30 seconds, including core threads, and are started again when
        // new work arrives.
        pool.allowCoreThreadTimeOut(true);
        ordered = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threads);
        ordered.allowCoreThreadTimeOut(true);
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    /** A handler on the main thread. */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** A handler on one long-lived background thread. */
    public static synchronized Handler getWorkerHandler() {
        // The thread is started once and never quit; every caller shares it, so messages to this
        // handler run one after another.
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("TaskExecutor-worker");
            thread.setDaemon(true);
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        return workerHandler;
    }

    private static boolean isMainThread() {
        // A thread without a looper gives null here, so it counts as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ---- background ----

    public void execute(Runnable runnable) {
        if (runnable != null) {
            pool.execute(runnable);
        }
    }

    public void runInBackground(Runnable runnable) {
        execute(runnable);
    }

    public void submit(final TaskCallback callback) {
        if (callback == null) {
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                // Only Exception is caught; an Error, or anything thrown by onSuccess, escapes
                // into the pool thread.
                try {
                    callback.doTask();
                } catch (final Exception e) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.fail(e);
                        }
                    });
                    // On failure onSuccess is skipped, so exactly one of fail or onSuccess is
                    // called per submit.
                    return;
                }
                callback.onSuccess();
            }
        });
    }

    public void executeWithCallback(TaskCallback callback) {
        submit(callback);
    }

    /**
     * runInBackground on a background thread, then onFinished and done on the main thread. Posted
     * tasks run one after another, so their results show in the order they were posted.
     */
    public void post(final Task task) {
        if (task == null) {
            return;
        }
        ordered.execute(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    task.runInBackground();
                } catch (Exception e) {
                    error = e;
                }
                // Copied into a final local so the main-thread runnable can read it.
                final Exception failure = error;
                // The post is made from the single ordered thread in the order tasks finished, and
                // the main looper runs posts first in first out, so results appear in posting
                // order.
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            task.fail(failure);
                        } else {
                            task.onFinished();
                        }
                        // done runs after either branch, so it is the place for cleanup needed on
                        // success and failure alike.
                        task.done();
                    }
                });
            }
        });
    }

    // ---- main thread ----

    public void post(Runnable runnable) {
        if (runnable != null) {
            mainThreadHandler.post(runnable);
        }
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        if (runnable != null) {
            mainThreadHandler.postDelayed(runnable, delayMillis);
        }
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public void postToMain(Runnable runnable) {
        post(runnable);
    }

    public void executeOnMain(Runnable runnable) {
        post(runnable);
    }

    /** Runs at once when called on the main thread, else posts to it. */
    public void runOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (isMainThread()) {
            // Runs synchronously, so on the main thread the runnable has finished before this
            // method returns.
            runnable.run();
        } else {
            mainThreadHandler.post(runnable);
        }
    }

    public void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /** The handler used by postNormal/postDelayedNormal. */
    public synchronized void setHandler(Handler handler) {
        this.normalHandler = handler;
    }

    private synchronized Handler getNormalHandler() {
        // Falls back to the main thread's handler, so postNormal works before any setHandler call.
        return normalHandler != null ? normalHandler : mainThreadHandler;
    }

    public void postNormal(Runnable runnable) {
        if (runnable != null) {
            getNormalHandler().post(runnable);
        }
    }

    /** postDelayedNormal with a one-second delay. */
    public void postDelayedNormal(Runnable runnable) {
        postDelayedNormal(runnable, 1000L);
    }

    public void postDelayedNormal(Runnable runnable, long delayMillis) {
        if (runnable != null) {
            getNormalHandler().postDelayed(runnable, delayMillis);
        }
    }

    /** Drops background work not yet started and main-thread work not yet run. */
    public void cancelAll() {
        // Work already running on a thread goes on; only work still waiting is dropped.
        queue.clear();
        ordered.getQueue().clear();
        // A null token removes every pending callback and message on this handler. That includes
        // pending result posts from post(Task) and submit, so a Task whose background part already
        // ran then sees neither onFinished nor done.
        mainThreadHandler.removeCallbacksAndMessages(null);
        Handler handler;
        // The handler is read under the lock, but the removal itself runs outside it.
        synchronized (this) {
            handler = normalHandler;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
