package com.ralmetec.dailycuriosity.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessagingBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushSubscriptionManager pushManager = PushSubscriptionManager.getInstance(context);

        DigestScheduler digestScheduler = DigestScheduler.getInstance(context);

        // needed to reschedule digest notifications (the digest setting is kept in preferences)
        digestScheduler.rescheduleIfEnabled();

        // This reads only the in-memory subscription list; when the list is empty, the refresh
        // is skipped.
        if (!pushManager.isContentEnabled()) {
            return;
        }

        pushManager.refresh();
    }
}
