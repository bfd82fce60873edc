/*
 * Extends the notification builder with content-backed defaults and two remote images, a large
 * icon and a big picture, each fetched by an image worker task during doCompile. Every fetch
 * increments mRemoteTasks and marks the state REMOTE, so compile skips its immediate listener
 * call. Each task's callback decrements the counter, and the callback that brings it to zero sets
 * DONE and hands mBuilder to the listener. The URLs must be set before compile is called.
 */
package com.ralmetec.dailycuriosity.messaging.builders;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralmetec.dailycuriosity.util.ImageUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class ContentBuilder<T> extends MessageBuilder {
    protected T mContentApi;
    /**
     * Count of image fetches still outstanding, shared by the callbacks of one compile: with both
     * an icon and a picture it reaches 2, and the listener fires only when the second callback
     * drops it to 0.
     */
    protected AtomicInteger mRemoteTasks;
    protected String mPictureUrl;
    protected String mLargeIconUrl;

    public ContentBuilder(Context context) {
        this(context, null);
    }

    public ContentBuilder(Context context, T contentApi) {
        super(context);

        setupDefaults(contentApi);
    }

    /**
     * Stores the content before running the base defaults, so a subclass override that calls this
     * first can read both mContentApi and the base field values before assigning its own.
     */
    protected void setupDefaults(T contentApi) {
        mContentApi = contentApi;
        mRemoteTasks = new AtomicInteger(0);

        super.setupDefaults();
    }

    // Defaults are applied by setupDefaults(T) once the content is known
    @Override
    protected void setupDefaults() {}

    /**
     * Builds the key from the URL's last path segment with dots turned into underscores, so
     * a/b/logo.png gives icon-logo_png. A null URL, or one like "/" that splits into no parts,
     * throws and falls back to the when time, giving icon-0 if setWhen was never called.
     */
    protected String getLargeIconCacheKey() {
        try {
            String[] urlParts = mLargeIconUrl.split("/");
            String name = urlParts[urlParts.length-1].replace(".", "_");
            return "icon-" + name;
        } catch (Exception ex) {
            return "icon-" + Long.toString(mWhenMillis);
        }
    }

    /**
     * Keyed only on the when time, so builders sharing the same mWhenMillis produce the same key.
     */
    protected String getPictureCacheKey() {
        return "picture-" + Long.toString(mWhenMillis);
    }

    public ContentBuilder setLargeIconUrl(String largeIconUrl) {
        mLargeIconUrl = largeIconUrl;

        return this;
    }

    public ContentBuilder setPictureUrl(String pictureUrl) {
        mPictureUrl = pictureUrl;

        return this;
    }

    @Override
    protected void doCompile() {
        // Fetch remote assets
        if (!TextUtils.isEmpty(mLargeIconUrl)) {
            mState = State.REMOTE;
            mRemoteTasks.incrementAndGet();

            String cacheKey = getLargeIconCacheKey();
            // The worker gets no ImageView; the bitmap reaches the notification only through the
            // listener below.
            ImageUtils.BitmapWorkerTask task = new ImageUtils.BitmapWorkerTask(mContext, null);
            task.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                @Override
                public void onBitmapWorkerTaskPostExecute(ImageView imageView, Bitmap bitmap) {
                    if (bitmap != null) {
                        // Writes straight to mBuilder because the result arrives through this
                        // callback; a null bitmap keeps the resource icon compile set, if any.
                        mBuilder.setLargeIcon(bitmap);
                    }

                    if (mRemoteTasks.decrementAndGet() == 0) {
                        mState = State.DONE;

                        if (mListener != null) {
                            mListener.onNotificationDone(mBuilder);
                        }
                    }
                }
            });
            task.execute(mLargeIconUrl, cacheKey);
        }
        // Without a picture the expanded view is plain big text; compile applies mStyle right
        // after doCompile returns.
        if (TextUtils.isEmpty(mPictureUrl)) {
            setStyle(
                    new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(mContentTitle)
                        .bigText(mContentText)
            );
        } else {
            // We need to do an async fetch of the picture for the bigger content area
            mState = State.REMOTE;
            mRemoteTasks.incrementAndGet();

            ImageUtils.BitmapWorkerTask task = new ImageUtils.BitmapWorkerTask(mContext, null);
            task.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                @Override
                public void onBitmapWorkerTaskPostExecute(ImageView imageView, Bitmap bitmap) {
                    if (bitmap != null) {
                        // On success this replaces the style compile applied from mStyle; on
                        // failure the notification keeps that style, which is null here unless a
                        // caller set one.
                        mBuilder.setStyle(
                                new NotificationCompat.BigPictureStyle()
                                        .bigPicture(bitmap)
                                        .setSummaryText(mContentText)
                                        .setBigContentTitle(mContentTitle)
                        );
                    }

                    if (mRemoteTasks.decrementAndGet() == 0) {
                        mState = State.DONE;

                        if (mListener != null) {
                            mListener.onNotificationDone(mBuilder);
                        }
                    }
                }
            });
            // No cache key is passed for the picture, unlike the icon fetch.
            task.execute(mPictureUrl, null);
        }
    }
}
