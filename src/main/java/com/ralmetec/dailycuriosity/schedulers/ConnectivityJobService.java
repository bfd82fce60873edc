/*
 * Runs jobs from the job dispatcher by tag. For the "analytics" tag it hands off to an analytics
 * receiver, created lazily and reused, passing a null intent; any other tag does nothing.
 */
package com.ralmetec.dailycuriosity.schedulers;

import android.content.Context;
import android.util.Log;

import com.ralmetec.dailycuriosity.analytics.AnalyticsReceiver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class ConnectivityJobService extends JobService {
    public static final String TAG = ConnectivityJobService.class.getSimpleName();
    private AnalyticsReceiver analyticsReceiver;

    @Override
    public boolean onStartJob(JobParameters job) {
        String tag = job.getTag();
        Context context = getApplicationContext();
        Log.d(TAG, "onStartJob: tag=" + tag);
        switch (tag) {
            case "analytics":
                if (analyticsReceiver == null) {
                    analyticsReceiver = new AnalyticsReceiver();
                }
                analyticsReceiver.onReceive(context, null);
                break;
        }
        // Returning false reports that the work finished synchronously; onStopJob returning true
        // asks for the job to be rescheduled if it is stopped.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return true;
    }
}
