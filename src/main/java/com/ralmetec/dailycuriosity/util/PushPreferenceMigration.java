/*
 * Migrates the old notification setting once. The notificationsEnabled flag in AppPrefs is copied
 * into both the general and the digest toggle of the default preferences, digest scheduling is
 * turned on when the flag was true, and a subscribe request is sent when no push subscriptions are
 * found. A "migration:push" marker in AppPrefs makes every later call return at once.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralmetec.dailycuriosity.messaging.DigestScheduler;
import com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PushPreferenceMigration {
    public static final String TAG = "t";

    public static void migrate(Context ctx) {
        runMigration(ctx);
    }

    private static void runMigration(Context ctx) {
        SharedPreferences prefs = AppPrefs.getPrefs(ctx);
        SharedPreferences displayPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The marker check comes first, so a repeat call neither reads nor writes the other
        // preferences.
        if (prefs.contains("migration:push")) return;

        // If the old key is absent, the display preferences are left untouched, though the
        // subscription check still runs.
        if(prefs.contains("notificationsEnabled")) {
            boolean enabled = prefs.getBoolean("notificationsEnabled", false);
            displayPrefs.edit()
                    .putBoolean("preference_notifications_enable", enabled)
                    .putBoolean("preference_notifications_digests", enabled)
                    .apply();
            if (enabled) {
                DigestScheduler.getInstance(ctx).setDigestEnabled(true);
            }
        }

        final PushSubscriptionManager subscriptionMgr = PushSubscriptionManager.getInstance(ctx);
        // The success and failure callbacks act the same way: an empty fetched list, or an empty
        // cached list on failure, triggers a subscribe with null arguments.
        subscriptionMgr.fetchSubscriptions(new PushSubscriptionManager.SubscriptionListener() {
            @Override
            public void onSuccess(ConcurrentLinkedQueue<PushSubscriptionManager.Subscription> subscriptions) {
                if (subscriptions.isEmpty()) {
                    subscriptionMgr.subscribeWithListener(null, null);
                }
            }

            @Override
            public void onFailure(ConcurrentLinkedQueue<PushSubscriptionManager.Subscription> cached) {
                if (cached.isEmpty()) {
                    subscriptionMgr.subscribeWithListener(null, null);
                }
            }
        });

        // The marker is written as soon as fetchSubscriptions returns, without waiting for either
        // callback.
        prefs.edit().putBoolean("migration:push", true).apply();
    }
}
