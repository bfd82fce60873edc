package com.ralmetec.dailycuriosity.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Holds a connection to the Play billing service for the lifetime of the daily feed
 * (DailyFeedActivity connects on create and disconnects on destroy). It restores no purchase and
 * grants nothing: the ad-free state comes only from the server's receipt check (AdFreeActivity)
 * and the user's own flags.
 */
public class BillingManager {
    public static final String TAG = "BillingManager";

    private final Context context;
    private IInAppBillingService billingService;
    private boolean bound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            Log.d(TAG, "billing service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    public BillingManager(Context context) {
        this.context = context;
    }

    /**
     * Binds with the same explicit intent as AdFreeActivity. A failed bind is only logged.
     */
    public void connect() {
        if (bound) {
            return;
        }
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try {
            bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Log.e(TAG, "connect", e);
        }
    }

    /**
     * Unbinds only what connect bound.
     */
    public void disconnect() {
        if (bound) {
            bound = false;
            context.unbindService(serviceConnection);
        }
        billingService = null;
    }
}
