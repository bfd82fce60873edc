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

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.tts.TextToSpeechService;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.view.ObservableHorizontalScrollView;
import com.ralmetec.dailycuriosity.view.ObservableNestedScrollView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * NOTE: This Fragment implements ScrollListener so that it can detect when the user scrolls low
 * enough for us to consider the user to have "viewed" this section.
 */
public class RelatedTopicsFragment extends BaseDetailFragment implements ObservableNestedScrollView.ScrollListener {

	/**
	 * Dismissed this section's impression once topics.get(0) is reported; cards after the first
	 * report separately through CardImpressionTracker.
	 */
	public static final String TAG = "n";

	private List<TopicApi> topics;
	private ObservableHorizontalScrollView relatedScrollView;

	// Height of the bottom navigation bar, which covers the bottom of the scroll view
	private int bottomNavHeight;

	// Delay before marking this section as viewed, assuming user stays on this page long enough to
	// generate an impression.
	private long impressionDelayMs;

	// Ranges from 0 to 1. 0: any non-zero visible amount of the card counts as an impression
	// 1: The card must be fully visible in the observable area
	// anything in between: Card must be at least (visibleThreshold * 100)% visible.
	private double visibleThreshold;

	// Are there any related topics?
	private boolean hasTopics;

	// prevent double impressions
	private final Runnable impressionRunnable = new Runnable() {
		@Override
		public void run() {
			// The flags change before tracking, so a scroll event arriving during the call does
			// not schedule again.
			impressionSent = true;
			impressionScheduled = false;
			CuriosityAnalytics.getInstance(context).trackRelatedTopicViewed(topics.get(0), index);
		}
	};
	private volatile boolean impressionSent;
	private volatile boolean impressionScheduled;


	public RelatedTopicsFragment() {
		// Empty constructor required for fragment subclasses
	}

	/**
	 * State is set on fields rather than arguments, so an instance recreated through the empty
	 * constructor has null topics and hides itself.
	 */
	public static RelatedTopicsFragment newInstance(ContentApi content, String title, String label, int position) {
		RelatedTopicsFragment f = new RelatedTopicsFragment();
		f.topics = uniqueTopics(content);
		f.title = title;
		f.subtitle = title;
		f.index = position;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, layout params declared on the root in XML are not applied.
		contentView = (ViewGroup) inflater.inflate(R.layout.detail_related_topics_fragment, null);
		if (topics != null && !topics.isEmpty()) {
			relatedScrollView = (ObservableHorizontalScrollView) contentView.findViewById(R.id.related_topics_scrollview);

			if (!TextUtils.isEmpty(title)) {
				bindSubtitle();
			}

			int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_base_2x);
			LinearLayout parent = (LinearLayout) relatedScrollView.findViewById(R.id.related_topics_container);

			for (final TopicApi topic : topics) {
				// Inflate card
				CardView view = (CardView) inflater.inflate(R.layout.detail_related_topic, parent, false);
				TextView textView = (TextView) view.findViewById(R.id.related_topic_text);
				ImageView imageView = (ImageView) view.findViewById(R.id.related_topic_image);

				// Bind topic
				textView.setText(topic.getTitle());
				// remove background drawable
				textView.setBackground(null);
				String posterCacheKey = ImageLoader.prefixedKey("topic-card", topic.id);
				new ImageLoader.LoadImageTask(context, imageView, 4)
						.execute(topic.getPreferredCardImageUrl(), posterCacheKey);

				// Bind tap
				final int topicIndex = topics.indexOf(topic);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CuriosityAnalytics.getInstance(context).trackRelatedTopicClicked(topic, null, topicIndex);
						TextToSpeechService.resetActive();

						// Launch new topic
						Intent intent = new Intent(context, TopicActivity.class);
						intent.putExtra("topic", topic.getId());
						startActivity(intent);
					}
				});

				// Add right margin to all but the last card
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The last card gets no right margin, so the row ends flush with the container.
				if (topicIndex != topics.size() - 1) {
					params.rightMargin = margin;
				}
				parent.addView(view, params);

				// hook up impression listeners
				if (topicIndex > 0) { // skip first one (index 0)
					relatedScrollView.addListener(new CardImpressionTracker(view, topicIndex));
				}

				if (isDarkTheme()) {
					textView.setTextColor(ContextCompat.getColor(context, R.color.lightest_gray));
				}
			}

			if (isDarkTheme()) {
				parent.setBackgroundResource(android.R.color.black);
			}

			// Navbar height for future impression checks
			bottomNavHeight = (int) context.getResources().getDimension(R.dimen.bottom_navigation_height);

			// Impression delay and visibility threshold from remote config
			RemoteConfigManager cm = RemoteConfigManager.getInstance();
			double impressionDelaySeconds = cm.getRemoteConfig().getDouble("related_topics_impression_delay");
			// The remote value is in seconds, e.g. 1.5 becomes 1500 ms; the cast truncates any
			// fraction of a millisecond.
			impressionDelayMs = (long) (impressionDelaySeconds * 1000d);
			visibleThreshold = cm.getRemoteConfig().getDouble("related_topics_impression_visible_threshold");
			impressionSent = false;
			impressionScheduled = false;

			hasTopics = true;
		} else {
			hasTopics = false;
			contentView.setVisibility(View.GONE);
		}
		return contentView;
	}


	/**
	 * Non-null items' contents go into a set, so topics equal under TopicApi equality appear once.
	 * List order follows feed order. Null or empty content yields an empty
	 * list, which hides the section. Every content must be a TopicApi or the cast throws.
	 */
	private static List<TopicApi> uniqueTopics(ContentApi content) {
		Set<TopicApi> set = new LinkedHashSet<>();
		if (content != null && content.contentItems != null) {
			for (int i = 0; i < content.contentItems.size(); i++) {
				ContentApi.ContentItem contentItem = content.contentItems.get(i);
				if (contentItem != null && contentItem.content != null) {
					set.add((TopicApi) contentItem.content);
				}
			}
		}
		return new ArrayList<>(set);
	}


	/**
	 * Schedules the section impression once the fragment's vertical span lies inside the visible
	 * area above the bottom nav, allowing offScreenThreshold pixels to be hidden. Example: height
	 * 400, threshold 0.75 gives 100; scroll view 1000, nav 100, scrollY 0 gives bottom 1000; a
	 * card at y 500 ends at 900 < 1000 and 500 > -100, so it schedules.
	 */
	@Override
	public void onScrolled(NestedScrollView scrollView, int l, int scrollY, int oldl, int oldScrollY) {
		// hasTopics is false when onCreateView found no topics; topics may then be null.
		if (!hasTopics) return;
		if (!impressionSent) { // while impression not sent
				int cardHeight = contentView.getHeight();
				// Pixels of the card allowed off screen: 0 when the threshold is 1, the whole
				// height when it is 0.
				int offScreenThreshold = cardHeight - (int) (cardHeight * visibleThreshold);
				int bottom = scrollY + (scrollView.getHeight() - bottomNavHeight) + offScreenThreshold;
				int cardBottom = (int) contentView.getY();
				if (!impressionScheduled && cardBottom > (scrollY - offScreenThreshold)
						&& (cardBottom + cardHeight) < bottom) {
					impressionScheduled = true;
					handler.postDelayed(impressionRunnable, impressionDelayMs);
				} else if (impressionScheduled && !(cardBottom > (scrollY - offScreenThreshold)
						&& (cardBottom + cardHeight) < bottom)) {
					handler.removeCallbacks(impressionRunnable);
					impressionScheduled = false;
				}
		} else if (impressionScheduled) {
			handler.removeCallbacks(impressionRunnable);
		}
	}

	/**
	 * Prevents duplicate impressions being sent for cards that have been scrolled out of
	 * view then back into view.
	 */
	class CardImpressionTracker implements ObservableHorizontalScrollView.OnScrollListener, Runnable {

		private boolean fired = false; // impression sent? don't re-fire
		private boolean scheduled = false; // firing scheduled? don't re-schedule on same update cycle
		private CardView cardView;
		private int position;

		public CardImpressionTracker(CardView cardView, int position) {
			this.cardView = cardView;
			this.position = position;
		}

		@Override
		public void run() {
			fired = true;
			scheduled = false;
			// position is the card's index in topics, so the reported topic matches the tapped
			// layout order.
			CuriosityAnalytics.getInstance(context).trackRelatedTopicViewed(topics.get(position), position);
		}

		@Override
		public void onScrolled(ObservableHorizontalScrollView view, int x, int y, int oldX, int oldY) {
			if (!fired) { // while impression not sent
				int cardWidth = cardView.getWidth();
				int offScreenThreshold = cardWidth - (int) (cardWidth * visibleThreshold);
				int right = x + view.getWidth() + offScreenThreshold;
				int cardRight = (int) cardView.getX();
				if (!scheduled && cardRight > (x - offScreenThreshold)
						&& (cardRight + cardWidth) < right) {
					scheduled = true;
					handler.postDelayed(this, impressionDelayMs);
				} else if (scheduled && !(cardRight > (x - offScreenThreshold)
						&& (cardRight + cardWidth) < right)) {
					handler.removeCallbacks(this);
					scheduled = false;
				}
			} else if (scheduled) {
				handler.removeCallbacks(this);
			}
		}
	}
}
