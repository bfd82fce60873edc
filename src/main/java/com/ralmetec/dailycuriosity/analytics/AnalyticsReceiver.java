/*
 * Pauses or resumes analytics dispatch on each broadcast according to network availability, but
 * only when the CleverTap tracker exists. It also always refreshes the app-wide slowNetwork flag
 * from the 2G check.
 */
package com.ralmetec.dailycuriosity.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.util.NetworkUtils;

/**
 * Resumes or pauses analytics dispatch depending on network availability.
 */

public class AnalyticsReceiver extends BroadcastReceiver {
    static public final String TAG = AnalyticsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CuriosityAnalytics.getInstance(context).getCleverTapTracker() != null) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                AnalyticsTracker.getInstance(context).resumeDispatch();
            } else {
                // No internet
                AnalyticsTracker.getInstance(context).pauseDispatch();
            }
        }
        // This runs even when the tracker is null, so the slow-network flag follows every
        // broadcast.
        AppConfig.slowNetwork = NetworkUtils.isConnectedTo2G(context);
    }
}
