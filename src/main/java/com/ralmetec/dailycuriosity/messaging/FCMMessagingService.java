/*
 * Turns incoming Firebase messages into notifications, and only while a user is logged in.
 * Data-only messages are copied into a Bundle and then either go to CleverTap, go to the admin
 * command handler, or are read field by field and tracked as received. Messages with a
 * notification part use that part's fields instead. Both paths end in showNotification, which
 * builds the notification through RemoteImageNotification and posts it under an id derived from
 * the ref. It also attaches a dismiss intent that NotificationDismissedReceiver turns into an
 * analytics event.
 */
package com.ralmetec.dailycuriosity.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.MainActivity;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.messaging.notification.NotificationBuilder;
import com.ralmetec.dailycuriosity.messaging.notification.RemoteImageNotification;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.simpleflake.SimpleflakeNative;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {
    public static final String TAG = "FCMMessagingService";

    /**
     * Maps raw ref values from data messages to the labels used as the notification ref; refs not
     * in the map, including null, pass through unchanged.
     */
    private final Map<String, String> categoryLabels = new HashMap<String, String>(){{
       put("following-content", "folowing notification");
       put("featured-content", "featured notification");
    }};

    /**
     * Any exception from getCurrentUser counts as logged out, so the message is dropped rather than
     * crashing the service.
     */
    private boolean isUserLoggedIn() {
        UserApi user = null;

        try {
            user = UserManager.getInstance().getCurrentUser();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to retrieve user");
        }

        return user != null && user.getId() != null;
    }

    /**
     * Any argument after context may be null; the tap intent carries the notification id and the
     * campaign id and name as extras, and action goes with it to setIntent.
     */
    private void showNotification(Context context, String title, String message, String imageUrl, String thumbnailUrl, String action, final String category, String notificationId, String id, String name) {
        final long when = System.currentTimeMillis();
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent intent = new Intent(context, MainActivity.class);

        intent.putExtra("fromNotificationId", notificationId);
        intent.putExtra("fromNotificationCampaignId", id);
        intent.putExtra("fromNotificationCampaignName", name);

        final RemoteImageNotification notification = new RemoteImageNotification(context);

        notification.setImageUrl(imageUrl)
                .setTitle(title)
                .setText(message)
                .setWhen(when)
                .setRef(category)
                .setIntent(intent, action)
                .setDeleteIntent(buildDismissIntent(context, notificationId, name, id))
                .setListener(new NotificationBuilder.Listener() {

                    @Override
                    public void onBuilt(NotificationCompat.Builder notificationBuilder) {
                        // The id comes from the ref, so an earlier notification with the
                        // same ref is replaced.
                        int id = category != null ? category.hashCode() : 0;
                        notificationManager.notify(id , notificationBuilder.build());
                    }
                });

        // The thumbnail is optional and is set after the listener but before build.
        if (thumbnailUrl != null) {
            notification.setThumbnailUrl(thumbnailUrl);
        }

        notification.build();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Context context = getApplicationContext();

        // only handle messages when a user is logged in
        if (!isUserLoggedIn()) {
            return;
        }

        String title, body, image, thumbnailUrl, action, category, notificationId, id, name;

        Map<String, String> data = message.getData();
        RemoteMessage.Notification payload = message.getNotification();

        // Messages with neither a notification part nor data are dropped.
        if (payload == null && data.isEmpty()) {
            return;
        }

        // Reached only for data-only messages; a message with a notification part goes to the else
        // branch, and its data map is never read.
        if (payload == null && data.size() > 0) {
            Bundle bundle = new Bundle();

            // copy FCM data to a bundle
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }

            // Bundles that CleverTap claims are tagged and handed to CleverTap; they are not shown or
            // tracked here.
            if (CleverTapAPI.getNotificationInfo(bundle).fromCleverTap) {
                bundle.putString("fromNotificationRef", "clever tap notification");
                CleverTapAPI.createNotification(context, bundle);
                return;
            }
            // Checked after CleverTap, so a CleverTap bundle carrying this key is never treated as
            // a command.
            if (bundle.containsKey("__curiosityCmd")) {
                handleAdminCommand(bundle);
                return;
            }

            title = bundle.getString("title");
            body = bundle.getString("body");

            image = bundle.getString("icon");
            thumbnailUrl = bundle.getString("picture");

            action = bundle.getString("click_action");

            category = bundle.getString("ref");

            // When no notification_id is sent, a fresh Simpleflake id is generated, so tracking
            // and dismissal still have an id.
            notificationId = bundle.getString("notification_id", SimpleflakeNative.generateSimpleflakeId());

            id = bundle.getString("campaign_id");
            name = bundle.getString("campaign_name");

            CuriosityAnalytics.getInstance(context).trackNotificationReceived(notificationId, id, name);

            // Example: ref "following-content" becomes "folowing notification", so every such
            // notification shares the id given by that label's hashCode.
            if (categoryLabels.containsKey(category)) {
                category = categoryLabels.get(category);
            }
        } else {
            // For notification messages the campaign name is the title, there is no campaign id,
            // and the ref is fixed to "notification", so each one replaces the previous; they are
            // not tracked as received.
            title = payload.getTitle();
            body = payload.getBody();
            image = payload.c();

            thumbnailUrl = payload.d();

            action = payload.getClickAction();

            name = title;
            id = null;
            category = "notification";
            notificationId = SimpleflakeNative.generateSimpleflakeId();
        }

        // Only data messages can carry a campaign id, so only they update the stored campaign id.
        if (!TextUtils.isEmpty(id)) {
            AppPrefs.setMessagingCampaignId(context, id);
        }

        showNotification(context, title, body, image, thumbnailUrl, action, category, notificationId, id, name);
    }

    /**
     * Unknown or empty commands match no case and do nothing, and any exception from the push
     * manager is logged and swallowed. "clear" also drops the saved token, so the next
     * needsTokenUpdate is true whenever Firebase has a token.
     */
    private void handleAdminCommand(Bundle extras) {
        Context context = getApplicationContext();
        PushSubscriptionManager pushManager = PushSubscriptionManager.getInstance(context);
        String command = extras.getString("__curiosityCmd", "");

        try {
            switch (command) {
                case "check":
                    pushManager.refresh();
                    break;
                case "unsub":
                    pushManager.unsubscribeContent();
                    break;
                case "clear":
                    pushManager.disableAll();
                    AppPrefs.getPrefs(context).edit().remove("messagingToken").apply();
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "handleAdminCommand: cmd=" + command, e);
        }
    }

    private PendingIntent buildDismissIntent(Context context, String notificationId, String name, String id) {
        // The request code is the hashCode of the notification id, so each notification gets its
        // own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras when two ids share a hash.
        int requestCode = notificationId != null ? notificationId.hashCode() : 0;
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);

        intent.putExtra("fromNotificationId", notificationId);
        intent.putExtra("fromNotificationCampaignName", name);
        intent.putExtra("fromNotificationCampaignId", id);

        return PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Reads back the three extras that buildDismissIntent stored and reports the dismissal to
     * analytics.
     */
    public static class NotificationDismissedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String notificationId = intent.getExtras().getString("fromNotificationId");
            String name = intent.getExtras().getString("fromNotificationCampaignName");
            String id = intent.getExtras().getString("fromNotificationCampaignId");

            CuriosityAnalytics.getInstance(context).trackNotificationDismissed(notificationId, id, name);
        }
    }

}
