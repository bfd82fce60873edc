// Stand-in for the Firebase Remote Config SDK (not served here): values come from the defaults the
// app sets (an XML defaults resource of <entry><key/><value/></entry>); there is no config server,
// so a fetch completes at once with nothing new and the defaults stay in force.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<String, String>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private boolean fetchedPending;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return instance;
    }

    /**
     * Developer mode only shows up in fetch's log line here; in the real SDK it lifts the
     * throttling of frequent fetches.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Reads the defaults from an XML resource: entries of a key and a value. */
    public void setDefaults(int resourceId) {
        Map<String, String> parsed = new HashMap<String, String>();
        XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key, value != null ? value : "");
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "setDefaults: could not read the defaults resource", e);
        } finally {
            parser.close();
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
    }

    /** Completes at once: no server is asked, so nothing new is fetched. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // The cache expiration is only logged here; the real SDK uses it to decide whether cached
        // values are fresh enough to skip asking the server.
        Log.d(TAG, "fetch: cacheExpiration=" + cacheExpirationSeconds + "s, developerMode="
                + settings.isDeveloperModeEnabled());
        synchronized (this) {
            fetchedPending = true;
        }
        return Tasks.forResult(null);
    }

    /** True when a fetched config was waiting to be activated. */
    public synchronized boolean activateFetched() {
        boolean activated = fetchedPending;
        fetchedPending = false;
        return activated;
    }

    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase(Locale.ROOT);
        return value.equals("1") || value.equals("true") || value.equals("t")
                || value.equals("yes") || value.equals("y") || value.equals("on");
    }

    public long getLong(String key) {
        String value = getString(key).trim();
        return value.isEmpty() ? 0L : Long.parseLong(value);
    }

    public double getDouble(String key) {
        String value = getString(key).trim();
        return value.isEmpty() ? 0d : Double.parseDouble(value);
    }
}
