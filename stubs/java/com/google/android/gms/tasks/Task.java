/*
 * Stand-in for the Play services Tasks API: a small concrete Task, not the vendor's code.
 *
 * Stand-in code creates one with new Task<>() and finishes it once with setResult, setException or
 * setCanceled (from any thread; later calls return false and change nothing). Listeners are always
 * delivered later on the main thread, each in its own Handler post, in the order they were added,
 * also when they are added after the Task finished. A listener added with an Activity is skipped
 * when that activity is destroyed by the time it would run.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

public class Task<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();

    private boolean complete;
    private boolean canceled;
    private T result;
    private Exception exception;

    public Task() {
    }

    /** Finishes the Task successfully with this result (may be null). */
    public boolean setResult(T value) {
        return finish(value, null, false);
    }

    /** Finishes the Task as failed with this exception. */
    public boolean setException(Exception e) {
        if (e == null) {
            throw new NullPointerException("exception must not be null");
        }
        return finish(null, e, false);
    }

    /** Finishes the Task as canceled. */
    public boolean setCanceled() {
        return finish(null, null, true);
    }

    private boolean finish(T value, Exception e, boolean cancel) {
        final List<Runnable> toPost;
        synchronized (this) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = e;
            canceled = cancel;
            toPost = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : toPost) {
            mainHandler.post(r);
        }
        return true;
    }

    private void whenComplete(Runnable delivery) {
        synchronized (this) {
            if (!complete) {
                waiting.add(delivery);
                return;
            }
        }
        mainHandler.post(delivery);
    }

    public synchronized boolean isSuccessful() {
        return complete && !canceled && exception == null;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    /** The result of a successful Task; throws when the Task is unfinished, canceled or failed. */
    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (canceled) {
            throw new CancellationException("Task is already canceled");
        }
        if (exception != null) {
            throw new IllegalStateException("Task failed: " + exception, exception);
        }
        return result;
    }

    /** The exception of a failed Task, else null. */
    public synchronized Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        whenComplete(() -> {
            if (activity.isDestroyed()) {
                return;
            }
            listener.onComplete(this);
        });
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        whenComplete(() -> {
            if (isSuccessful()) {
                listener.onSuccess(getResult());
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> {
            Exception e = getException();
            if (e != null) {
                listener.onFailure(e);
            }
        });
        return this;
    }

    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        whenComplete(() -> {
            if (isCanceled()) {
                listener.onCanceled();
            }
        });
        return this;
    }
}
