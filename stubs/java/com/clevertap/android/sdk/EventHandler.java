// Stand-in for the CleverTap SDK (analytics service): records each event to the log.
package com.clevertap.android.sdk;

import android.util.Log;

import java.util.Map;

public class EventHandler {
    EventHandler() {
    }

    public void push(String eventName, Map<String, Object> eventActions) {
        Log.i(CleverTapAPI.TAG, "event: " + eventName + " " + eventActions);
    }
}
