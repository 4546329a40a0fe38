package app.cloud.drive;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.ui.bookshelf.BookMangler;

import java.util.ArrayList;

/**
 * Singleton object for background task execution
 * when run on background thread, the tasks won't effect UI drawing
 * Example usage:
 *   BackgroundThread.getInstance().post(new Runnable() {
 *      void run() {
 *          System.out.println("Hello from background thread!");
 *      }
 *   });
 */
public class BackgroundThread extends Thread
{


    /**
     * Running instance
     */
    private static BackgroundThread instance;

    private static final Object LOCK = new Object();

    private volatile Handler handler;

    private final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    
    
    // prevents posted messages when true
    private boolean stopped = false;

    private BackgroundThread()
    {
        setName("BackgroundThread" + Integer.toHexString(hashCode()));
    }

    /**
     * Gets the singleton instance of BackgroundThread updater
     * @return the background thread
     */
    public static BackgroundThread getInstance()
    {
        // Creates and starts the thread on first use. The second check inside the lock stops two
        // racing callers from starting two threads.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new BackgroundThread();
                    instance.start();
                }
            }
        }
        return instance;
    }

    private static void runSafely(Runnable r)
    {
        try {
            r.run();
        } catch (Throwable e) {
            // errors thrown by a task are swallowed
        }
    }

    
    /**
     * Posts a new task to the background thread to execute
     */
    public void post(final Runnable r) {
        postDelayed(r, 0);
    }

    public void postRunnable(final Runnable r) {
        post(r);
    }

    
    /**
     * Long operations are suspended before anything else, even when the task is then dropped.
     */
    public void postDelayed(final Runnable r, long delayMillis) {

    	// suspend long operations
        BookMangler.suspendLongOperation();
    
        // Once stopped, the task is never run: it is only logged and the method returns.
        if (stopped) {
            LogUtil.i(SystemModule.MOUDLE_BACKGROUND_TASK, "Posting task " + r + " to GUI queue since background thread is stopped");
            return;
        }
        Runnable task = wrapTask(r);
        // The handler exists only after run() has started on the new thread. Tasks posted before
        // then are buffered here and posted in order once the looper is ready.
        if (handler == null) {
            synchronized (pendingTasks) {
                if (handler == null) {
                    LogUtil.i(SystemModule.MOUDLE_BACKGROUND_TASK, "Adding task " + task + " to posted list since handler is not yet created");
                    pendingTasks.add(task);
                    return;
                }
            }
        }
        	// Every task goes through runSafely, so anything it throws is swallowed and the
        	// looper thread lives on.
        	if (delayMillis > 0) 
        		handler.postDelayed(()->runSafely(task), delayMillis);
        	else
        		handler.post(()->runSafely(task));
    }

    @Override
    public void run()
    {
        // prepare() must come before the Handler is built, because the Handler binds to this
        // thread's looper.
        Looper.prepare();

        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // no messages are handled, only posted tasks
            }
        };

        // This uses the same lock as the buffering in postDelayed, so no task added during the
        // drain is lost.
        synchronized (pendingTasks) {
            for (Runnable r : pendingTasks) {
                handler.post(() -> runSafely(r));
            }
            pendingTasks.clear();
        }

        // Blocks until the looper quits. After that the handler and singleton are cleared, so
        // getInstance builds a fresh thread.
        Looper.loop();
        handler = null;
        instance = null;
    }

    private Runnable wrapTask(final Runnable r)
    {
        return r;
    }
}
