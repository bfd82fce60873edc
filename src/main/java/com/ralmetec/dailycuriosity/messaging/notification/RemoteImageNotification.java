/*
 * Notification builder that can attach images downloaded from URLs: a large icon from imageUrl and
 * a big-picture style from thumbnailUrl. setData stores the payload, replaces the pendingLoads
 * counter and resets the base fields; the constructor always goes through it. prepare starts one
 * ImageLoader task per non-empty URL and marks the builder REMOTE. Each callback decrements the
 * counter, and the callback that reaches zero sets DONE and passes the builder to the listener.
 * Without a thumbnail it uses a big-text style built from title and text.
 */
package com.ralmetec.dailycuriosity.messaging.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralmetec.dailycuriosity.util.ImageLoader;

import java.util.concurrent.atomic.AtomicInteger;

public class RemoteImageNotification<T> extends NotificationBuilder{
    protected String imageUrl;
    protected String thumbnailUrl;
    protected T data;
    /**
     * Counts outstanding image loads for the current build; a fresh counter is created on every
     * setData.
     */
    protected AtomicInteger pendingLoads;

    public RemoteImageNotification(Context context){
        this(context, null);
    }

    public RemoteImageNotification(Context context, T data){
        super(context);
        setData(data);
    }

    protected void setData(T data){
        this.data=data;
        pendingLoads=new AtomicInteger(0);
        // Calls the base reset directly because this class's own resetState does nothing.
        // Everything the base reset covers is cleared, but imageUrl and thumbnailUrl are not.
        super.resetState();
    }

    /**
     * Example: ".../photos/cat.jpg" gives "icon-cat_jpg". A null URL, or "/" (whose split yields
     * an empty array), throws and falls back to "icon-" plus when.
     */
    protected String getIconName(){
        try {
            String[] tokens = imageUrl.split("/");
            return "icon-" + tokens[tokens.length - 1].replace(".", "_");
        }catch(Exception e){
            return "icon-" + when;
        }
    }

    public RemoteImageNotification setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public RemoteImageNotification setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }

    @Override
    protected void resetState(){

    }

    @Override
    protected void prepare() {
        if(!TextUtils.isEmpty(imageUrl)) {
            // Set before execute, so build sees REMOTE and leaves listener delivery to the
            // callbacks.
            state = State.REMOTE;
            pendingLoads.incrementAndGet();

            String iconName = getIconName();
            ImageLoader.LoadImageTask task = new ImageLoader.LoadImageTask(context, null);
            task.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(ImageView target, Bitmap bitmap) {
                    if(bitmap != null) {
                        // A null bitmap keeps whatever large icon build already set.
                        builder.setLargeIcon(bitmap);
                    }

                    if (pendingLoads.decrementAndGet() == 0) {
                        state = State.DONE;
                        if (listener != null) {
                            listener.onBuilt(builder);
                        }
                    }
                }
            });
            task.execute(imageUrl, iconName);
        }

        if(TextUtils.isEmpty(thumbnailUrl)){
            // title and text are read now, so they must be set before build.
            setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text));
        }else {
            state = State.REMOTE;
            pendingLoads.incrementAndGet();

            ImageLoader.LoadImageTask task = new ImageLoader.LoadImageTask(context, null);
            task.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(ImageView target, Bitmap bitmap) {
                    if(bitmap != null) {
                        builder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .setSummaryText(text)
                                .setBigContentTitle(title));
                    }

                    if (pendingLoads.decrementAndGet() == 0) {
                        state = State.DONE;
                        if (listener != null) {
                            listener.onBuilt(builder);
                        }
                    }
                }
            });
            // Unlike the large icon, no cache key name is passed for the thumbnail.
            task.execute(thumbnailUrl, null);
        }
    }
}
