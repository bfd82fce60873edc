package com.ralmetec.dailycuriosity.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ralmetec.dailycuriosity.R;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

/**
 * The worker job that updates the widgets.
 */
public class WidgetWorkerJob extends Job {
    /**
     * Must equal the tag that CuriosityJobCreator switches on, or no job is created.
     */
    public static final String TAG = "Widget_" + "worker_job";

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        PersistableBundleCompat extras = params.getExtras();
        Log.i("Widget Worker", "Executing wor.. ");

        Context context = getContext();


        // Retrieve ids to update from the job extras, or all widgets of this provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Without ids in the extras, every widget of WidgetProvider is updated.
        int[] appWidgetIds = extras.getIntArray("appWidgetIds");
        if (appWidgetIds == null) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(WidgetProvider.getComponentName(context));
        }
        // An empty id array updates nothing, but the job still reports SUCCESS.
        final int n = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < n; i++) {
            int appWidgetId = appWidgetIds[i];
            // A fresh RemoteViews for each widget, so a header hidden on an earlier run reappears
            // once the widget is tall enough.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            updateWidget(appWidgetManager, views, appWidgetId);
        }
        Log.i("Widget Worker", "Completed service @ " + SystemClock.elapsedRealtime());
        return Result.SUCCESS;
    }

    /**
     * Update the widget for an id.
     *
     * @param appWidgetId The id of the widget created.
     */
    private void updateWidget(AppWidgetManager appWidgetManager, RemoteViews remoteViews, int appWidgetId) {
        Context context = getContext();

        // Set up the intent that starts the WidgetService, which will
        // provide the views for this collection.
        Intent intent = new Intent(context, WidgetService.class);
        // Add the app widget ID to the intent extras.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Intent equality ignores extras. Putting the intent's own URI in the data makes each
        // widget id distinct, so each widget gets its own adapter instead of sharing the first
        // one.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        remoteViews.setRemoteAdapter(R.id.widget_view_flipper, intent);

        Intent clickIntent = new Intent(context, WidgetProvider.class);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // The widget id as request code, plus the unique data, keeps one PendingIntent per widget.
        // FLAG_UPDATE_CURRENT refreshes its extras when it is reused.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.widget_view_flipper, clickPendingIntent);

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Hide the header if the widget height is below a certain size
        boolean isSmallHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                * context.getResources().getDisplayMetrics().density <= WidgetViewsFactory.minHeightPx;
        if (isSmallHeight) {
            remoteViews.setViewVisibility(R.id.widget_view_header, View.GONE);
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        // Makes the host request fresh item views from WidgetViewsFactory for the flipper.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_view_flipper);
    }

    /**
     * Runs as soon as possible, and the ids travel in the job extras to onRunJob.
     */
    public static void scheduleJob(int[] appWidgetIds){
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putIntArray("appWidgetIds", appWidgetIds);
        JobRequest request = new JobRequest.Builder(WidgetWorkerJob.TAG)
                .setExtras(extras)
                .startNow()
                .build();
        request.schedule();
    }
}
