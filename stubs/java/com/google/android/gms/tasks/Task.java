/*
 * Stand-in for com.google.android.gms.tasks.Task (play-services-tasks, not served), as far as
 * the Firebase Remote Config stand-in needs it: tasks here are created complete, with a result
 * or a failure.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    private Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    /**
     * A task that succeeded with result.
     */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    /**
     * A task that failed with exception.
     */
    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    /**
     * Runs continuation with this task, whether it succeeded or not, and returns the task it
     * gives; a continuation that throws gives a failed task.
     */
    public <TContinuationResult> Task<TContinuationResult> continueWithTask(
            Continuation<TResult, Task<TContinuationResult>> continuation) {
        try {
            Task<TContinuationResult> next = continuation.then(this);
            return next == null ? forException(new NullPointerException("Continuation returned null")) : next;
        } catch (Exception e) {
            return forException(e);
        }
    }

    /**
     * As with Play services, the listener runs on the main thread, after the current message.
     */
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
