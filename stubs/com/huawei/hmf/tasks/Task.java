// Stand-in for Huawei HMF's Task (com.huawei.hmf.tasks, not served by any registry here): the result of an asynchronous call.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A result that arrives later, or has already arrived. Stand-ins make one with {@link #succeeded}
 * or {@link #failed}, or create a pending one with {@code new Task<>()} and later call
 * {@link #setResult} or {@link #setException}. Listeners always run on the main thread, posted
 * after the call that added them (or after the completion), as the real SDK delivers them.
 */
public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    /** A pending task; complete it with setResult or setException. */
    public Task() {
    }

    public static <T> Task<T> succeeded(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> failed(Exception e) {
        Task<T> task = new Task<>();
        task.setException(e);
        return task;
    }

    /** Completes the task successfully; a task completes only once, later calls are ignored. */
    public void setResult(TResult value) {
        complete(value, null);
    }

    /** Completes the task with a failure; a task completes only once, later calls are ignored. */
    public void setException(Exception e) {
        complete(null, e != null ? e : new Exception("Task failed"));
    }

    /** Completes with the result, or with the failure when error is not null. */
    private void complete(TResult value, Exception error) {
        synchronized (this) {
            if (complete) {
                return;
            }
            complete = true;
            result = error == null ? value : null;
            exception = error;
        }
        dispatch();
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /** The result, or null while pending or after a failure. */
    public synchronized TResult getResult() {
        return result;
    }

    /** The failure, or null while pending or after success. */
    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        synchronized (this) {
            successListeners.add(listener);
        }
        dispatch();
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            failureListeners.add(listener);
        }
        dispatch();
        return this;
    }

    /** Hands every waiting listener the outcome, once, on the main thread. */
    private void dispatch() {
        final List<OnSuccessListener<? super TResult>> successes;
        final List<OnFailureListener> failures;
        final TResult value;
        final Exception error;
        synchronized (this) {
            if (!complete) {
                return;
            }
            successes = new ArrayList<>(successListeners);
            failures = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
            value = result;
            error = exception;
        }
        if (successes.isEmpty() && failures.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    for (OnSuccessListener<? super TResult> l : successes) {
                        l.onSuccess(value);
                    }
                } else {
                    for (OnFailureListener l : failures) {
                        l.onFailure(error);
                    }
                }
            }
        });
    }
}
