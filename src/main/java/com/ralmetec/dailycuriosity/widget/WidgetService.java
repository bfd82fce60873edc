/*
 * Supplies a new DigestWidgetFactory for each adapter request from the widget. It records whether
 * a client has bound to it, and when it is destroyed after such a bind it asks every widget to
 * update through WidgetProvider.sendUpdate.
 */
package com.ralmetec.dailycuriosity.widget;

import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    public static final String TAG = "WidgetService";

    private volatile boolean bound;


    @Override
    public void onCreate() {
        bound = false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        bound = true;

        final IBinder binder = super.onBind(intent);

        return binder;
    }

    @Override
    public void onDestroy() {
        if (bound) {
            WidgetProvider.sendUpdate(getApplicationContext());
        }

        bound = false;

        super.onDestroy();
    }


    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DigestWidgetFactory(getApplicationContext(), intent);
    }
}
