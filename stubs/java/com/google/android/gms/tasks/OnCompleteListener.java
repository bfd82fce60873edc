// Stand-in for Play Services Tasks (the remote config stand-in's fetch result): listener for a finished Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
