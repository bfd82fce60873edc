/*
 * Builds one feed section as a fragment: a titled container with one card per topic item of a
 * content group. Each card has an image, section title and subtitle links, a like button, and
 * share and open actions. newInstance keeps the group's items in a field. onCreateView builds or
 * reuses the section holder, binds the topic cards in item order, then loads like counts for all
 * of them and fills the buttons on the handler a moment later. Card holders are matched by their
 * rank among topic items, so a SectionHolder given through setSectionHolder lets cards carry over
 * between fragment instances. As an Observer it reports each card that lies inside the visible
 * bounds given by a Rect, and like toggles go to the listener and to analytics.
 */
package com.ralmetec.dailycuriosity.feed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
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
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentGroupApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.DeepLinks;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.LikesManager;
import com.ralmetec.dailycuriosity.util.TagManager;
import com.ralmetec.dailycuriosity.view.FeedCardView;
import com.ralmetec.dailycuriosity.view.ShareButton;
import com.ralmetec.dailycuriosity.view.SmarterButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class TopicFeedFragment extends BaseFeedFragment implements
        SmarterButton.OnCountClickListener,
        Observer {
    public static final String TAG = "f";

    /**
     * Pairs the section's root view with the card holders built for it. A null list starts empty.
     * A non-null list is used as is, so holders added here also appear in the caller's list.
     */
    public static class SectionHolder {
        public ViewGroup root;
        public ViewGroup sectionLayout;
        public List<TopicCardHolder> cards;

        public SectionHolder(ViewGroup rootView, List<TopicCardHolder> holders) {
            root = rootView;
            sectionLayout = (ViewGroup)root.findViewById(R.id.feed_section_layout);
            if (holders != null) {
                cards = holders;
            } else {
                cards = new ArrayList<>();
            }
            applyPadding();
        }

        /**
         * Removes only the bottom padding of the section layout and keeps the other three sides as
         * inflated.
         */
        private void applyPadding() {
            sectionLayout.setPadding(
                    sectionLayout.getPaddingLeft(),
                    sectionLayout.getPaddingTop(),
                    sectionLayout.getPaddingRight(),
                    0);
        }
    }

    /**
     * index is the card's place in the fragment's items list, counting every content type. It is
     * rewritten when the holder is reused, and update uses it to look up the viewed item.
     */
    public static class TopicCardHolder {
        public FeedCardView card;
        public TextView sectionTitle;
        public TextView sectionSubtitle;
        public TextView subtitleLink;
        public CardView cardView;
        public ImageView image;
        public TextView title;
        public SmarterButton smarterButton;
        public ShareButton shareButton;
        public int index;

        public TopicCardHolder(FeedCardView feedCard, int cardIndex) {
            card = feedCard;
            sectionTitle = (TextView)card.findViewById(R.id.feed_group_section_title);
            sectionSubtitle = (TextView)card.findViewById(R.id.feed_group_section_subtitle);
            subtitleLink = (TextView)card.findViewById(R.id.feed_group_section_subtitle_link);
            cardView = (CardView)card.findViewById(R.id.topic_card_view);
            image = (ImageView)card.findViewById(R.id.topic_card_image);
            title = (TextView)card.findViewById(R.id.topic_card_title);
            smarterButton = (SmarterButton)card.findViewById(R.id.topic_card_smarter_button);
            shareButton = (ShareButton)card.findViewById(R.id.btn_topic_card_share);

            index = cardIndex;

            applyLayout();
        }

        /**
         * The card width is the short screen side minus one margin. On a tablet whose short side
         * is wider than the image's max width, the card takes that max width instead; otherwise
         * the image's max width is set to the card width. Example: a phone with a 1080 px short
         * side and a 40 px margin gives a width of 1040 for both. The cast requires the card to
         * have been inflated against a LinearLayout parent.
         */
        private void applyLayout() {
            Resources res = card.getContext().getResources();
            int screenWidth = AppConfig.screenShortSide;
            int margin = res.getDimensionPixelSize(R.dimen.feed_daily_topic_card_margin);
            int maxWidthSpec = screenWidth - margin;

            if (AppConfig.isTablet && screenWidth > image.getMaxWidth()) {
                maxWidthSpec = image.getMaxWidth();
            } else {
                image.setMaxWidth(maxWidthSpec);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)card.getLayoutParams();
            params.setMargins(0, 0, 0, margin);
            params.width = maxWidthSpec;
            params.gravity = Gravity.CENTER;
            card.setLayoutParams(params);
            card.setSnapToTarget(0);
            card.postInvalidate();
        }
    }

    /**
     * Every new batch of like counts is appended here. As a CopyOnWriteArrayList, it lets
     * iteration work on a snapshot while a batch is being added.
     */
    private final CopyOnWriteArrayList<ContentApi.RecommendCountItem> recommendCounts = new CopyOnWriteArrayList<>();
    /**
     * Set only in newInstance and not saved in the arguments. When it is null, onCreateView hides
     * the container.
     */
    private List<ContentApi.ContentItem> items;
    private SectionHolder sectionHolder;
    /**
     * The section's place in the feed, read from the arguments and passed to every listener call
     * and refId.
     */
    private int position;
    private String groupRef;
    private FeedFragmentListener listener;

    /**
     * Title, subtitle, groupRef and position go into the arguments Bundle, while the group's items
     * go straight into a field.
     */
    public static TopicFeedFragment newInstance(ContentGroupApi group, String title, String subtitle, String groupRef, int position) {
        TopicFeedFragment fragment = new TopicFeedFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        args.putString("groupRef", groupRef);
        args.putInt("position", position);

        fragment.setArguments(args);
        fragment.items = group.contentItems;
        return fragment;
    }

    public TopicFeedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A holder given through setSectionHolder is kept, along with its root and cards. Only
        // when there is none is the section layout inflated.
        if (sectionHolder == null) {
            sectionHolder = new SectionHolder(
                    (ViewGroup) inflater.inflate(R.layout.feed_featured_fragment, container, false),
                    null);
        }

        // The section root becomes the container, so cards are added to it and its visibility is
        // set here.
        this.container = sectionHolder.root;

        ViewGroup titleLayout = sectionHolder.sectionLayout;

        if (titleLayout != null) {
            // An empty title hides the whole title layout.
            if (!TextUtils.isEmpty(title)) {
                TextView sectionTitle = (TextView)titleLayout.findViewById(R.id.feed_section_title_layout);

                sectionTitle.setText(title);
                titleLayout.setVisibility(View.VISIBLE);
            } else {
                titleLayout.setVisibility(View.GONE);
            }
        }

        if (this.items != null) {
            int seq = 0;
            ArrayList<String> ids = new ArrayList<>();

            // seq counts every item, not only topics, so each card's index matches its item's
            // place in items. Items of other content types get no card and no id.
            for (ContentApi.ContentItem item : this.items) {
                View card = null;

                if ("topic".equals(item.content.contentType)) {
                    card = bindTopicCard(item, seq);
                    ids.add(item.content.a9Id);
                }

                // A reused card may still be attached from an earlier view, and addView throws for
                // a view that already has a parent.
                if (card != null && card.getParent() == null) {
                    this.container.addView(card);
                }

                seq++;
            }

            // ids holds one a9Id for each topic card, in order, so the i-th count belongs to the
            // i-th topic card.
            LikesManager.getInstance().loadTopicCounts(ids, new LikesManager.LikeListenerAdapter<ContentApi>() {

                @Override
                public void onCountsLoaded(final List<ContentApi.RecommendCountItem> items, boolean isNewData) {
                    // Nothing happens while the fragment is detached. The posted task checks
                    // isAdded again because the fragment can leave before it runs, and
                    // onDestroyView clears any pending post.
                    if (items != null && isNewData && !isDetached()) {
                        recommendCounts.addAll(items);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    int i = 0;
                                    int size = items.size();
                                    // Counts are matched to holders by order: the i-th holder that
                                    // has a like button gets items.get(i). Example: with three
                                    // topic cards and counts c0, c1 and c2, card 0 gets c0, card 1
                                    // gets c1 and card 2 gets c2. i still advances when a holder's
                                    // tag is null, which keeps later holders aligned.
                                    for (TopicCardHolder holder : sectionHolder.cards) {
                                        if (holder.smarterButton != null && i < size) {
                                            TopicApi topic = (TopicApi)holder.smarterButton.getTag();
                                            if (topic != null) {
                                                holder.smarterButton.setItem(items.get(i), topic.slug, topic.contentType);
                                                holder.smarterButton.setVisibility(View.VISIBLE);
                                            }
                                            i++;
                                        }
                                    }
                                }
                            }
                        }, 1);
                    }
                }
            });

            // The divider is added only for a section that has items.
            if (showDivider) {
                addBottomDivider(inflater, container);
            }

            this.container.setVisibility(View.VISIBLE);
        } else {
            this.container.setVisibility(View.GONE);
        }

        return this.container;
    }

    @Override
    public void onDestroyView() {
        // Drops the pending count update so it cannot reach views that are being destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    protected void readArguments(Bundle args) {
        groupRef = args.getString("groupRef");
        position = args.getInt("position");
    }

    /**
     * Hides every card of the given holder. bindTopicCard makes visible again only the cards it
     * rebinds, so extra cards from a longer earlier section stay hidden. It has to be called
     * before onCreateView to affect the holder used there.
     */
    public void setSectionHolder(SectionHolder sectionHolder) {
        this.sectionHolder = sectionHolder;
        if (this.sectionHolder != null) {
            for (TopicCardHolder holder : this.sectionHolder.cards) {
                holder.card.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Has to be set before onCreateView, because click handlers are attached only when a listener
     * exists at bind time.
     */
    public void setListener(FeedFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Reuses the holder in this topic card's slot when one exists; otherwise it inflates a new card
     * and appends its holder.
     */
    private View bindTopicCard(ContentApi.ContentItem item, final int index) {
        // item.content must be a TopicApi, otherwise this cast throws.
        final TopicApi content = (TopicApi)item.content;

        TopicCardHolder cache = null;
        // slot counts the topic items before index, so the n-th topic card reuses the n-th holder.
        // Example: items topic, video, topic give the third item (index 2) slot 1, which reuses
        // the second holder if one exists.
        int slot = 0;
        for (int k = 0; k < index; k++) {
            if ("topic".equals(items.get(k).content.contentType)) {
                slot++;
            }
        }
        if (sectionHolder.cards.size() > slot) {
            cache = sectionHolder.cards.get(slot);
            cache.index = index;
        }

        if (cache == null) {
            FeedCardView v = (FeedCardView)LayoutInflater
                .from(getActivity())
                .inflate(R.layout.feed_topic_card, container, false);
            cache = new TopicCardHolder(v, index);
            sectionHolder.cards.add(cache);
        }

        final ViewGroup cardContent = cache.card;
        final ImageView image = cache.image;
        final TextView sectionTitle = cache.sectionTitle;
        final TextView sectionSubtitle = cache.sectionSubtitle;
        final TextView subtitleLink = cache.subtitleLink;

        final TextView title = cache.title;

        String sourceKey = ImageLoader.prefixedKey("topic-card", content.id);

        // This load writes straight into the image and is neither tagged nor cancelled on a later
        // bind.
        ImageLoader.LoadImageTask loadTask = new ImageLoader.LoadImageTask(context, image, 4);
        loadTask.execute(content.getPreferredCardImageUrl(), sourceKey);

        // This bottom margin replaces the one that applyLayout set on a new holder.
        int margin = context.getResources().getDimensionPixelSize(R.dimen.topic_card_marginBottom);

        image.setImageBitmap(null);

        // the section title stays visible only when the title or the subtitle carries a link
        boolean hasLink = false;
        if (!TextUtils.isEmpty(item.title)) {
            sectionTitle.setText(item.title);
            sectionTitle.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(item.titleUrl)) {
                final String link = item.titleUrl;
                sectionTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(link);
                    }
                });
                hasLink = true;
            } else {
                sectionTitle.setOnClickListener(null);
            }
        } else {
            sectionTitle.setVisibility(View.GONE);
            sectionTitle.setOnClickListener(null);
        }

        // Both subtitle views get the same text. With a URL only the link view is shown; without
        // one only the plain subtitle view is shown.
        int subtitleVisibility = View.GONE;
        if (!TextUtils.isEmpty(item.subtitle)) {
            subtitleLink.setText(item.subtitle);
            sectionSubtitle.setText(item.subtitle);
            subtitleVisibility = View.VISIBLE;
            if (!TextUtils.isEmpty(item.subtitleUrl)) {
                final String link = item.subtitleUrl;
                subtitleLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(link);
                    }
                });

                subtitleVisibility = View.GONE;
                subtitleLink.setVisibility(View.VISIBLE);
                hasLink = true;
            } else {
                subtitleLink.setVisibility(View.GONE);
            }
            sectionSubtitle.setVisibility(subtitleVisibility);
        } else {
            sectionSubtitle.setVisibility(View.GONE);
            subtitleLink.setVisibility(View.GONE);
        }

        cache.sectionTitle.setVisibility(hasLink ? View.VISIBLE : View.GONE);

        title.setText(content.getTitle());

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)cardContent.getLayoutParams();
        params.setMargins(0, 0, 0, margin);
        params.gravity = Gravity.CENTER;
        cardContent.setLayoutParams(params);

        // Tags the card view with "topic".
        cardContent.setTag("topic");

        SmarterButton smarterButton = (SmarterButton) cache.smarterButton;
        // The tag gives onLikeChanged and the count callback the topic. The button stays hidden
        // until counts arrive.
        smarterButton.setTag(content);
        smarterButton.setVisibility(View.INVISIBLE);
        smarterButton.setOnSmarterButtonClickedListener(this);

        if (listener != null) {
            // The open click goes on cardView rather than the outer card. index is the item's
            // place in items.
            cache.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemOpened(content, position, index);
                }
            });

            cache.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemShared(content, position, index);
                }
            });
        }
        // Needed because setSectionHolder hides every reused card.
        cardContent.setVisibility(View.VISIBLE);

        return cardContent;
    }

    private void openLink(String link) {
        // The link, with its prefix stripped by DeepLinks, is parsed into an Intent's extras.
        // Video and topic links open TopicActivity with the dl__ value copied into a "video" or
        // "topic" extra, and video wins when both are present. Namespace tag links go through
        // TagManager. Anything else opens nothing.
        Activity activity = getActivity();

        String strippedPath = DeepLinks.stripLinkPrefix(link);
        Intent i = new Intent();
        DeepLinks.parseIntentInto(i, strippedPath);

        if (DeepLinks.hasVideoExtra(i) || DeepLinks.hasTopicExtra(i)) {
            i.setClass(activity, TopicActivity.class);
            if (DeepLinks.hasVideoExtra(i)) {
                i.putExtra("video", i.getStringExtra("dl__video"));
            } else {
                i.putExtra("topic", i.getStringExtra("dl__topic"));
            }
        } else if (DeepLinks.hasNamespaceTagExtra(i)) {
            i = TagManager.getInstance().createNamedTagIntent(activity, i.getStringExtra("namespaceTag"), i.getStringExtra("namespace"));
        } else {
            i = null;
        }

        if (i != null) {
            activity.startActivity(i);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        if ((o == null) || !(o instanceof Rect)) {
            return;
        }
        Rect rect = (Rect) o;

        float dividerHeight = rect.top;
        float threshold = dividerHeight * 0.85f;
        float windowHeight = rect.bottom;
        float thresholdDown = windowHeight * 1.15f;
        int fromContainerTop = rect.top + container.getTop();

        if (!isAdded() || sectionHolder == null || sectionHolder.cards.isEmpty()) {
            return;
        }

        for (TopicCardHolder holder : sectionHolder.cards) {
            int top = fromContainerTop + holder.card.getTop();
            int visibleHeight = top + holder.card.getHeight();

            if (top >= threshold && visibleHeight <= thresholdDown) {
                if (listener != null && holder.index < items.size()) {
                    ContentApi content = items.get(holder.index).content;
                    listener.onItemViewed(content, position, holder.index);
                }
            }
        }

    }

    @Override
    public void onLikeChanged(SmarterButton button, boolean active) {
        TopicApi topic = (TopicApi) button.getTag();

        if (topic == null) {
            return;
        }

        if (listener != null) {
            listener.onItemSaved((TopicApi) button.getTag(), position, 0);
        }
        String refId = "/"+groupRef+"/offset/"+position+"/"+0;

        if (active) {
            CuriosityAnalytics.getInstance(context).trackContentLiked(topic, refId, groupRef, false);
        } else {
            CuriosityAnalytics.getInstance(context).trackContentUnliked(topic, refId, groupRef, false);
        }
    }

    /**
     * Viewed, opened and shared events carry the card's index in items as rowOffset. Saved events
     * always carry 0.
     */
    public interface FeedFragmentListener {
        void onItemViewed(ContentApi content, int position, int rowOffset);
        void onItemOpened(ContentApi content, int position, int rowOffset);
        void onItemShared(ContentApi content, int position, int rowOffset);
        void onItemSaved(ContentApi content, int position, int rowOffset);
    }


}
