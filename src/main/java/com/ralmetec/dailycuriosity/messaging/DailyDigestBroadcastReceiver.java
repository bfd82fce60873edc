/*
 * Posts the daily digest notification when the digest alarm fires, but only if the digest
 * preference is on. With a network connection it loads today's digest through ContentRepository
 * and builds the notification from the result, using goAsync to hold the broadcast open until the
 * notification is posted. Without a connection, or when the load fails, it posts a notification
 * built with a null digest and logs a warning to Crashlytics. The pendingResult field is the only
 * state shared between onReceive and the asynchronous notification listener.
 */
package com.ralmetec.dailycuriosity.messaging;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralmetec.dailycuriosity.messaging.notification.DigestNotification;
import com.ralmetec.dailycuriosity.messaging.notification.NotificationBuilder;
import com.ralmetec.dailycuriosity.model.client.DigestApi;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.NetworkUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DailyDigestBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "DailyDigestBroadcastReceiver";

    /**
     * Assigned by goAsync only on the network path; onBuilt finishes it when it is non-null, which
     * lets the system end the broadcast once the notification is out.
     */
    private PendingResult pendingResult;

    @Override
    public void onReceive(final Context context, Intent intent) {
        PushSubscriptionManager pushManager = PushSubscriptionManager.getInstance(context);
        // don't notify if digest is disabled
        if (!pushManager.isPrefEnabled("preference_notifications_digests")) {
            return;
        }

        boolean hasNetwork = NetworkUtils.isNetworkAvailable(context);
        // Today's date in the DateUtils default format, used as the key for loadDigest; it is
        // computed even on the offline path, where it goes unused.
        String date = DateUtils.getDefaultDateFormat().format(DateUtils.getToday());

        if (hasNetwork) {
            // Keeps the broadcast, and so the process, alive until the notification is posted.
            pendingResult = goAsync();
            fetchDigest(context, date);
        } else {
            // The notification is still built offline, with a null digest handed to
            // DigestNotification.
            showDigestNotification(context, null);
            Crashlytics.log(Log.WARN, "DailyDigestBroadcastReceiver: getDigestByDate.failure", "Network unavailable");
        }
    }

    private void fetchDigest(final Context context, String date) {
        ContentRepository contentRepository = ContentRepository.getInstance(context);

        // The load completes asynchronously, so onReceive has already returned when a callback
        // runs. The broadcast is finished once the notification is posted.
        contentRepository.loadDigest(date, "app_local_notification", new Callback<DigestApi>() {
            @Override
            public void success(DigestApi digestApi, Response response) {
                onDigestLoaded(digestApi, response);
            }

            // A plain helper of the anonymous callback, not a Callback method; success delegates
            // to it.
            public void onDigestLoaded(DigestApi digestApi, Response response) {
                showDigestNotification(context, digestApi);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "getDigestByDate: error=" + error.toString());
                // Failure takes the same route as the offline path, posting a null-digest
                // notification, and through onBuilt it also finishes the pending broadcast.
                showDigestNotification(context, null);
                Crashlytics.log(Log.WARN, "DailyDigestBroadcastReceiver: getDigestByDate.failure", error.getMessage());
            }
        });
    }

    /**
     * build reports the finished builder through the onBuilt listener rather than returning it, so
     * posting happens inside the listener.
     */
    private void showDigestNotification(final Context context, DigestApi digest) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final DigestNotification builder = new DigestNotification(context, digest);

        builder.setListener(new NotificationBuilder.Listener() {
            @Override
            public void onBuilt(NotificationCompat.Builder notificationBuilder) {
                // The notification id is the builder's getRefLength value, so digest notifications
                // with the same value replace each other.
                int id = builder.getRefLength();
                notificationManager.notify(id, notificationBuilder.build());
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        });

        // setListener comes first so the listener is in place when build reports its result.
        builder.build();
    }

}
