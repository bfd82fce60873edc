/*
 * Shows notification switches backed by push topic subscriptions and keeps them in step with the
 * subscription manager. When the view is created, it fetches subscriptions if none are cached. It
 * then copies each topic's enabled flag and label onto its switch and enables the header. A tap on
 * a switch disables all four switches, asks the manager to subscribe or unsubscribe, and
 * re-enables them from the callback, so only one change is pending at a time. The master switch
 * also unchecks the three topic switches when content is turned off or turning it on fails.
 */
package com.ralmetec.dailycuriosity.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager;
import com.ralmetec.dailycuriosity.notifications.NotificationSettingsActivity;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NotificationPreferenceFragment extends PreferenceFragment {
    public static final String TAG = "b";

    /**
     * Maps each switch key to the push topic it controls; the sync skips any key that
     * findPreference cannot find.
     */
    private static final Map<String, String> PREFERENCE_TOPICS =
            new HashMap<String, String>() {{
                put("preference_notifications_enable", "content");
                put("preference_notifications_digests", "daily_digest");
                put("preference_notifications_featured", "featured");
                put("preference_notifications_following", "following");
            }};

    private WeakReference<Activity> activityRef;
    private View headerView;

    private Context appContext;
    private PushSubscriptionManager messagingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops any reference left from an earlier onCreate before wrapping the current activity.
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        activityRef = new WeakReference<>(getActivity());
        //noinspection ConstantConditions
        appContext = activityRef.get().getApplicationContext();
        messagingManager = PushSubscriptionManager.getInstance(appContext);
        // The switches are loaded from XML here so that findPreference can already see them when
        // onCreateView syncs them.
        addPreferencesFromResource(R.xml.fragment_notifications_preference);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; this header view is returned as the fragment's whole view,
        // and it stays disabled until the subscription state has been applied.
        headerView = inflater.inflate(R.layout.preferences_activity, null);
        TextView titleView = (TextView) headerView.findViewById(R.id.header_text);
        titleView.setText(getString(R.string.preferences_notifications));
        headerView.setEnabled(false);
        // Subscriptions are fetched only when the manager has none yet. Success and failure both
        // sync and enable the header, so a failed fetch still leaves the screen usable with
        // whatever the manager holds.
        if (!messagingManager.hasSubscriptions()) {
            messagingManager.fetchSubscriptions(
                    new PushSubscriptionManager.SubscriptionListener() {
                        @Override
                        public void onSuccess(
                                ConcurrentLinkedQueue<PushSubscriptionManager.Subscription> subscriptions) {
                            syncPreferencesWithSettings();
                            headerView.setEnabled(true);
                        }

                        @Override
                        public void onFailure(
                                ConcurrentLinkedQueue<PushSubscriptionManager.Subscription> subscriptions) {
                            syncPreferencesWithSettings();
                            headerView.setEnabled(true);
                        }
                    });
        } else {
            syncPreferencesWithSettings();
            headerView.setEnabled(true);
        }
        return headerView;
    }

    /**
     * Copies each topic's stored enabled flag onto its switch and replaces the title with the
     * subscription's label when one is set; topics with no subscription keep their XML defaults.
     */
    private void syncPreferencesWithSettings() {
        for (Map.Entry<String, String> preference : PREFERENCE_TOPICS.entrySet()) {
            String topic = preference.getValue();
            PushSubscriptionManager.Subscription sub = messagingManager.getSubscription(topic);
            // The daily digest switch is never overwritten here, so it keeps whatever state it
            // already has.
            if (sub == null || topic.equals("daily_digest")) {
                continue;
            }
            Preference pref = findPreference(preference.getKey());
            if (pref != null) {
                ((TwoStatePreference) pref).setChecked(sub.enabled);
                if (!TextUtils.isEmpty(sub.label)) {
                    pref.setTitle(sub.label);
                }
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if (key != null) {
            switch (key) {
                case "preference_notifications_schedule":
                    openScheduleSettings();
                    break;
                case "preference_notifications_enable":
                    // Disables all four switches while the request runs, so a second toggle cannot
                    // start before this one reports back.
                    setAllPreferencesEnabled(false);
                    if (((TwoStatePreference) preference).isChecked()) {
                        messagingManager.subscribeContent(new PushSubscriptionManager.UpdateCallback() {
                            @Override
                            public void onUpdateComplete(String tag, boolean result) {
                                setAllPreferencesEnabled(true);
                                // If subscribing to content failed, the three topic switches are
                                // unchecked.
                                if (!result) {
                                    setSubPreferencesChecked(false);
                                }
                            }
                        });
                    } else {
                        messagingManager.unsubscribeContentWithCallback(new PushSubscriptionManager.UpdateCallback() {
                            @Override
                            public void onUpdateComplete(String tag, boolean result) {
                                setAllPreferencesEnabled(true);
                                // Only a successful unsubscribe clears the topic switches; on
                                // failure they keep their states.
                                if (result) {
                                    setSubPreferencesChecked(false);
                                }
                            }
                        });
                    }
                    break;
                case "preference_notifications_digests":
                case "preference_notifications_featured":
                case "preference_notifications_following":
                    setAllPreferencesEnabled(false);
                    // Resolves the tapped key to its topic, e.g.
                    // "preference_notifications_featured" gives "featured".
                    final String topic = PREFERENCE_TOPICS.get(key);
                    if (((SwitchPreference) preference).isChecked()) {
                        messagingManager.subscribe(topic, new PushSubscriptionManager.UpdateCallback() {
                            @Override
                            public void onUpdateComplete(String tag, boolean result) {
                                // Re-enabling is posted onto headerView's message queue, so the
                                // switches change on the UI thread however the callback is
                                // delivered.
                                headerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setAllPreferencesEnabled(true);
                                    }
                                });
                            }
                        });
                    } else {
                        messagingManager.unsubscribe(topic, new PushSubscriptionManager.UpdateCallback() {
                            @Override
                            public void onUpdateComplete(String tag, boolean result) {
                                headerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setAllPreferencesEnabled(true);
                                    }
                                });
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void openScheduleSettings() {
        Intent intent = new Intent(activityRef.get(), NotificationSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Sets only the three topic switches and leaves the master switch alone; each key must exist
     * in the XML, because the lookup result is cast and used without a null check.
     */
    private void setSubPreferencesChecked(boolean checked) {
        final String[] subPreferences = new String[] {
                "preference_notifications_digests",
                "preference_notifications_featured",
                "preference_notifications_following"
        };
        for (final String key : subPreferences) {
            final Preference preference = findPreference(key);
            ((SwitchPreference) preference).setChecked(checked);
        }
    }

    private void setAllPreferencesEnabled(boolean enable) {
        // An empty exclude list means all four switches change.
        setPreferencesEnabled(enable, Arrays.<String>asList());
    }

    /**
     * Enables or disables each of the four switches whose key is not in excludes.
     */
    private void setPreferencesEnabled(boolean enable, List<String> excludes) {
        final String[] allPreferences = new String[] {
                "preference_notifications_enable",
                "preference_notifications_digests",
                "preference_notifications_featured",
                "preference_notifications_following"
        };
        for (final String key : allPreferences) {
            if (!excludes.contains(key)) {
                findPreference(key).setEnabled(enable);
            }
        }
    }
}
