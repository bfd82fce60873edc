/*
 * Builds a horizontal row of tappable cards, one per topic taken from a content item, and logs
 * impressions once a card has stayed visible long enough. Each card loads its image in the
 * background and opens the topic screen when tapped. Two tracking paths share the same delay and
 * visibility fraction from remote config. The fragment, as a vertical-scroll listener, watches its
 * whole root view and logs the first topic, while one observer per later card watches horizontal
 * scrolling. Until onCreateView runs, enabled stays false, so vertical scroll callbacks do
 * nothing.
 */
package com.ralmetec.dailycuriosity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.tts.TextToSpeechService;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.view.ObservableHorizontalScrollView;
import com.ralmetec.dailycuriosity.view.ObservableNestedScrollView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the related topics for the content of a given fragment
 */
public class DetailRelatedTopicsFragment extends DetailFragmentImpl
    implements ObservableNestedScrollView.ScrollListener {
  public static final String TAG = "DetailRelatedTopicsFragment";

  /**
   * Set only in newInstance, in contentItems order with duplicates removed; a topic's index here
   * is its card position.
   */
  private List<TopicApi> topics;
  private ObservableHorizontalScrollView scrollView;
  /**
   * Subtracted from the vertical visible area because the bottom navigation covers that part of
   * the scroll view.
   */
  private int bottomNavigationHeight;

  /**
   * False when there are no topics, which turns onScrolled into a no-op.
   */
  private boolean enabled;
  private long impressionDelay;
  /**
   * Fraction of a view that must be visible; the tolerance is size minus size times this fraction.
   */
  private double visibleThreshold;
  /**
   * Pending means a delayed runnable is posted and not yet run; sent means the impression was
   * logged, which stops further scheduling.
   */
  private volatile boolean impressionPending;
  private volatile boolean impressionSent;

  /**
   * Logs the first topic with the content's position rather than a card index; the per-card
   * observers never cover card 0.
   */
  private final Runnable impressionRunnable = new Runnable() {
    @Override
    public void run() {
      impressionSent = true;
      impressionPending = false;
      EventLogger.getInstance(mContext).onRelatedTopicImpression(topics.get(0), mContentPosition);
    }
  };

  /**
   * Extracts the topics immediately and stores the values directly on the instance, so they exist
   * before onCreateView builds the cards.
   */
  public static DetailRelatedTopicsFragment newInstance(
      ContentApi content, String contentTitle, String contentSubTitle, int position) {
    DetailRelatedTopicsFragment fragment = new DetailRelatedTopicsFragment();
    fragment.topics = extractTopics(content);
    fragment.mContentTitle = contentTitle;
    fragment.mContentSubTitle = contentTitle;
    fragment.mContentPosition = position;
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    mRootView = (ViewGroup) inflater.inflate(R.layout.detail_related_topics_fragment, null);

    // With null or empty topics the whole fragment view is hidden and impression tracking stays
    // disabled.
    if (topics != null && !topics.isEmpty()) {
      scrollView = (ObservableHorizontalScrollView) mRootView.findViewById(R.id.related_topics_scrollview);

      if (!TextUtils.isEmpty(mContentTitle)) {
        // Set the title if configured to show a title.
        setContentSubTitleView();
      }

      int horizontalSpacing = mContext.getResources().getDimensionPixelSize(R.dimen.margin_base_2x);
      LinearLayout relatedTopicsContainer = (LinearLayout) scrollView.findViewById(R.id.related_topics_container);
      for (final TopicApi topic : topics) {
        CardView cardView = (CardView) inflater.inflate(R.layout.detail_related_topic, relatedTopicsContainer, false);
        TextView textView = (TextView) cardView.findViewById(R.id.related_topic_text);
        ImageView imageView = (ImageView) cardView.findViewById(R.id.related_topic_image);
        textView.setText(topic.getTitle());
        textView.setBackground(null);

        // The cache key combines a fixed prefix with the topic id, so the same topic's card image
        // can be reused from the cache; the task receives the URL and that key.
        String cacheKeyBase = ImageUtils.getNetworkCacheKey("topic-card", topic.id);
        ImageUtils.BitmapWorkerTask bitmapWorkerTask =
            new ImageUtils.BitmapWorkerTask(mContext, imageView, 4);
        bitmapWorkerTask.execute(topic.getPreferredCardImageUrl(), cacheKeyBase);

        // Because extractTopics removed equal duplicates, indexOf finds this topic's own slot, so
        // position matches the card order.
        final int position = topics.indexOf(topic);
        cardView.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Logs the click with the card position, resets the active text-to-speech state, then
            // opens the topic screen, passing the topic id under the "topic" extra.
            EventLogger.getInstance(mContext).onRelatedTopicClick(topic, null, position);

            TextToSpeechService.resetActive();
            Intent i = new Intent(mContext, TopicActivity.class);
            i.putExtra("topic", topic.getId());
            startActivity(i);
          }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Spacing goes only between cards: with three topics, positions 0 and 1 get a right margin
        // and position 2 gets none.
        if (position != topics.size() - 1) {
          params.rightMargin = horizontalSpacing;
        }
        relatedTopicsContainer.addView(cardView, params);

        // Card 0 is excluded; its impression comes from the vertical-scroll check in
        // onScrolled.
        if (position > 0) {
          scrollView.addListener(new CardImpressionObserver(cardView, position));
        }

        if (isThemeDark()) {
          textView.setTextColor(ContextCompat.getColor(mContext, R.color.lightest_gray));
        }
      }
      if (isThemeDark()) {
        relatedTopicsContainer.setBackgroundResource(android.R.color.black);
      }

      bottomNavigationHeight = (int) mContext.getResources().getDimension(R.dimen.bottom_navigation_height);

      RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
      // Convert from seconds to millis.
      impressionDelay = (long) (remoteConfigManager.getRemoteConfig().getDouble("related_topics_impression_delay") * 1000);
      // Flags are reset each time the view is built, so a recreated view can log again.
      impressionSent = false;
      impressionPending = false;
      visibleThreshold = remoteConfigManager.getRemoteConfig().getDouble("related_topics_impression_visible_threshold");
      enabled = true;
    } else {
      enabled = false;
      mRootView.setVisibility(View.GONE);
    }

    return mRootView;
  }

  /**
   * Every non-null item content must be a TopicApi, or the cast throws. Null input or null
   * contentItems yields an empty list. The LinkedHashSet drops duplicates and keeps contentItems order.
   */
  private static List<TopicApi> extractTopics(ContentApi topicApi) {
    Set<TopicApi> topics = new LinkedHashSet<>();

    if (topicApi != null && topicApi.contentItems != null) {
      for (int index = 0; index < topicApi.contentItems.size(); ++index) {
        ContentApi.ContentItem contentItem = topicApi.contentItems.get(index);
        if (contentItem != null && contentItem.content != null) {
          topics.add((TopicApi) contentItem.content);
        }
      }
    }

    return new ArrayList<>(topics);
  }

  @Override
  public void onScrolled(NestedScrollView scrollView, int x, int y, int oldx, int oldy) {
    if (!enabled) {
      return;
    }

    if (!impressionSent) {
      // Example: height 200 and threshold 0.5 give tolerance 100; with scroll height 1000,
      // navigation 56 and y 300, the limit is 944 + 300 + 100 = 1344, so the top must exceed 200
      // and the bottom must stay below 1344.
      int height = mRootView.getHeight();
      int tolerance = height - (int) (height * visibleThreshold);
      int scrollViewBottom = (scrollView.getHeight() - bottomNavigationHeight) + y + tolerance;
      int promotedTopicTop = (int) mRootView.getY();
      int promotedTopicBottom = promotedTopicTop + height;
      // The delayed post happens only once while pending; if the view leaves the window before the
      // delay ends, the next branch cancels it so no impression is logged.
      if (!impressionPending && promotedTopicTop > (y - tolerance) && promotedTopicBottom < scrollViewBottom) {
        impressionPending = true;
        mHandler.postDelayed(impressionRunnable, impressionDelay);
      } else if (impressionPending
          && !(promotedTopicTop > (y - tolerance) && promotedTopicBottom < scrollViewBottom)) {
        mHandler.removeCallbacks(impressionRunnable);
        impressionPending = false;
      }
    } else if (impressionPending) {
      mHandler.removeCallbacks(impressionRunnable);
    }
  }

  /**
   * Observes a single card in the list of related topics. When the cards visibility
   * reaches {@link #visibleThreshold} and stays visible for at least {@link #impressionDelay}
   * milliseconds, an impression event for that card will be sent out.
   */
  class CardImpressionObserver
      implements ObservableHorizontalScrollView.OnScrollListener, Runnable {

    private CardView card;
    private int index;

    /**
     * These flags belong to each observer, so every card is scheduled, cancelled and logged
     * independently of the fragment's own flags.
     */
    private boolean impressionSent = false;
    private boolean impressionPending = false;

    public CardImpressionObserver(CardView card, int index) {
      this.card = card;
      this.index = index;
    }

    @Override
    public void run() {
      // Logs this card's topic with its index as the position.
      impressionSent = true;
      impressionPending = false;
      EventLogger.getInstance(mContext).onRelatedTopicImpression(topics.get(index), index);
    }

    @Override
    public void onScrolled(ObservableHorizontalScrollView sv, int x, int y, int oldx, int oldy) {
      if (!impressionSent) {
        int width = card.getWidth();
        // Example: width 300 and threshold 0.8 give tolerance 60; with scroll width 1080 and x
        // 500, the start must exceed 440 and the end must stay below 1640.
        int tolerance = width - (int) (width * visibleThreshold);
        int scrollViewBottom = sv.getWidth() + x + tolerance;
        // getX is relative to the card container, which shares coordinates with the scroll offset
        // x.
        int promotedTopicStart = (int) card.getX();
        int promotedTopicEnd = promotedTopicStart + width;
        if (!impressionPending && promotedTopicStart > (x - tolerance) && promotedTopicEnd < scrollViewBottom) {
          impressionPending = true;
          // The observer posts itself, so removeCallbacks(this) cancels only this card's pending
          // task.
          mHandler.postDelayed(this, impressionDelay);
        } else if (impressionPending
            && !(promotedTopicStart > (x - tolerance) && promotedTopicEnd < scrollViewBottom)) {
          mHandler.removeCallbacks(this);
          impressionPending = false;
        }
      } else if (impressionPending) {
        mHandler.removeCallbacks(this);
      }
    }
  }
}
