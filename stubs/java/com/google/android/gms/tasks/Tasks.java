// Stand-in for Play Services Tasks: makes tasks that are already complete.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Tasks {
    private Tasks() {
    }

    /**
     * Here result is ignored, while Play Services' task returns it from getResult().
     */
    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public Task<TResult> addOnCompleteListener(Executor executor, final OnCompleteListener<TResult> listener) {
                final Task<TResult> task = this;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(task);
                    }
                });
                return this;
            }
        };
    }
}
