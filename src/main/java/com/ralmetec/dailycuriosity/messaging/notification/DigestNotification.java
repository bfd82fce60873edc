/*
 * Builds the daily digest notification from a DigestApi whose first content item is a topic. The
 * constructor chain runs setData, which resets the shared builder fields and then fills title and
 * text. It takes them from remote config and the topic, or from string resources when there is no
 * digest. It then sets ref and when, and only after that builds the content intent, because
 * setIntent reads both. prepare, called from build, lets the base class set a big-text style. When
 * a topic exists, prepare also starts a thumbnail load whose callback swaps in a big-picture style
 * and hands the builder to the listener once the shared load counter reaches zero.
 */
package com.ralmetec.dailycuriosity.messaging.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;

import com.ralmetec.dailycuriosity.MainActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.DigestApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.DeepLinks;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Creates a notification that displays the latest digest image
 */
public class DigestNotification extends RemoteImageNotification<DigestApi>{
    /**
     * Filled in setData from the first content item, and null when there is no digest; prepare
     * uses that null to pick the fallback style. Because the field has no initializer, the value
     * set while the base constructor runs setData is not overwritten afterwards.
     */
    private TopicApi topic;

    public DigestNotification(Context context, DigestApi data){
        super(context, data);
    }

    /**
     * Only when a digest exists does this pass the digest's ISO date and the topic slug to
     * DeepLinks.setDigestIntent, so it relies on topic having been set first; the intent is then
     * wrapped by setIntent.
     */
    public DigestNotification withIntent(Intent intent){
        if(data != null){
            DeepLinks.setDigestIntent(intent, data.isoDate, topic.slug);
        }
        return (DigestNotification) super.setIntent(intent, null);
    }

    @Override
    protected void setData(DigestApi data) {
        super.setData(data);
        FirebaseRemoteConfig config = RemoteConfigManager.getInstance().getRemoteConfig();
        if(this.data != null){
            this.topic = getTopic();
            title = config.getString("daily_digest_notification_title");
            text = topic.title;
            ticker = topic.title;
            // -1 makes build skip setLargeIcon, so a digest shows no resource large icon.
            largeIconRes = -1;
        } else {
            title = getString(R.string.daily_digest_notification_title);
            text = getString(R.string.daily_digest_notification_text);
        }

        // Set before withIntent because setIntent copies ref into the intent extras at that
        // moment.
        ref = "digest notification";

        // when must also be set before withIntent, since setIntent derives the PendingIntent
        // request code from it.
        setWhen(DateUtils.getDateAtHour(0, AppPrefs.getDailyDigestNotifyHour(context)).getTime());
        withIntent(new Intent(context, MainActivity.class));
    }

    private TopicApi getTopic(){
        // Assumes the digest has an item at position 0 whose content is a TopicApi; the cast
        // throws if that content is another type.
        return (TopicApi) data.getContentItemAtPosition(0).content;
    }

    @Override
    protected void prepare() {
        // The base prepare sets a big-text style from title and text, and also starts its own
        // loads if imageUrl or thumbnailUrl were set.
        super.prepare();
        if(topic != null) {
            // Marking REMOTE stops build from calling the listener itself; incrementing the
            // counter shared with the base class's loads makes the last finishing load deliver the
            // builder.
            state = State.REMOTE;
            pendingLoads.incrementAndGet();

            String iconName = ImageLoader.keyFor("thumbnail", topic);

            ImageLoader.LoadImageTask task = new ImageLoader.LoadImageTask(context, null);
            task.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(ImageView target, Bitmap bitmap) {
                    if(bitmap != null) {
                        // Replaces the style that build already applied to the builder; with a
                        // null bitmap the big-text style stays.
                        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                                .setBigContentTitle(title).setSummaryText(text));
                    }

                    if (pendingLoads.decrementAndGet() == 0) {
                        state = State.DONE;
                        if (listener != null) {
                            listener.onBuilt(builder);
                        }
                    }
                }
            });

            task.execute(topic.getThumbnailUrl(), iconName);
        } else {
            // No topic: the base big-text style is replaced with the trending title and text,
            // which build then applies. The listener is called synchronously unless a base-class
            // load is pending.
            String title = getString(R.string.daily_digest_notification_trending_title);
            String bigText = getString(R.string.daily_digest_notification_big_text);
            NotificationCompat.Style style = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(bigText);
            setStyle(style);
        }
    }
}
