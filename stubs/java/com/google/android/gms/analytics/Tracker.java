// Stand-in for the Google Analytics tracker of Play Services Analytics (analytics service): keeps the fields set on it and records each hit to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.d(GoogleAnalytics.TAG, trackingId + " enableAutoActivityTracking: " + enabled);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.d(GoogleAnalytics.TAG, trackingId + " enableAdvertisingIdCollection: " + enabled);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (this) {
            hit = new HashMap<String, String>(fields);
        }
        hit.putAll(params);
        Log.i(GoogleAnalytics.TAG, trackingId + " send: " + hit);
    }
}
