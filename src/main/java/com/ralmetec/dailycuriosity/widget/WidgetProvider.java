/*
 * Drives the home-screen widget. Each update builds a RemoteViews for every widget id, binds its
 * view flipper to WidgetService as a remote adapter and to a broadcast template that points back
 * at this class, and hides the header on short widgets. Broadcasts that come back carry a string
 * extra, which onReceive maps to flipping to the previous or next item or to opening a topic in
 * MainActivity, each tracked in analytics. A connectivity action reloads the flipper data, and
 * sendUpdate lets other code request a full refresh of all instances.
 */
package com.ralmetec.dailycuriosity.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.MainActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.DeepLinks;

import java.util.Date;

public class WidgetProvider extends AppWidgetProvider {

    public static final String TAG = "WidgetProvider";
    /**
     * Header cutoff for onAppWidgetOptionsChanged, truncated to an int; with a scale of 2.0 it is
     * 72.
     */
    protected static final int minHeightThreshold = (int) (AppConfig.scale * 36);
    /**
     * Only ever reset to false in this class, so every options change is tracked as a resize.
     */
    private boolean skipDateUpdate = false;


    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE to this provider with the ids of every placed widget, and
     * AppWidgetProvider routes it into onUpdate.
     */
    public static void sendUpdate(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final Intent update = new Intent(context, WidgetProvider.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(context));
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(update);
    }


    static ComponentName getComponentName(Context context) {
        return new ComponentName(context, WidgetProvider.class);
    }


    @Override
    public void onEnabled(Context context) {
        CuriosityAnalytics.getInstance(context).trackWidgetInstalled();
        super.onEnabled(context);
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }


    /**
     * Rebuilds each widget from a fresh RemoteViews, so view settings from earlier updates are not
     * carried over.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            updateWidget(context, appWidgetManager, widget, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    private void updateWidget(final Context context, final AppWidgetManager appWidgetManager,
                              final RemoteViews widget, final int appWidgetId) {
        final Intent adapterIntent = new Intent(context, WidgetService.class);
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so writing the whole intent into its data URI keeps the
        // intents of different widget ids from being treated as the same one.
        adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
        widget.setRemoteAdapter(R.id.widget_view_flipper, adapterIntent);

        final Intent navigationIntent = new Intent(context, WidgetProvider.class);
        navigationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        navigationIntent.setData(Uri.parse(navigationIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // The widget id as request code, together with the per-widget data URI, gives each widget
        // its own PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras if one already exists.
        final PendingIntent navigationPendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                navigationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Items in the flipper fill in this template, so their clicks arrive as broadcasts at this
        // class's onReceive.
        widget.setPendingIntentTemplate(R.id.widget_view_flipper, navigationPendingIntent);

        final Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        final int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // The height option is compared with DigestWidgetFactory.minHeight divided by display
        // density; for example, 150 at density 3.0 gives 50, so a height of 50 or less hides the
        // header. Taller widgets keep the layout's default visibility.
        if (maxHeight <= DigestWidgetFactory.minHeight / context.getResources().getDisplayMetrics().density) {
            widget.setViewVisibility(R.id.widget_view_header, View.GONE);
        }

        appWidgetManager.updateAppWidget(appWidgetId, widget);
        // Pushes the views first and then marks the flipper's data as changed, so its items are
        // loaded again through the adapter.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_view_flipper);

    }


    /**
     * Handles the app's own actions first and then passes every intent to super, so standard
     * widget broadcasts still reach onUpdate, onEnabled and the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Broadcasts without this extra carry INVALID_APPWIDGET_ID. A connectivity change then
        // refreshes every widget; the other actions pass it on unchanged.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if ("com.ralmetec.dailycuriosity.CONNECTIVITY_CHANGE".equals(action)) {
            final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            final int[] targetIds = appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                    ? appWidgetManager.getAppWidgetIds(getComponentName(context)) : new int[]{appWidgetId};
            appWidgetManager.notifyAppWidgetViewDataChanged(targetIds, R.id.widget_view_flipper);
            // The RemoteViews carries no actions, so this partial update changes no view by
            // itself.
            appWidgetManager.partiallyUpdateAppWidget(targetIds, widget);

        } else if (intent.hasExtra("com.ralmetec.dailycuriosity.widget.STRING")) {
            String todayAction = intent.getStringExtra("com.ralmetec.dailycuriosity.widget.STRING");
            final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            switch (todayAction) {
                case ("com.ralmetec.dailycuriosity.widget.NAVIGATE_PREV"):
                    // showPrevious is recorded as an action and applied to the flipper already on
                    // screen through the partial update, leaving the other views as they are.
                    widget.showPrevious(R.id.widget_view_flipper);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget);
                    CuriosityAnalytics.getInstance(context).trackTodayView(new Date());
                    break;
                case ("com.ralmetec.dailycuriosity.widget.NAVIGATE_NEXT"):
                    widget.showNext(R.id.widget_view_flipper);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget);
                    CuriosityAnalytics.getInstance(context).trackTodayView(new Date());
                    break;
                case ("com.ralmetec.dailycuriosity.widget.TOPIC_IMAGE_CLICK"):
                    String topicId = intent.getStringExtra("com.ralmetec.dailycuriosity.widget.TOPIC_ID");
                    CuriosityAnalytics.getInstance(context).trackTodayTopicOpened(topicId);
                    Intent topicIntent = new Intent(context, MainActivity.class);
                    DeepLinks.setTopicIntent(topicIntent, topicId);
                    // The activity is started from a receiver rather than from an activity, which
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    topicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    topicIntent.putExtra("fromNotificationRef", "widget");
                    context.startActivity(topicIntent);
                    break;
            }
        }
        super.onReceive(context, intent);
    }


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        //adjust based on our minimum threshold
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // Both sides are scaled by AppConfig.scale: with a scale of 2.0 the threshold is 72, so a
        // height of 36 gives 72 and hides the header, while 37 gives 74 and shows it.
        if (maxHeight * AppConfig.scale <= minHeightThreshold) {
            setHeaderVisibility(View.GONE, context, appWidgetManager, appWidgetId);
        } else {
            setHeaderVisibility(View.VISIBLE, context, appWidgetManager, appWidgetId);
        }

        if (!skipDateUpdate) {
            CuriosityAnalytics.getInstance(context).trackTodayResized(new Date());
        }

        // Reset after each call, so a true value would skip tracking for one options change only.
        skipDateUpdate = false;
    }


    /**
     * Pushes a partial widget update in which only the header visibility is set.
     */
    private void setHeaderVisibility(int visibility, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        widget.setViewVisibility(R.id.widget_view_header, visibility);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget);
    }
}
