/*
 * Performs a one-time migration of push notification settings, guarded by the "migration:push"
 * flag in the app preferences file. It copies the old "notificationsEnabled" value into both
 * notification switches in the default preferences, and turns on daily digest notifications when
 * that value was true. It then syncs subscriptions and registers messaging if the resulting queue
 * is empty, whether the sync succeeds or fails. The flag is written once syncSubscriptions
 * returns.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralmetec.dailycuriosity.messaging.DailyDigestNotificationManager;
import com.ralmetec.dailycuriosity.messaging.SubscriptionManager;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MigrationUtils {
    public static final String TAG = "MigrationUtils";

    /**
     * Safe to call on every start, since migratePreferences does nothing once the flag is stored.
     */
    public static void execute(Context context) {
        migratePreferences(context);
    }

    private static void migratePreferences(Context context) {
        final SharedPreferences prefs = PreferenceUtils.getPreferences(context);
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the key's presence is tested, not its value, so a stored false still counts as
        // migrated.
        if (!prefs.contains("migration:push")) {
            // Check last prefs file for notification enabled setting
            if (prefs.contains("notificationsEnabled")) {
                boolean enabled = prefs.getBoolean("notificationsEnabled", false);
                // Migrate setting
                defaultPrefs.edit().putBoolean("preference_notifications_enable", enabled)
                        .putBoolean("preference_notifications_digests", enabled)
                        .apply();
                // Set daily notification if previously enabled
                if (enabled) {
                    DailyDigestNotificationManager.getInstance(context).setEnabled(true);
                }
            }
            // Register messaging when no subscriptions exist
            final SubscriptionManager subscriptionManager = SubscriptionManager.getsInstance(context);
            subscriptionManager.syncSubscriptions(new SubscriptionManager.OnSubscriptionsSyncListener() {

                @Override
                public void onSyncComplete(ConcurrentLinkedQueue<SubscriptionManager.Subscription> subscriptions) {
                    if (subscriptions.isEmpty()) {
                        subscriptionManager.register(null, null);
                    }
                }

                @Override
                public void onSyncError(ConcurrentLinkedQueue<SubscriptionManager.Subscription> subscriptions) {
                    // Registration also happens here, so a failed sync with no subscriptions still
                    // ends in a registration.
                    if (subscriptions.isEmpty()) {
                        subscriptionManager.register(null, null);
                    }
                }
            });
            // Mark migration as done
            prefs.edit().putBoolean("migration:push", true).apply();
        }
    }

}
