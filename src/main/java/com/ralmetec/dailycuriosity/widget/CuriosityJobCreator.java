/*
 * Turns a job tag from the job scheduling library into the job that runs it; only
 * WidgetWorkerJob's tag has a job, and that job refreshes the app widgets.
 */
package com.ralmetec.dailycuriosity.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class CuriosityJobCreator implements JobCreator {
    public static final String TAG = CuriosityJobCreator.class.getSimpleName();
    public CuriosityJobCreator() {
    }

    @Nullable
    @Override public Job create(@NonNull String tag) {
        Log.d(TAG, "onStartJob: tag=" + tag);
        switch (tag) {
            case WidgetWorkerJob.TAG:
                return new WidgetWorkerJob();
            default:
                // Any other tag yields null, so this creator supplies no job for it.
                return null;
        }
    }
}
