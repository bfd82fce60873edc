/*
 * Re-registers the push token when Firebase issues a new one, but only with a network available
 * and an enabled content subscription in the cache.
 */
package com.ralmetec.dailycuriosity.messaging;

import android.content.Context;

import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDService extends FirebaseInstanceIdService {
    public static final String TAG = "FCMInstanceIDService";

    @Override
    public void onTokenRefresh() {
        Context context = getApplicationContext();
        PushSubscriptionManager pushManager = PushSubscriptionManager.getInstance(context);

        if (!NetworkUtils.isNetworkAvailable(context) || !pushManager.isContentEnabled()) {
            return;
        }

        // refresh registers the token only if it differs from the saved one.
        pushManager.refresh();
    }
}
