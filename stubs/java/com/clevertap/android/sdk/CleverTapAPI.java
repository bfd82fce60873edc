// Stand-in for the CleverTap SDK (analytics service, the code's 3.x era is not served): one client
// per process whose events are recorded to the log and whose user profile is kept in memory, so the
// app can read back what it pushed.
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

public class CleverTapAPI {
    static final String TAG = "CleverTap";

    private static CleverTapAPI instance;

    public final EventHandler event = new EventHandler();
    public final ProfileHandler profile = new ProfileHandler();

    private CleverTapAPI() {
    }

    public static synchronized CleverTapAPI getInstance(Context context)
            throws CleverTapMetaDataNotFoundException, CleverTapPermissionsNotSatisfied {
        if (instance == null) {
            instance = new CleverTapAPI();
        }
        return instance;
    }

    public static void setDebugLevel(int level) {
        Log.d(TAG, "setDebugLevel: " + level);
    }

    public void enablePersonalization() {
        Log.d(TAG, "enablePersonalization");
    }

    /** A push is CleverTap's own when its payload carries the "wzrk_pn" marker. */
    public static NotificationInfo getNotificationInfo(Bundle extras) {
        return new NotificationInfo(extras != null && extras.containsKey("wzrk_pn"));
    }

    /** Records the push; this stand-in renders no notification of its own. */
    public static void createNotification(Context context, Bundle extras) {
        Log.i(TAG, "createNotification: " + extras);
    }
}
