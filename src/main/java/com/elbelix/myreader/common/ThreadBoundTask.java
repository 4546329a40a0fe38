/*
 * Keeps at most one pending runnable on either the main Handler or a worker Handler. Each post
 * replaces and unschedules the previous runnable, and cancel removes it. The Handler is fetched
 * from TaskExecutor on first use and kept, and that first use throws if no Handler is available.
 */
package com.elbelix.myreader.common;

import android.os.Handler;

public class ThreadBoundTask {
  private Runnable pendingTask;
  private boolean runOnMain;
  private Handler handler;
  private String tag;

  private ThreadBoundTask(boolean runOnMain, String tag) {
    this.runOnMain = runOnMain;
    this.tag = tag;
  }

  public static ThreadBoundTask forMainThread(String tag) {
    return new ThreadBoundTask(true, tag);
  }

  public static ThreadBoundTask forBackgroundThread(String tag) {
    return new ThreadBoundTask(false, tag);
  }

  private Handler getHandler() {
    if (handler != null) {
      return handler;
    }
    if (runOnMain) {
      this.handler = TaskExecutor.getMainHandler();
    } else {
      this.handler = TaskExecutor.getWorkerHandler();
    }
    if (handler == null) {
      throw new RuntimeException("Cannot get handler");
    }
    return handler;
  }

  public void cancel() {
    synchronized (this) {
      if (pendingTask != null) {
        getHandler().removeCallbacks(pendingTask);
        pendingTask = null;
      }
    }
  }

  public void post2(Runnable aplcTask) {
    postDelayed2(aplcTask, 0);
  }

  public void postDelayed2(final Runnable aplcTask, long millis) {
    Runnable newTask = new Runnable() {
      @Override
      public void run() {
        try {
          // This check means a cancel that clears the field after the wrapper was dequeued still
          // stops the task; any exception the task throws is swallowed.
          if (pendingTask != null) {
            aplcTask.run();
          }
        } catch (Exception e) {
        }
      }

      @Override
      public String toString() {
        // The tag and the task's hash code identify the wrapper when the queue is inspected.
        return tag + " " + aplcTask.hashCode();
      }
    };
    synchronized (this) {
      if (pendingTask != null) {
        getHandler().removeCallbacks(pendingTask);
      }
      this.pendingTask = newTask;
      // A delay of 0 or less posts the task at once rather than delaying it.
      if (millis > 0) {
        getHandler().postDelayed(pendingTask, millis);
      } else {
        getHandler().post(pendingTask);
      }
    }
  }

}
