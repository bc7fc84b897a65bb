// Stand-in for Google Play services tasks: a task that has already succeeded with its result, or failed.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Offers only the two listener methods, unlike Play services' Task, which also has getResult() and
 * isSuccessful().
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result) {
        this.result = result;
        this.exception = null;
    }

    public Task(Exception exception) {
        this.result = null;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }
}
