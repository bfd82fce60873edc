/*
 * Renders one feed section as a vertical stack of topic cards, reusing card holders kept in a
 * ViewHolder that can be passed between fragment instances. newInstance puts the title, subtitle,
 * group ref and position into the arguments and hands the content items straight to the fragment.
 * onCreateView builds or refreshes a card for each "topic" item, then asks RecommendsUtils for
 * like counts and fills the cards' SmarterButtons through the handler once they arrive. update
 * takes the scroll window as a Rect from an Observable and reports cards inside a widened band as
 * viewed. Card clicks, share clicks and like changes go to the OnCardFeedClickListener, and like
 * changes are also sent to EventLogger.
 */
package com.ralmetec.dailycuriosity.feed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentGroupApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.IntentUtils;
import com.ralmetec.dailycuriosity.util.RecommendsUtils;
import com.ralmetec.dailycuriosity.util.TagUtils;
import com.ralmetec.dailycuriosity.util.ThreadUtils;
import com.ralmetec.dailycuriosity.view.FeedCardView;
import com.ralmetec.dailycuriosity.view.ShareButton;
import com.ralmetec.dailycuriosity.view.SmarterButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observer supplies update for scroll-driven view tracking, and OnCountClickListener supplies
 * onLikeChanged for the like buttons on the cards.
 */
public class FeaturedFragment extends BaseFeedFragment implements SnappableFeedFragment,
        SmarterButton.OnCountClickListener, Observer {

    public static final String TAG = FeaturedFragment.class.getSimpleName();

    public static final String ARG_REF = "groupRef";
    public static final String ARG_POSITION = "position";

    /**
     * Set only by newInstance and not stored in the arguments, so an instance built through the
     * empty constructor has null here and onCreateView hides the section.
     */
    private List<ContentApi.ContentItem> contentItems;

    /**
     * Survives repeated onCreateView calls, and may be injected through setViewHolder; when
     * present, its root and card holders are reused instead of inflated again.
     */
    private ViewHolder viewHolder;

    private String groupRef;

    /**
     * The group's position in the feed, read back from the arguments; passed as groupOffset to the
     * listener and embedded in like-event paths.
     */
    private int position;

    /**
     * Receives each batch of like counts returned by the recommends lookup; the copy-on-write list
     * lets the callback append without external locking.
     */
    private final CopyOnWriteArrayList<ContentApi.RecommendCountItem> recommendCounts = new CopyOnWriteArrayList<>();

    private OnCardFeedClickListener cardFeedClickListener;

    /**
     * Android re-creates fragments through a public no-argument constructor, so all setup goes
     * through newInstance instead.
     */
    @SuppressWarnings("UnusedDeclaration")
    public FeaturedFragment() {
    }

    /**
     * Shortcut that takes the section title and subtitle from the group itself.
     */
    public static FeaturedFragment newInstance(ContentGroupApi api, String groupRef, int position) {
        return newInstance(api, api.title, api.subtitle, groupRef, position);
    }

    /**
     * Ref and position use the ARG_ keys that readArguments reads back; the content items are not
     * parcelled and live only on this instance.
     */
    public static FeaturedFragment newInstance(ContentGroupApi api, String groupTitle, String groupSubtitle, String groupRef, int position) {
        FeaturedFragment fragment = new FeaturedFragment();
        Bundle args = new Bundle();
        args.putString("title", groupTitle);
        args.putString("subtitle", groupSubtitle);
        args.putString(ARG_REF, groupRef);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        fragment.contentItems = api.contentItems;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the section root only the first time; later passes refill the cards already
        // held.
        if (viewHolder == null) {
            final ViewGroup insertPoint = (ViewGroup) inflater.inflate(R.layout.feed_featured_fragment, container, false);
            viewHolder = new ViewHolder(insertPoint, null);
        }

        // The inherited container becomes the holder's root, so cards and the divider are added to
        // it and it is what this method returns.
        this.container = viewHolder.itemView;

        // The header shows only for a non-empty title and is collapsed with GONE otherwise, so it
        // takes no space.
        if (viewHolder.titleView != null) {
            if (!TextUtils.isEmpty(title)) {
                TextView titleView = (TextView) viewHolder.titleView.findViewById(R.id.feed_section_title_layout);
                titleView.setText(title);
                viewHolder.titleView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleView.setVisibility(View.GONE);
            }
        }

        if (contentItems != null) {
            ArrayList<String> contentIds = new ArrayList<>();
            // Counts every item, not only topics. Example: items [topic, video, topic] give the
            // topic cards offsets 0 and 2 and add two ids to contentIds, while the video item gets
            // no view.
            int position = 0;
            for (ContentApi.ContentItem contentItem : contentItems) {
                View contentView = null;
                if ("topic".equals(contentItem.content.contentType)) {
                    contentView = buildTopicCard(contentItem, position);
                    contentIds.add(contentItem.content.a9Id);
                }

                // Reused cards are already attached from an earlier pass, and adding a view that
                // has a parent throws IllegalStateException, so only newly inflated cards are
                // added.
                if (contentView != null && contentView.getParent() == null) {
                    this.container.addView(contentView);
                }

                position++;
            }

            // A single lookup returns the like counts for all topic ids collected above; the
            // callback ignores failed or empty results and results that arrive after the fragment
            // is detached.
            RecommendsUtils.getInstance().getTopicLikesByIds(contentIds, new RecommendsUtils.SimpleRecommendsListener<ContentApi>() {
                @Override
                public void onGetRecommendsForIds(final List<ContentApi.RecommendCountItem> items, boolean success) {
                    if (items != null && success && !isDetached()) {
                        recommendCounts.addAll(items);
                        // Going through the handler lets onDestroyView cancel the pending update
                        // with removeCallbacksAndMessages, and isAdded is checked again when it
                        // runs.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    // Counts are matched to cards by order: the n-th holder that
                                    // has a smarter button gets the n-th returned item. Example:
                                    // three holders and two items leave the third button
                                    // INVISIBLE.
                                    int numItems = items.size();
                                    int itemOffset = 0;
                                    for (FeedCardViewHolder topicHolder : viewHolder.childViews) {
                                        if (topicHolder.smarterButton != null
                                                && itemOffset < numItems) {
                                            // The tag is the TopicApi set in buildTopicCard, and
                                            // it supplies the slug and content type that setItem
                                            // needs.
                                            TopicApi topicApi = (TopicApi) topicHolder.smarterButton.getTag();
                                            if (topicApi != null) {
                                                // it's dangerous to rely on the ordering here
                                                topicHolder.smarterButton.setItem(
                                                        items.get(itemOffset),
                                                        topicApi.slug,
                                                        topicApi.contentType);
                                                topicHolder.smarterButton.setVisibility(View.VISIBLE);
                                            }
                                            // Advances even when the tag is null, so a holder
                                            // without a topic still uses up one count.
                                            itemOffset++;
                                        }
                                    }
                                }
                            }
                        }, 1);
                    }
                }
            });

            if (showDivider) {
                addBottomDivider(inflater, container);
            }

            this.container.setVisibility(View.VISIBLE);
        } else {
            // No content items: the whole section collapses to GONE.
            this.container.setVisibility(View.GONE);
        }

        return this.container;
    }

    @Override
    public void onDestroyView() {
        // Drops the pending like-count update so it cannot touch card views after they are torn
        // down.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    protected void readArguments(Bundle arguments) {
        // Restores the group ref and position that newInstance wrote.
        groupRef = arguments.getString(FeaturedFragment.ARG_REF);
        position = arguments.getInt(FeaturedFragment.ARG_POSITION);
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Hides every existing card; buildTopicCard makes visible only the ones it refreshes, so cards
     * beyond the new item count stay hidden.
     */
    public void setViewHolder(ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        if (this.viewHolder != null) {
            for (FeedCardViewHolder holder : this.viewHolder.childViews) {
                holder.itemView.setVisibility(View.GONE);
            }
        }
    }

    public void setOnCardFeedClickListener(OnCardFeedClickListener cardFeedClickListener) {
        this.cardFeedClickListener = cardFeedClickListener;
    }

    /**
     * Gets or creates the holder at itemOffset, binds the topic's image, header, title, like
     * button and click handlers, and returns the card root for onCreateView to attach.
     */
    private View buildTopicCard(final ContentApi.ContentItem contentItem, final int itemOffset) {

        final TopicApi topic = (TopicApi) contentItem.content;

        FeedCardViewHolder temp = null;
        // Example: with two holders and itemOffset 2, no holder exists yet, so a new card is
        // inflated and appended at index 2.
        if (viewHolder.childViews.size() > itemOffset) {
            temp = viewHolder.childViews.get(itemOffset);
        }

        if (temp == null) {
            // The card is inflated against container, so it receives the LinearLayout params that
            // configureLayout and the cast below depend on.
            temp = new FeedCardViewHolder((FeedCardView) LayoutInflater.from(getActivity()).inflate(R.layout.feed_topic_card, container, false), itemOffset);
            viewHolder.childViews.add(temp);
        }

        final FeedCardViewHolder holder = temp;

        final ViewGroup itemView = holder.itemView;
        final ImageView imageView = holder.imageView;
        final TextView titleView = holder.titleView;
        final TextView subtitleView = holder.subtitleView;
        final TextView subtitleLinkView = holder.subtitleLinkView;
        final TextView textView = holder.textView;

        // The image cache key is derived from the topic id, so each topic's card image has its own
        // cache entry.
        String cacheKey = ImageUtils.getNetworkCacheKey("topic-card", topic.id);
        (new ImageUtils.BitmapWorkerTask(context, imageView, 4)).execute(topic.getPreferredCardImageUrl(), cacheKey);

        // The header is shown only when the title or the subtitle has a link. Example: a title
        // without titleUrl and no subtitle leaves this false, so the header is hidden again even
        // though the title was set VISIBLE.
        boolean hasTitle = false;
        Resources res = context.getResources();

        int margin = res.getDimensionPixelSize(R.dimen.topic_card_marginBottom);

        // Clears the bitmap from whatever topic this reused card showed before.
        imageView.setImageBitmap(null);

        if (!TextUtils.isEmpty(contentItem.title)) {
            titleView.setText(contentItem.title);
            titleView.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(contentItem.titleUrl)) {
                hasTitle = true;

                final String url = contentItem.titleUrl;

                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(url);
                    }
                });
            } else {
                // Cleared so a reused card does not keep a link from its previous item.
                titleView.setOnClickListener(null);
            }

        } else {
            titleView.setVisibility(View.GONE);
            titleView.setOnClickListener(null);
        }

        // A subtitle with a URL shows the clickable link view and hides the plain one; without a
        // URL, the plain view shows instead.
        if (!TextUtils.isEmpty(contentItem.subtitle)) {
            subtitleView.setText(contentItem.subtitle);
            subtitleLinkView.setText(contentItem.subtitle);
            if (!TextUtils.isEmpty(contentItem.subtitleUrl)) {
                hasTitle = true;

                final String url = contentItem.subtitleUrl;

                subtitleLinkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(url);
                    }
                });

                subtitleLinkView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleLinkView.setVisibility(View.GONE);
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
            subtitleLinkView.setVisibility(View.GONE);
        }

        holder.titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);

        textView.setText(topic.getTitle());

        // The cast requires LinearLayout params, which the card has because it was inflated with
        // container as its parent.
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) itemView.getLayoutParams();
        lparams.setMargins(0, 0, 0, margin);
        lparams.gravity = Gravity.CENTER;
        itemView.setLayoutParams(lparams);

        itemView.setTag("topic");

        SmarterButton smarterButton = holder.smarterButton;

        smarterButton.setTag(topic);
        // INVISIBLE keeps the button's space in the layout, so the card does not change size when
        // the like counts arrive and show it.
        smarterButton.setVisibility(View.INVISIBLE);
        smarterButton.setOnSmarterButtonClickedListener(this);

        // Card and share clicks are wired only when a listener was set before this card was built.
        if (cardFeedClickListener != null) {
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cardFeedClickListener.onCardClicked(topic, position, itemOffset);
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cardFeedClickListener.onShareClicked(topic, position, itemOffset);
                }
            });
        }

        itemView.setVisibility(View.VISIBLE);

        return itemView;
    }

    /**
     * Builds a separate video card that is not added to the section here; the image load runs on
     * the shared ThreadUtils executor and is keyed by the video id.
     */
    public View buildVideoView(VideoApi video) {

        LinearLayout root = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.video_card, container, false);

        ImageView image = (ImageView) root.findViewById(R.id.video_card_image);
        TextView title = (TextView) root.findViewById(R.id.video_card_title);

        String cacheKey = ImageUtils.getCacheKey("video", video.id);
        ImageUtils.BitmapWorkerTask task = new ImageUtils.BitmapWorkerTask(context, image, 4);

        task.executeOnExecutor(ThreadUtils.getExecutor(), video.getPreferredImageUrl(), cacheKey);

        title.setText(video.getTitle());

        Resources res = context.getResources();
        int margin = res.getDimensionPixelSize(R.dimen.margin_base_2x);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(0, 0, 0, margin);
        root.setLayoutParams(lparams);
        root.setTag("video");

        return root;
    }

    /**
     * Turns a link into an in-app screen. Video and topic paths open TopicActivity with the id
     * copied from the dl__ extra, subject paths open a tag screen, and any other path does
     * nothing.
     */
    private void openUrl(String url) {

        Activity activity = getActivity();

        String path = IntentUtils.stripPathFromUri(url);
        Intent intent = new Intent();

        IntentUtils.parsePath(intent, path);

        if (IntentUtils.isVideoIntent(intent) || IntentUtils.isTopicIntent(intent)) {
            intent.setClass(activity, TopicActivity.class);
            if (IntentUtils.isVideoIntent(intent)) {
                intent.putExtra("video", intent.getStringExtra("dl__video"));
            } else {
                intent.putExtra("topic", intent.getStringExtra("dl__topic"));
            }
        } else if (IntentUtils.isSubjectIntent(intent)) {
            intent = TagUtils.getInstance().buildTagIntent(activity, intent.getStringExtra("namespaceTag"), intent.getStringExtra("namespace"));
        } else {
            // Unrecognised links are dropped rather than opened elsewhere.
            intent = null;
        }

        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    @Override
    public void update(Observable o, Object arg) {

        // Only Rect arguments are handled; the Rect gives the top and bottom of the current scroll
        // window.
        if (arg != null && arg instanceof Rect) {

            Rect rect = (Rect) arg;

            // add some leeway to the calculations for prefetching
            float percentageCoefficient = .85F;
            // Widens the window by 15% on each side. Example: top 1000 and bottom 2000 give a band
            // from 850 to 2300, so a card spanning 900 to 1400 counts as viewed.
            float scrollingOriginPrevious = ((float) rect.top) * percentageCoefficient;

            percentageCoefficient = 1.15F;
            float scrollingOriginPost = ((float) rect.bottom) * percentageCoefficient;

            int y = container.getTop();
            // A card's top is computed as rect.top plus the section's top plus the card's top
            // inside the section.
            int offset = rect.top + y;
            boolean visible = isAdded();

            // Every card inside the band is reported on each update, so the listener can receive
            // the same card more than once.
            if (visible && viewHolder != null && !viewHolder.childViews.isEmpty()) {

                int top, bottom, index;
                for (FeedCardViewHolder holder : viewHolder.childViews) {

                    top = offset + holder.itemView.getTop();
                    bottom = top + holder.itemView.getHeight();

                    // if the view is inside the prefetch-threshold
                    if (top >= scrollingOriginPrevious && bottom <= scrollingOriginPost) {

                        index = holder.position;

                        // Holders can outnumber the current items after a holder swap, so indexes
                        // past the list are skipped.
                        if (index < contentItems.size() && cardFeedClickListener != null) {
                            ContentApi contentApi = contentItems.get(index).content;
                            cardFeedClickListener.onCardViewed(contentApi, position, index);
                        }
                    }
                }
            }
        }
    }

    /**
     * The like path has the form /groupRef/offset/position/0. Example: ref "daily" at position 3
     * gives "/daily/offset/3/0", and itemOffset is passed as 0.
     */
    @Override
    public void onLikeChanged(SmarterButton button, boolean selected) {

        TopicApi topic = (TopicApi) button.getTag();

        if (topic != null) {

            if (cardFeedClickListener != null) {
                cardFeedClickListener.onSmarterClicked((TopicApi) button.getTag(), position, 0);
            }

            String path = "/" + groupRef + "/offset/" + position + "/" + 0;

            if (selected) {
                EventLogger.getInstance(context).onContentLiked(topic, path, groupRef, false);
            } else {
                EventLogger.getInstance(context).onContentUnliked(topic, path, groupRef, false);
            }
        }
    }

    /**
     * Caches the views of one topic card together with its item offset in the group; the card is
     * sized once, when the holder is built.
     */
    public static class FeedCardViewHolder {
        public FeedCardView itemView;
        public int position;
        public CardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView subtitleLinkView;
        public ImageView imageView;
        public TextView textView;
        public SmarterButton smarterButton;
        public ShareButton shareButton;

        public FeedCardViewHolder(FeedCardView itemView, int position) {
            this.itemView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.feed_group_section_title);
            subtitleView = (TextView) itemView.findViewById(R.id.feed_group_section_subtitle);
            subtitleLinkView = (TextView) itemView.findViewById(R.id.feed_group_section_subtitle_link);
            cardView = (CardView) itemView.findViewById(R.id.topic_card_view);
            imageView = (ImageView) itemView.findViewById(R.id.topic_card_image);
            textView = (TextView) itemView.findViewById(R.id.topic_card_title);
            smarterButton = (SmarterButton) itemView.findViewById(R.id.topic_card_smarter_button);
            shareButton = (ShareButton) itemView.findViewById(R.id.btn_topic_card_share);
            this.position = position;
            configureLayout();
        }

        /**
         * Example: a phone with a 1080 px short side and a 32 px margin gives a card width of
         * 1048, and the image max width is also set to 1048. A tablet with a 1600 px short side
         * and an image max width of 1200 keeps 1200.
         */
        private void configureLayout() {
            Resources res = itemView.getContext().getResources();

            int width = AppConfig.screenShortSide;

            int pixelOffset = res.getDimensionPixelSize(R.dimen.feed_daily_topic_card_margin);

            if (!AppConfig.isTablet || width <= imageView.getMaxWidth()) {
                width -= pixelOffset;
                // set maxWidth unless a tablet screen is wider than it
                imageView.setMaxWidth(width);
            } else {
                width = imageView.getMaxWidth();
            }

            // Relies on params already attached at inflation with a LinearLayout parent.
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) itemView.getLayoutParams();
            lparams.setMargins(0, 0, 0, pixelOffset);
            lparams.width = width;
            lparams.gravity = Gravity.CENTER;
            itemView.setLayoutParams(lparams);
            itemView.setSnapToTarget(0);
            itemView.postInvalidate();
        }
    }

    /**
     * Holds a section root and its card holders so a later fragment instance can take them over
     * through setViewHolder.
     */
    public static class ViewHolder {
        public ViewGroup itemView;
        public ViewGroup titleView;
        public List<FeedCardViewHolder> childViews;

        public ViewHolder(ViewGroup itemView, List<FeedCardViewHolder> childViews) {
            this.itemView = itemView;
            titleView = (ViewGroup) itemView.findViewById(R.id.feed_section_layout);
            if (childViews != null) {
                this.childViews = childViews;
            } else {
                this.childViews = new ArrayList<>();
            }
            setupTitlePadding();
        }

        /**
         * Zeroes only the header's bottom padding and keeps the other sides.
         */
        private void setupTitlePadding() {
            titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop(), titleView.getPaddingRight(), 0);
        }
    }

    /**
     * groupOffset is the fragment's position in the feed; itemOffset is the card's index within
     * the group.
     */
    public interface OnCardFeedClickListener {
        public void onCardViewed(ContentApi contentApi, int groupOffset, int itemOffset);

        public void onCardClicked(ContentApi contentApi, int groupOffset, int itemOffset);

        public void onSmarterClicked(ContentApi contentApi, int groupOffset, int itemOffset);

        public void onShareClicked(ContentApi contentApi, int groupOffset, int itemOffset);
    }
}
