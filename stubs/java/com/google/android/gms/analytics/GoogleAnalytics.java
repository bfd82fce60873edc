// Stand-in for the Google Analytics tracker of Play Services Analytics (analytics service, not served whole): makes Trackers that record to the log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        Log.d(TAG, "setLocalDispatchPeriod: " + dispatchPeriodInSeconds);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
