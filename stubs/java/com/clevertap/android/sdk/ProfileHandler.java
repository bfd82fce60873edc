// Stand-in for the CleverTap SDK (analytics service): the user profile, kept in memory and recorded
// to the log. A multi-value property is held as a list of strings.
package com.clevertap.android.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing here reaches CleverTap's servers, where the real SDK sends each profile update; the
 * values are lost with the process.
 */
public class ProfileHandler {
    private final Map<String, Object> properties = new HashMap<String, Object>();

    ProfileHandler() {
    }

    public synchronized void push(Map<String, Object> profile) {
        properties.putAll(profile);
        Log.i(CleverTapAPI.TAG, "profile push: " + profile);
    }

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    public synchronized void removeValueForKey(String key) {
        properties.remove(key);
        Log.i(CleverTapAPI.TAG, "profile remove: " + key);
    }

    @SuppressWarnings("unchecked")
    public synchronized void addMultiValueForKey(String key, String value) {
        Object current = properties.get(key);
        List<String> values = new ArrayList<String>();
        if (current instanceof List) {
            values.addAll((List<String>) current);
        } else if (current != null) {
            values.add(String.valueOf(current));
        }
        if (!values.contains(value)) {
            values.add(value);
        }
        properties.put(key, values);
        Log.i(CleverTapAPI.TAG, "profile add " + key + ": " + value);
    }

    @SuppressWarnings("unchecked")
    public synchronized void removeMultiValueForKey(String key, String value) {
        Object current = properties.get(key);
        if (current instanceof List) {
            List<String> values = new ArrayList<String>((List<String>) current);
            values.remove(value);
            properties.put(key, values);
        }
        Log.i(CleverTapAPI.TAG, "profile remove " + key + ": " + value);
    }
}
