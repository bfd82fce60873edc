// Stand-in for the Firebase JobDispatcher library's driver (not served here): keeps scheduled jobs
// in this process and starts a job's JobService as soon as its constraint holds. ON_ANY_NETWORK
// holds while ConnectivityManager reports an active connected network; jobs waiting for one run
// on the next connectivity change that brings it.
package com.firebase.jobdispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lifetime and retry strategy are kept only for toString, so a job runs once, is never retried and
 * is lost with the process; the real driver passes jobs to Google Play services, which keep and
 * retry them. schedule here always returns success.
 */
public final class GooglePlayDriver implements Driver {
    private static final String TAG = "GooglePlayDriver";

    private static final Map<String, Job> pending = new LinkedHashMap<String, Job>();
    private static BroadcastReceiver connectivityReceiver;

    private final Context context;

    public GooglePlayDriver(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    @Override
    public int schedule(Job job) {
        synchronized (pending) {
            if (job.shouldReplaceCurrent() || !pending.containsKey(job.getTag())) {
                pending.put(job.getTag(), job);
            }
        }
        Log.d(TAG, "schedule: " + job);
        runReadyJobs();
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    private void runReadyJobs() {
        boolean online = isNetworkConnected();
        List<Job> ready = new ArrayList<Job>();
        synchronized (pending) {
            for (Iterator<Job> it = pending.values().iterator(); it.hasNext(); ) {
                Job job = it.next();
                if (online || !needsNetwork(job)) {
                    ready.add(job);
                    it.remove();
                }
            }
            if (!pending.isEmpty() && connectivityReceiver == null) {
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        runReadyJobs();
                    }
                };
                context.registerReceiver(connectivityReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        for (Job job : ready) {
            Log.d(TAG, "run: " + job);
            context.startService(new Intent(context, job.getService())
                    .putExtra(JobService.EXTRA_TAG, job.getTag()));
        }
    }

    private static boolean needsNetwork(Job job) {
        for (int constraint : job.getConstraints()) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                return true;
            }
        }
        return false;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
