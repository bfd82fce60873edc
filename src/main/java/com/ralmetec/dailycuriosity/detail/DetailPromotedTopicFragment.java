/*
 * Shows a promoted topic as a card with a thumbnail and title; tapping the card records a click
 * with CuriosityAnalytics and opens TopicActivity for the topic id. As a scroll listener it also
 * records one impression. onScrolled posts impressionRunnable on the handler once the card lies
 * inside the visible window, widened by a tolerance, and removes the post if the card leaves
 * before the delay elapses. The delay and visible fraction are read from remote config in
 * onCreateView. Until that happens hasTopic is false, so earlier scroll events return at once.
 */
package com.ralmetec.dailycuriosity.detail;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.tts.TextToSpeechService;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.view.ObservableNestedScrollView;

public class DetailPromotedTopicFragment extends BaseDetailFragment implements ObservableNestedScrollView.ScrollListener {

    public static final String TAG = "k";

    private TopicApi topic;
    /**
     * False by default and when there is no topic, which makes onScrolled return at once.
     */
    private boolean hasTopic;
    /**
     * Milliseconds, converted from a remote config value in seconds; 1.5 becomes 1500.
     */
    private long impressionDelay;
    /**
     * Fraction of the card's height that must be inside the window for the impression to count.
     */
    private double visibleThreshold;
    /**
     * Subtracted from the scroll view's height, so the area under the bottom navigation does not
     * count as visible.
     */
    private int bottomNavHeight;
    /**
     * Shared between onScrolled and impressionRunnable: scheduled means a post is pending, and
     * logged means the impression was sent, so no new post is made.
     */
    private volatile boolean impressionScheduled;
    private volatile boolean impressionLogged;

    public static DetailPromotedTopicFragment newInstance(ContentApi topic,
                                                          String title,
                                                          String subtitle,
                                                          int index) {
        DetailPromotedTopicFragment fragment = new DetailPromotedTopicFragment();
        fragment.topic = (TopicApi) topic;
        fragment.title = title;
        fragment.subtitle = subtitle;
        fragment.index = index;
        return fragment;
    }

    /**
     * impressionLogged is set before tracking, so further scrolling stops scheduling.
     */
    private final Runnable impressionRunnable = new Runnable() {
        @Override
        public void run() {
            impressionLogged = true;
            impressionScheduled = false;
            CuriosityAnalytics analytics = CuriosityAnalytics.getInstance(context);
            analytics.trackPromotedViewed(topic, index);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = (ViewGroup) inflater.inflate(R.layout.detail_promoted_topic_fragment, null);

        if (topic != null) {
            final String topicId = topic.getId();
            String imageLoadCacheKey = ImageLoader.prefixedKeyFor("drt", topic);
            CardView relatedTopicView = (CardView) contentView.findViewById(R.id.detail_related_topic_card);
            ImageView relatedTopicImageView = (ImageView) relatedTopicView.findViewById(R.id.related_topic_image);
            new ImageLoader.LoadImageTask(context, relatedTopicImageView, 4)
                    .execute(topic.getThumbnailUrl(), imageLoadCacheKey);
            relatedTopicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CuriosityAnalytics analytics = CuriosityAnalytics.getInstance(context);
                    analytics.trackPromotedClicked(topic, index);
                    TextToSpeechService.resetActive();
                    Intent intent = new Intent(context, TopicActivity.class);
                    intent.putExtra("topic", topicId);
                    startActivity(intent);
                }
            });
            // The module heading uses the title passed to newInstance, while the card shows the
            // topic's own title.
            setTextOnView(contentView, R.id.promoted_topic_title, title);
            setTextOnView(relatedTopicView, R.id.related_topic_text, topic.getTitle());
            if (isDarkTheme()) {
                View promotedWrapper = contentView.findViewById(R.id.promoted_topic_wrapper);
                promotedWrapper.setBackgroundResource(android.R.color.black);
            }

            Resources resources = context.getResources();
            bottomNavHeight = (int) resources.getDimension(R.dimen.bottom_navigation_height);

            RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
            impressionDelay = (long) (remoteConfigManager.getRemoteConfig().getDouble("promoted_topic_impression_delay") * 1000.0);
            visibleThreshold = remoteConfigManager.getRemoteConfig().getDouble("promoted_topic_impression_visible_threshold");

            // Each newly created view starts with no impression scheduled or logged.
            impressionLogged = false;
            impressionScheduled = false;
            hasTopic = true;
        } else {
            hasTopic = false;
            contentView.setVisibility(View.GONE);
        }

        return contentView;
    }

    @Override
    public void onScrolled(NestedScrollView v, int l, int t, int oldl, int oldt) {
        if (!hasTopic) {
            return;
        }
        if (!impressionLogged) {
            int contentViewHeight = contentView.getHeight();
            // threshold is the part of the card allowed outside the window; a 400 px card with a
            // visible threshold of 0.75 gives 400 - 300 = 100 px.
            int threshold = contentViewHeight - (int) (contentViewHeight * visibleThreshold);
            // The window runs from the scroll offset t to t plus the scroll view's height less the
            // bottom navigation, widened by threshold on each side. With t 1000, height 1800,
            // navigation 150 and threshold 100, maxTop is 2750 and minTop 900, so a card from 1200
            // to 1600 counts as visible.
            int maxTop = t + (v.getHeight() - bottomNavHeight) + threshold;
            int minTop = t - threshold;
            // getY is the card's position in its parent and is compared directly with the scroll
            // offset t.
            int topY = (int) contentView.getY();
            int bottomY = topY + contentViewHeight;
            // Only one post is made at a time. Scrolling back out of the window cancels a pending
            // impression.
            if (!impressionScheduled && topY > minTop && bottomY < maxTop) {
                impressionScheduled = true;
                handler.postDelayed(impressionRunnable, impressionDelay);
            } else if (impressionScheduled && !(topY > minTop && bottomY < maxTop)) {
                // The card left the window before the delay ran out, so the pending impression is
                // dropped; a later return can schedule a new one.
                handler.removeCallbacks(impressionRunnable);
                impressionScheduled = false;
            }
        } else if (impressionScheduled) {
            // Once the impression is logged, any post still pending is removed.
            handler.removeCallbacks(impressionRunnable);
        }
    }
}
