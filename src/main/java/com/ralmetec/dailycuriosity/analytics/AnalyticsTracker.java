/*
 * Holds a process-wide tracker that turns actions into ActionEvents and hands them to an
 * AnalyticsDispatcher under a single lock. Lifecycle and memory callbacks decide when that
 * dispatcher flushes, pauses and resumes, and they only take effect after registerCallbacks is
 * called with the Application. Moving to the background flushes events and clears the stored
 * campaign id, and the next resumed activity resumes dispatch. Finishing the last root activity
 * pauses it. Constructing the tracker also schedules a connectivity job.
 */
package com.ralmetec.dailycuriosity.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.schedulers.ConnectivityJobService;
import com.ralmetec.dailycuriosity.simpleflake.SimpleflakeNative;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyticsTracker {
    public final static String TAG = AnalyticsTracker.class.getSimpleName();

    // Singleton
    private static AnalyticsTracker instance;

    /**
     * Every dispatcher call, from trackEvent as well as from the lifecycle and memory callbacks,
     * takes this one monitor, so track, flush, pause and resume never interleave.
     */
    private final Object lock = new Object();

    private AnalyticsDispatcher dispatcher;

    /**
     * Lazy and unsynchronized; the context from the first call is kept for the life of the
     * process, and later contexts are ignored.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    private final Context context;
    private String sessionId;

    private AnalyticsTracker(Context context) {
        this.context = context;
        this.dispatcher = new AnalyticsDispatcher(this.context);

        regenerateSessionId();

        FirebaseJobDispatcher firebaseJobDispatcher
                = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        // The fixed tag with setReplaceCurrent(true) means each scheduling replaces the earlier
        // "analytics" job instead of adding another. The retry strategy backs off from 60 up to 10
        // * 60 seconds, and mustSchedule throws if scheduling fails.
        firebaseJobDispatcher.mustSchedule(firebaseJobDispatcher.newJobBuilder()
                .setService(ConnectivityJobService.class)
                .setTag("analytics") // uniquely identifies the job
                .setRetryStrategy(firebaseJobDispatcher.newRetryStrategy(1, 60, 10 * 60))
                .setReplaceCurrent(true)
                .setLifetime(2)
                .setConstraints(new int[]{2})
                .build());
    }

    /**
     * Regenerates the session id
     */
    public void regenerateSessionId() {
        this.sessionId = SimpleflakeNative.generateSimpleflakeId(); // Update session ID
    }

    /**
     * Called once, when the first activity is created.
     */
    private void onAppStarted() {
    }

    private final LifecycleTracker lifecycleCallbacks = new LifecycleTracker();
    private final ComponentCallbacks2 memoryCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            // The pending-resume check makes the flush and campaign reset run once per trip to the
            // background, until onActivityResumed clears the flag.
            if (level == TRIM_MEMORY_UI_HIDDEN
                    && !lifecycleCallbacks.isPendingResume()) {
                lifecycleCallbacks.setPendingResume(true);
                rotateSession();
                releaseEventBuffers();
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
            // Low memory only flushes; the pending-resume flag and the campaign id are left
            // unchanged.
            releaseEventBuffers();
        }
    };

    public void releaseEventBuffers() {
        synchronized (lock) {
            dispatcher.flush();
        }
    }

    private class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts created minus destroyed activities, so a value of 1 means a single live activity.
         */
        private final AtomicInteger activityCount = new AtomicInteger(0);
        private final AtomicBoolean pendingResume = new AtomicBoolean(false);
        private boolean startedOnce = false;

        public boolean isPendingResume() {
            return pendingResume.get();
        }

        public void setPendingResume(boolean pending) {
            pendingResume.set(pending);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // startedOnce keeps onAppStarted to the first activity ever created, even if the count
            // later drops back to 0.
            if (activityCount.get() == 0 && !startedOnce) {
                startedOnce = true;
                onAppStarted();
            }
            activityCount.incrementAndGet();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only the first resume after the app went to the background resumes dispatch.
            if (pendingResume.get()) {
                resumeDispatchOnForeground();
                pendingResume.set(false);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The count is read before it is decremented, so 1 means this is the last activity. It
            // must also be the task root and finishing, so an activity being recreated does not
            // pause dispatch.
            if (activityCount.get() == 1 && activity.isTaskRoot()
                    && activity.isFinishing()) {
                stopDispatch();
            }

            activityCount.decrementAndGet();
        }


        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    /**
     * This method locks on the tracker instance, not on lock, so it never blocks dispatcher calls.
     */
    public synchronized void registerCallbacks(Application app) {
        app.registerComponentCallbacks(memoryCallbacks);
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public synchronized void unregisterCallbacks(Application app) {
        app.unregisterComponentCallbacks(memoryCallbacks);
        app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Tracks an event given an action and extras
     * @param action the event action
     * @param extras the associated data determined by the event action
     */
    public void trackEvent(String action, Bundle extras) {
        // A null bundle is replaced. Otherwise the caller's bundle is changed in place when
        // campaign_id is added.
        if (extras == null) {
            extras = new Bundle();
        }
        String campaignId = AppPrefs.getMessagingCampaignId(context);

        if (!TextUtils.isEmpty(campaignId)) {
            extras.putString("campaign_id", campaignId);
        }
        // Populate determined values
        UserApi user = null;

        // If the lookup fails or returns no user, the error is only logged and the event is
        // dropped without reaching the dispatcher.
        try {
            user = UserManager.getInstance().getCurrentUser();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to retrieve user");
            ex.printStackTrace();
        }

        if (user != null) {
            // The event combines the user's analytics id, the current session id and the extras,
            // including any campaign_id added above.
            ActionEvent event = new ActionEvent.Builder()
                    .setAction(action)
                    .setUserId(user.getAnalyticsId())
                    .setSessionId(sessionId)
                    .setExtras(extras)
                    .build();
            synchronized (lock) {
                dispatcher.track(event); // This will record the event
            }
        }
    }

    /**
     * Resumes the event keeper (Thread) ability to send out
     * events
     */
    public void resumeDispatch() {
        synchronized (lock) {
            dispatcher.resume();
        }
    }

    /**
     * Pauses the event keeper (Thread) ability to send out
     * events
     */
    public void pauseDispatch() {
        synchronized (lock) {
            dispatcher.pause();
        }
    }

    /**
     * Flushes pending events and clears the stored campaign id
     */
    private void rotateSession() {
        // The flush runs under the lock, but the campaign id is cleared outside it, so events
        // tracked afterwards carry no campaign_id until a new one is stored.
        synchronized (lock) {
            dispatcher.flush();
        }

        AppPrefs.setMessagingCampaignId(context, null);
    }

    /**
     * Resumes the event tracking. Resume the tracking of
     * events coming in
     */
    private void resumeDispatchOnForeground() {
        synchronized (lock) {
            dispatcher.resume();
        }
    }

    /**
     * Pauses the event tracking once the last activity finishes
     */
    private void stopDispatch() {
        // Does the same as pauseDispatch but is reached only from onActivityDestroyed, when the
        // last root activity finishes.
        synchronized (lock) {
            dispatcher.pause();
        }
    }
}
