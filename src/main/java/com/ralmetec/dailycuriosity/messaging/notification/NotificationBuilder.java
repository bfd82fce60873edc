/*
 * Base for the app's notifications. Subclasses fill protected fields such as texts, icons, intents
 * and when, and build copies them onto a single NotificationCompat.Builder, runs the subclass's
 * prepare hook, applies any style and reports the builder to the listener. The State field tracks
 * that flow: READY after a reset, PENDING inside build, REMOTE while prepare has loads
 * outstanding, and DONE once build itself or the last load callback has taken over delivery. On
 * Android 8.0 and up the constructor registers the "channel-01" channel that the builder posts to.
 */
package com.ralmetec.dailycuriosity.messaging.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ralmetec.dailycuriosity.MainActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.VersionUtils;

/**
 * Base notification builder; subclasses may load images over the network
 * before the builder is handed to the listener.
 */
public abstract class NotificationBuilder {
    public static final String TAG = "c";

    public enum State{
        READY,
        PENDING,
        REMOTE,
        DONE
    }

    public interface Listener{
        void onBuilt(NotificationCompat.Builder builder);
    }

    protected Context context;
    protected NotificationCompat.Builder builder;
    protected NotificationCompat.Style style;

    protected String title;
    protected String text;
    protected String ticker;

    protected String category;

    /**
     * Passed to setPriority in build; the reset value 0 is the default priority.
     */
    protected int number;
    protected int smallIconRes;
    /**
     * -1 tells build not to set a large icon.
     */
    protected int largeIconRes;
    /**
     * Passed to setVisibility above KitKat; the reset value 1 is
     * NotificationCompat.VISIBILITY_PUBLIC.
     */
    protected int importance;
    /**
     * Only values above 0 reach the builder's setWhen; setIntent also uses it as the PendingIntent
     * request code.
     */
    protected long when;
    protected long[] vibratePattern;

    protected boolean autoCancel;
    protected boolean showWhen;

    protected PendingIntent contentIntent;
    protected PendingIntent deleteIntent;

    protected State state;
    protected Listener listener;
    protected String ref;
    /**
     * Updated to ref.length() at the end of each build when ref is non-null; 1 after a reset.
     */
    protected int refLength;

    public NotificationBuilder(Context context) {
        // Creating a channel with an id that already exists does not add a second one, so
        // constructing many builders keeps one channel. The importance given here only counts on
        // first creation.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel("channel-01", "Example Feed", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        this.context = context;
        // One builder per object: build reuses it, so values set in an earlier build stay on it
        // unless overwritten.
        builder = new NotificationCompat.Builder(this.context, "channel-01");

        // resetState is overridable, and a subclass's override runs here.
        // RemoteImageNotification's override is empty, so for that class the reset happens in
        // setData instead.
        resetState();
    }

    protected String getString(int res){
        return context.getString(res);
    }

    /**
     * Restores every configurable field and sets state to READY. It leaves context, builder and
     * listener alone, so values already copied onto builder remain.
     */
    protected void resetState(){
        smallIconRes = R.drawable.logo_mark;
        largeIconRes = R.mipmap.ic_launcher;
        style = null;
        title = null;
        text = null;
        ticker = null;
        contentIntent = null;
        deleteIntent = null;
        category = "recommendation";
        number = 0;
        importance = 1;
        when = 0;
        vibratePattern = new long[]{50, 100, -1};
        autoCancel = true;
        showWhen = true;
        state = State.READY;
        ref = "none";
        refLength = 1;
    }


    public int getRefLength(){
        return refLength;
    }

    public NotificationBuilder setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public NotificationBuilder setStyle(NotificationCompat.Style style) {
        this.style = style;
        return this;
    }

    public NotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public NotificationBuilder setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }

    public NotificationBuilder setRef(String ref){
        this.ref = ref;
        return this;
    }

    /**
     * ref and when are read now, so set them before calling; intent must not be null.
     * MainActivity's parent stack goes under the target. The request code comes from when, so
     * each notification keeps its own extras.
     */
    public NotificationBuilder setIntent(Intent intent, String data){
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        // The extras carry the notification's ref, and with data its action URI, to the activity
        // that opens.
        intent.putExtra("fromNotification", true);
        intent.putExtra("fromNotificationRef", ref);
        if(data != null) {
            intent.setData(Uri.parse(data));
            intent.putExtra("fromNotificationAction", data);
        }
        stackBuilder.addNextIntent(intent);
        // The (int) cast keeps the low 32 bits of when. Two notifications with the same request
        // code share one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras; with when
        // still 0, all of them use request code 0.
        return setContentIntent(stackBuilder.getPendingIntent((int) when, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public NotificationBuilder setDeleteIntent(PendingIntent deleteIntent) {
        this.deleteIntent = deleteIntent;
        return this;
    }

    public NotificationBuilder setWhen(long when) {
        this.when = when;
        return this;
    }

    @TargetApi(21)
    public NotificationCompat.Builder build(){
        // Stays PENDING only until prepare or the check below moves it to REMOTE or DONE.
        state = State.PENDING;
        builder.setSmallIcon(smallIconRes)
                .setPriority(number)
                .setShowWhen(showWhen)
                .setAutoCancel(autoCancel)
                .setVibrate(vibratePattern);

        // Color, category and visibility are set only above KitKat; category defaults to
        // "recommendation".
        if(VersionUtils.isAboveKitKat()){
            builder.setColor(0)
                    .setCategory(category)
                    .setVisibility(importance);
        }
        if(largeIconRes != -1) {
            builder.setLargeIcon(ImageLoader.decodeResource(context, largeIconRes));
        }
        if(title != null) {
            builder.setContentTitle(title);
        }
        if(text != null) {
            builder.setContentText(text);
        }
        if(ticker != null) {
            builder.setTicker(ticker);
        }
        if(contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        if(deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }
        // The reset value 0 leaves the builder's own timestamp in place.
        if(when > 0) {
            builder.setWhen(when);
        }

        // prepare runs after the base fields are on the builder and before style is applied, so a
        // style set through setStyle inside prepare is picked up below. Styles from later image
        // callbacks go straight onto builder.
        prepare();

        if(style != null) {
            builder.setStyle(style);
        }

        // In the synchronous case the listener has the builder before build returns. With REMOTE,
        // build returns a builder whose downloaded icon or picture style may still arrive.
        if(state != State.REMOTE) {
            state = State.DONE;
            if(listener != null) {
                listener.onBuilt(builder);
            }
        }
        if(ref != null){
            refLength = ref.length();
        }
        if(ref != null && ref.equals("folowing notification")){
        builder.setDeleteIntent(deleteIntent);
        }
        return builder;
    }

    protected abstract void prepare();
}
