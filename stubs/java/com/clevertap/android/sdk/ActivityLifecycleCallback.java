// Stand-in for the CleverTap SDK (analytics service): the activity lifecycle hook an app registers
// before its Application.onCreate; here it records activity starts and pauses to the log.
package com.clevertap.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Resumes and pauses are only logged here; the real SDK's callbacks pass activity events to
 * CleverTapAPI to track sessions.
 */
public final class ActivityLifecycleCallback {
    private static boolean registered;

    private ActivityLifecycleCallback() {
    }

    public static synchronized void register(Application application) {
        if (application == null || registered) {
            return;
        }
        registered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(CleverTapAPI.TAG, "resumed: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(CleverTapAPI.TAG, "paused: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
