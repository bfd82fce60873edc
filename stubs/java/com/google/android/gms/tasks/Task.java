// Stand-in for Play Services Tasks: the result of an asynchronous operation, as the remote config stand-in returns it.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    /** The listener runs on the executor once the task is complete (at once if it already is). */
    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
