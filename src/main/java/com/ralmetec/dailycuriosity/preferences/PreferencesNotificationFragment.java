/*
 * Builds the notification preferences screen and keeps its switches in step with the topic
 * subscriptions held by SubscriptionManager. When the view is created the screen is disabled until
 * the subscription state is known. If no subscriptions are stored, a sync runs and the switches
 * refresh when it finishes or fails; otherwise they refresh at once. A click on the master switch
 * or a topic switch disables the four switches, calls subscribe or unsubscribe, and turns them
 * back on in the listener callback. TOPIC_BY_KEY maps preference keys to topic names, and the
 * schedule entry opens NotificationSettingsActivity.
 */
package com.ralmetec.dailycuriosity.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.messaging.SubscriptionManager;
import com.ralmetec.dailycuriosity.notifications.NotificationSettingsActivity;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PreferencesNotificationFragment extends PreferenceFragment {
    public static final String TAG = "PreferencesNotificationFragment";

    public static final String ENABLE_KEY = "preference_notifications_enable";
    public static final String DIGEST_KEY = "preference_notifications_digests";
    public static final String FEATURED_KEY = "preference_notifications_featured";
    public static final String FOLLOWING_KEY = "preference_notifications_following";
    public static final String SCHEDULE_KEY = "preference_notifications_schedule";

    private WeakReference<Activity> activityRef;
    private Context appContext;
    private SubscriptionManager subscriptionManager;
    private View rootView;

    /**
     * An anonymous HashMap subclass filled when the class loads, with four entries. SCHEDULE_KEY
     * has no topic, so the refresh loop never looks it up.
     */
    private static final Map<String, String> TOPIC_BY_KEY = new HashMap<String, String>() {
        {
            put(ENABLE_KEY, "content");
            put(DIGEST_KEY, "daily_digest");
            put(FEATURED_KEY, "featured");
            put(FOLLOWING_KEY, "following");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        // Drops any earlier activity reference before taking the current one; the application
        // context is kept for use beyond the activity.
        activityRef = new WeakReference<Activity>(getActivity());
        appContext = activityRef.get().getApplicationContext();

        // onCreateView uses this field, so onCreate must run first, which the fragment lifecycle
        // ensures.
        subscriptionManager = SubscriptionManager.getsInstance(appContext);

        addPreferencesFromResource(R.xml.fragment_notifications_preference);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.preferences_activity, null);
        ((TextView) rootView.findViewById(R.id.header_text)).setText(getString(R.string.preferences_notifications));


        // Sync subscriptions if they have never been synced
        rootView.setEnabled(false);
        if (!subscriptionManager.hasSubscriptions()) {
            // Both callbacks do the same thing and ignore the queue they are given. After a failed
            // sync, the switches show whatever subscriptions are already stored.
            subscriptionManager.syncSubscriptions(new SubscriptionManager.OnSubscriptionsSyncListener() {
                @Override
                public void onSyncComplete(ConcurrentLinkedQueue<SubscriptionManager.Subscription> subscriptions) {
                    refreshSubscriptionState();
                    rootView.setEnabled(true);
                }

                @Override
                public void onSyncError(ConcurrentLinkedQueue<SubscriptionManager.Subscription> subscriptions) {
                    refreshSubscriptionState();
                    rootView.setEnabled(true);
                }
            });
        } else {
            refreshSubscriptionState();
            rootView.setEnabled(true);
        }

        return rootView;
    }

    /**
     * For each mapped topic, looks up the subscription for the current token. When one exists, the
     * switch's checked state is set from enabled, and its title from label if the label is not
     * empty. For example, "featured" with enabled false and label "Top picks" unchecks the
     * featured switch and shows that title. The daily_digest topic and topics with no subscription
     * leave their switch untouched.
     */
    private void refreshSubscriptionState() {
        for (Map.Entry<String, String> entry : TOPIC_BY_KEY.entrySet()) {
            String topic = entry.getValue();
            SubscriptionManager.Subscription subscription =
                    subscriptionManager.getSubscriptionForCurrentToken(topic);

            if (subscription != null && !topic.equals("daily_digest")) {
                Preference preference = findPreference(entry.getKey());
                if (preference != null) {
                    ((TwoStatePreference) preference).setChecked(subscription.enabled);
                    if (!TextUtils.isEmpty(subscription.label)) {
                        preference.setTitle(subscription.label);
                    }
                }
            }
        }
    }

    @TargetApi(22)
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        String key = preference.getKey();
        if (key != null) {
            switch (key) {
                // The master switch calls subscribe or unsubscribe with no topic. Each callback
                // turns all switches back on. After subscribe, a reported enabled of false
                // unchecks the three topic switches; after unsubscribe, a reported enabled of true
                // does the same.
                case ENABLE_KEY:
                    setAllPreferencesEnabled(false);
                    if (((TwoStatePreference) preference).isChecked()) {
                        subscriptionManager.subscribe(
                                new SubscriptionManager.OnSubscriptionUpdateListener() {
                                    @Override
                                    public void onUpdateComplete(String slugId, boolean enabled) {
                                        setAllPreferencesEnabled(true);
                                        if (!enabled) {
                                            setSubscriptionSwitchesChecked(false);
                                        }
                                    }
                                });
                    } else {
                        subscriptionManager.unsubscribe(
                                new SubscriptionManager.OnSubscriptionUpdateListener() {
                                    @Override
                                    public void onUpdateComplete(String slugId, boolean enabled) {
                                        setAllPreferencesEnabled(true);
                                        if (enabled) {
                                            setSubscriptionSwitchesChecked(false);
                                        }
                                    }
                                });
                    }
                    break;

                case DIGEST_KEY:
                case FEATURED_KEY:
                case FOLLOWING_KEY:
                    setAllPreferencesEnabled(false);
                    // Maps the clicked key to its topic, for example DIGEST_KEY to "daily_digest".
                    String topic = TOPIC_BY_KEY.get(key);
                    if (((SwitchPreference) preference).isChecked()) {
                        subscriptionManager.subscribe(topic,
                                new SubscriptionManager.OnSubscriptionUpdateListener() {
                                    @Override
                                    public void onUpdateComplete(String slugId, boolean enabled) {
                                        // View.post runs the re-enable on the UI thread. The
                                        // switch keeps the state the user clicked, whatever
                                        // enabled value the callback reports.
                                        rootView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setAllPreferencesEnabled(true);
                                            }
                                        });
                                    }
                                });
                    } else {
                        subscriptionManager.unsubscribe(topic,
                                new SubscriptionManager.OnSubscriptionUpdateListener() {
                                    @Override
                                    public void onUpdateComplete(String slugId, boolean enabled) {
                                        rootView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setAllPreferencesEnabled(true);
                                            }
                                        });
                                    }
                                });
                    }
                    break;

                case SCHEDULE_KEY:
                    openNotificationSettings();
                    break;
            }
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(activityRef.get(), NotificationSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Changes only the three topic switches; the master switch keeps its state.
     */
    private void setSubscriptionSwitchesChecked(boolean checked) {

        String[] keys = new String[] {DIGEST_KEY, FEATURED_KEY, FOLLOWING_KEY};
        for (String key : keys) {
            Preference preference = findPreference(key);
            ((SwitchPreference) preference).setChecked(checked);
        }
    }

    /**
     * An empty exclusion list means all four switches are changed.
     */
    private void setAllPreferencesEnabled(boolean enabled) {
        setPreferencesEnabled(enabled, Arrays.asList(new String[0]));
    }

    /**
     * Keys listed in excludedKeys are skipped. SCHEDULE_KEY is not in this list, so the schedule
     * entry stays usable while an update is pending.
     */
    private void setPreferencesEnabled(boolean enabled, List<String> excludedKeys) {
        String[] keys = new String[] {ENABLE_KEY, DIGEST_KEY, FEATURED_KEY, FOLLOWING_KEY};
        for (String key : keys) {
            if (!excludedKeys.contains(key)) {
                Preference preference = findPreference(key);
                preference.setEnabled(enabled);
            }
        }
    }
}
