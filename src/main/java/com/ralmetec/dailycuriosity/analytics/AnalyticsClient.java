package com.ralmetec.dailycuriosity.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralmetec.dailycuriosity.Session;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.schedulers.ConnectivityJobService;
import com.ralmetec.dailycuriosity.simpleflake.SimpleflakeNative;
import com.ralmetec.dailycuriosity.util.PreferenceUtils;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks analytics events which occur within the app.
 */
public class AnalyticsClient {
  public static final String TAG = AnalyticsClient.class.getSimpleName();

  // Singleton pattern.
  private static AnalyticsClient sInstance;

  /**
   * The first context passed is kept for the life of the process, so an application context avoids
   * holding an activity.
   */
  public static AnalyticsClient getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new AnalyticsClient(context);
    }
    return sInstance;
  }

  private final Context context;

  private AnalyticsDispatcher tracker;

  private String sessionId;

  private final Object lock = new Object();

  /**
   * Every construction schedules the job again. The fixed tag together with
   * setReplaceCurrent(true) replaces an earlier "analytics" job instead of adding another.
   */
  private AnalyticsClient(Context context) {
    this.context = context;
    tracker = new AnalyticsDispatcher(this.context);
    generateSessionId();

    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

    Job myJob = dispatcher.newJobBuilder()
      // the JobService that will be called
      .setService(ConnectivityJobService.class)
      // uniquely identifies the job
      .setTag("analytics")
      // exponential backoff between 60 and 600 seconds
      .setRetryStrategy(dispatcher.newRetryStrategy(RetryStrategy.RETRY_POLICY_EXPONENTIAL, 60, 600))
      .setReplaceCurrent(true)
      .setLifetime(Lifetime.FOREVER)
      .setConstraints(Constraint.ON_ANY_NETWORK)
      .build();

    // mustSchedule throws if the dispatcher cannot schedule the job, which aborts construction.
    dispatcher.mustSchedule(myJob);
  }

  /**
   * Events tracked after this call carry the new session id.
   */
  public void generateSessionId() {
        sessionId = SimpleflakeNative.generateSimpleflakeId();
    }

  public synchronized void registerLifeCycleCallbacks(Application application) {
    application.registerComponentCallbacks(componentCallbacks);
    application.registerActivityLifecycleCallbacks(activityCallbacks);
  }

  public synchronized void unregisterLifeCycleCallbacks(Application application) {
    application.unregisterComponentCallbacks(componentCallbacks);
    application.unregisterActivityLifecycleCallbacks(activityCallbacks);
  }

  /**
   * Flushes the tracker's queued events.
   */
  public void flush() {
    synchronized (lock) {
      tracker.flush();
    }
  }

  /**
   * Closes the tracker.
   */
  public void close() {
    synchronized (lock) {
      tracker.pause();
    }
  }

  /**
   * Passes an event to the tracker, tagged with the current messaging campaign if there is one.
   */
  public void track(String eventType, Bundle extras) {
    if (extras == null) {
      extras = new Bundle();
    }

    // The campaign id is attached to every event until flushAndClearCampaign clears it when the UI
    // is hidden.
    String campaignId = PreferenceUtils.getMessagingCampaign(context);
    if (!TextUtils.isEmpty(campaignId)) {
      extras.putString("campaign_id", campaignId);
    }

    UserApi user = Session.get().getUser();
    // Without a user, the event is dropped rather than queued.
    if (user != null) {
      // We can't track interaction events unless we can associate them to the current
      // user's analytics id.
      AnalyticsInteractionEvent event = new AnalyticsInteractionEvent.Builder().setAction(eventType)
        .setUserId(user.getAnalyticsId()).setSessionId(sessionId).setExtras(extras).build();

      // The lock serialises tracker access between app callers and the lifecycle callbacks.
      synchronized (lock) {
        tracker.track(event);
      }
    }
  }

  public void onNetworkConnected() {
    synchronized (lock) {
      tracker.resume();
    }
  }

  public void onNetworkDisconnected() {
    synchronized (lock) {
      tracker.pause();
    }
  }

  /**
   * Flushes first, so events already queued with the campaign id are sent before later events stop
   * carrying it.
   */
  private void flushAndClearCampaign() {
    synchronized (lock) {
      tracker.flush();
    }
    PreferenceUtils.setMessagingCampaign(context, null);
  }

  private void startTracking() {
    synchronized (lock) {
      tracker.resume();
    }
  }

  private void stopTracking() {
    synchronized (lock) {
      tracker.pause();
    }
  }

  private void onFirstActivity() {
    // no-op
  }

  private final ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {
    @Override
    public void onConfigurationChanged(Configuration configuration) {
      // not interested in this case
    }

    @Override
    public void onTrimMemory(int level) {
      // TRIM_MEMORY_UI_HIDDEN can arrive repeatedly while the app stays in the background. The
      // pendingResume flag lets only the first one flush until an activity resumes.
      if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
        // already handled since the last resume
        if (activityCallbacks.isPendingResume()) {
          return;
        }

        // the UI is hidden: flush now and restart tracking on the next resume
        activityCallbacks.setPendingResume(true);
        flushAndClearCampaign();
        flush();
      }
    }

    @Override
    public void onLowMemory() {
      // we are running low on memory, so flush what we have
      flush();
    }
  };

  private final ActivityLifecycleTracker activityCallbacks = new ActivityLifecycleTracker();

  private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    // start at zero, but the first activity will increment to 1
    private final AtomicInteger activityCount = new AtomicInteger(0);
    private final AtomicBoolean pendingResume = new AtomicBoolean(false);
    private boolean initialized = false;

    public boolean isPendingResume() {
      return pendingResume.get();
    }

    public void setPendingResume(boolean resume) {
      pendingResume.set(resume);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstances) {
      // The initialized flag makes onFirstActivity run once per process, even if the count drops
      // back to zero and a new activity is created.
      if (activityCount.get() == 0 && !initialized) {
        // this was the first activity to be created
        initialized = true;
        onFirstActivity();
      }
      activityCount.incrementAndGet();
    }

    // no-op
    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
      // restart tracking after the UI was hidden
      if (pendingResume.get()) {
        startTracking();
        // The flag is cleared after starting, so the next time the UI is hidden the app is flushed
        // again.
        pendingResume.set(false);
      }
    }

    // no-op
    @Override
    public void onActivityPaused(Activity activity) { }

    // no-op
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    // no-op
    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
      // stop tracking when no activities are counted and the finishing task root is destroyed
      if (activityCount.decrementAndGet() == 0
          && activity.isTaskRoot() && activity.isFinishing()) {
        stopTracking();
      }
    }
  }
}
