/*
 * Provides connectivity checks based on ConnectivityManager's active network. Also provides a
 * broadcast receiver that shows an indefinite offline snackbar when a broadcast reports no
 * connectivity and hides it when a later broadcast does not. ContentRepository.loadDigest uses
 * isNetworkAvailable to decide whether a stale stored digest is refetched.
 */
package com.ralmetec.dailycuriosity.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.view.View;

import com.ralmetec.dailycuriosity.R;

public class NetworkUtils {
    public static final String EMPTY = "";

    public static class OfflineSnackbarReceiver extends BroadcastReceiver {
        private final Activity activity;
        private final View anchorView;
        /**
         * Keeps the most recent snackbar so that a later connected broadcast can dismiss it.
         */
        private Snackbar snackbar;

        public OfflineSnackbarReceiver(final Activity activity, final View anchorView) {
            this.activity = activity;
            this.anchorView = anchorView;
        }

        @TargetApi(21)
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing noConnectivity extra reads as false, so a broadcast without it counts
                // as connected.
                boolean hasConnectivity = !extras.getBoolean("noConnectivity");
                if (!hasConnectivity) {
                    Spanned spannedMessage = TextFormats.fromHtml(activity.getString(R.string.curiosity_is_offline));
                    // A new snackbar is made on each offline broadcast and replaces the stored
                    // one. The dismiss action acts on whichever snackbar the field holds when it
                    // is tapped.
                    snackbar = Snackbar.make(anchorView, spannedMessage, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.dismiss, new View.OnClickListener() {
                                public void onClick(View v) {
                                    snackbar.dismiss();
                                }
                            });
                    if (VersionUtils.isAboveKitKat()) {
                        // setElevation exists only from API 21, hence the version check and the
                        // @TargetApi annotation. Raising the elevation and bringing the view to
                        // front draws the bar over other views.
                        snackbar.getView().setElevation(100);
                    }
                    snackbar.getView().bringToFront();
                    snackbar.show();
                } else if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Counts a connection that is still being set up as available. No active network gives
        // false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Determine if the device is connected to a 2G mobile network (GPRS, EDGE, CDMA, 1xRTT or iDEN).
     *
     * @return boolean - true if 2G networked, otherwise false.
     */
    public static boolean isConnectedTo2G(final Context ctx) {
        NetworkInfo networkInfo = getActiveNetworkInfo(ctx);
        boolean result = false;

        if (networkInfo != null) {
            int type = networkInfo.getType();
            int ntwkType = networkInfo.getSubtype();

            // Only mobile networks are checked; Wi-Fi and other types return false whatever their
            // subtype.
            if (type == ConnectivityManager.TYPE_MOBILE)
                result = ntwkType == TelephonyManager.NETWORK_TYPE_GPRS
                        || ntwkType == TelephonyManager.NETWORK_TYPE_EDGE
                        || ntwkType == TelephonyManager.NETWORK_TYPE_CDMA
                        || ntwkType == TelephonyManager.NETWORK_TYPE_1xRTT
                        || ntwkType == TelephonyManager.NETWORK_TYPE_IDEN;

        }
        return result;
    }

    private static NetworkInfo getActiveNetworkInfo(final Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, and both callers handle that case.
        return connectivityManager.getActiveNetworkInfo();
    }
}
