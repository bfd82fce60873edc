/*
 * Builds the daily digest notification from a DigestApi whose first content item is its lead
 * topic. Construction runs setupDefaults, which picks the title and text (remote config plus the
 * topic with content, string resources without), sets the when time from the stored digest hour
 * and attaches a MainActivity intent. At compile time the topic's thumbnail is fetched as a big
 * picture through the shared remote task counter; with no content, a fixed trending big-text style
 * is used instead.
 */
package com.ralmetec.dailycuriosity.messaging.builders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;

import com.ralmetec.dailycuriosity.MainActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.DigestApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.IntentUtils;
import com.ralmetec.dailycuriosity.util.PreferenceUtils;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;

public class DigestBuilder extends ContentBuilder<DigestApi> {
    /**
     * Set only when content exists; it drives both the intent data and the thumbnail fetch.
     */
    private TopicApi topic;

    public DigestBuilder(Context context, DigestApi digest) {
        super(context, digest);
    }

    @Override
    public DigestBuilder setIntent(Intent intent) {
        if (mContentApi != null) {
            // Reads topic.slug, so this relies on setupDefaults having stored the topic before it
            // calls setIntent.
            IntentUtils.setDigestIntentData(intent, mContentApi.isoDate, topic.slug);
        }
        // Passes no action URI, so the base class adds no data Uri; the cast holds because the
        // base method returns this.
        return (DigestBuilder)super.setIntent(intent, null);
    }

    @Override
    protected void setupDefaults(DigestApi contentApi) {
        // Runs the shared defaults first, because they reset the title and text that are assigned
        // below.
        super.setupDefaults(contentApi);

        FirebaseRemoteConfig config = RemoteConfigManager.getInstance().getRemoteConfig();
        if (mContentApi != null) {
            topic = getFirstTopic();
            mContentTitle = config.getString("daily_digest_notification_title");
            mContentText = topic.title;
            mContentTicker = topic.title;
            // -1 tells compile to skip the resource large icon.
            mLargeIcon = -1;
        } else {
            mContentTitle = getString(R.string.daily_digest_notification_title);
            mContentText = getString(R.string.daily_digest_notification_text);
        }

        // Set before setIntent below, because the base setIntent copies mRef into the intent
        // extras at that moment.
        mRef = "digest notification";

        // The when time comes from the stored digest hour and also feeds ContentBuilder's fallback
        // cache keys.
        Date date = DateUtils.getDateAtHour(0, PreferenceUtils.getDailyDigestNotificationHour(mContext));
        setWhen(date.getTime());

        Intent intent = new Intent(mContext, MainActivity.class);
        setIntent(intent);
    }

    @Override
    protected void doCompile() {
        // Unless a picture URL was set, the parent step puts a BigTextStyle in mStyle. The else
        // branch below overwrites it, while the thumbnail callback overrides it on mBuilder
        // directly.
        super.doCompile();

        if (topic != null) {
            mState = State.REMOTE;
            mRemoteTasks.incrementAndGet();

            // The cache key is derived from the topic, so each topic's thumbnail has its own key.
            String cacheKey = ImageUtils.getCacheKey("thumbnail", topic);
            ImageUtils.BitmapWorkerTask task = new ImageUtils.BitmapWorkerTask(mContext, null);
            task.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                @Override
                public void onBitmapWorkerTaskPostExecute(ImageView imageView, Bitmap bitmap) {
                    if (bitmap != null) {
                        mBuilder.setStyle(
                                new NotificationCompat.BigPictureStyle()
                                        .bigPicture(bitmap)
                                        .setBigContentTitle(mContentTitle)
                                        .setSummaryText(mContentText)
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
            task.execute(topic.getThumbnailUrl(), cacheKey);
        } else {
            // With no topic the expanded view shows fixed trending strings instead of the digest
            // title and text.
            String trendingTitle = getString(R.string.daily_digest_notification_trending_title);
            String trendingTitles = getString(R.string.daily_digest_notification_big_text);

            setStyle(
                    new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(trendingTitle)
                            .bigText(trendingTitles)
            );
        }
    }

    private TopicApi getFirstTopic() {
        // Assumes position 0 holds a TopicApi; an item of any other type fails the cast.
        return (TopicApi) mContentApi.getContentItemAtPosition(0).content;
    }
}
