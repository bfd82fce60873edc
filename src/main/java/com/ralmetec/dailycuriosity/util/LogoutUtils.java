package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.auth.AuthActivity;
import com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.search.view.OverlaySearchView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Ends the current (anonymous) session so the user can sign in: the sign-in prompts of the like
 * and follow buttons, the profile screen and the ad-free offer call it.
 */
public class LogoutUtils {
    public static final String TAG = "LogoutUtils";

    /**
     * The same steps as the settings screen's sign-in prompt: push is turned off, the server
     * session is closed and local data is wiped, success or failure, and then AuthActivity opens
     * as the only activity, with fromLogout set.
     */
    public static void logout(final Context context) {
        final Context appContext = context.getApplicationContext();
        PushSubscriptionManager.getInstance(appContext).disableAll();
        CuriosityClient.getAuthService().logout(new Callback<UserApi>() {
            @Override
            public void success(UserApi userApi, Response response) {
                clearLocalSession();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                clearLocalSession();
            }

            private void clearLocalSession() {
                try {
                    BitmapCache.getInstance(appContext).clearAllCaches();
                    ContentRepository.getInstance(appContext).clearAll();
                    AppPrefs.clearSession(appContext);
                    UserManager.getInstance().clearSession();
                    OverlaySearchView.clearSearchHistory(appContext);
                    if (CuriosityAnalytics.CleverTapTracker.isInitialized()) {
                        CuriosityAnalytics.CleverTapTracker.disablePush();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "LogOut", e);
                }

                Intent startIntent = new Intent(appContext, AuthActivity.class);
                startIntent.putExtra("fromLogout", true);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appContext.startActivity(startIntent);
            }
        });
    }
}
