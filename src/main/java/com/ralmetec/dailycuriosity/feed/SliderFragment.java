/*
 * Shows a horizontally scrolling row of subject cards, one per tag item, with an optional title
 * and a trailing "See more" card. setupViews runs from onCreateView. It sets up the title, asks
 * FollowingUtils for the follow state of every item id, and, once the API answers, posts addCards
 * to the inherited handler. Each card reads its follow state from the FollowingUtils cache, so
 * cards are built only after that lookup. Tapping a card opens that tag's feed and logs the click
 * under sliderRef. Tapping the title or the See more card turns titleLink into an activity intent.
 */
package com.ralmetec.dailycuriosity.feed;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TagFeedActivity;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.util.FollowingUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.IntentUtils;
import com.ralmetec.dailycuriosity.util.TagUtils;
import com.ralmetec.dailycuriosity.util.ThreadUtils;
import com.ralmetec.dailycuriosity.view.FollowButton;

import java.util.ArrayList;
import java.util.List;

public class SliderFragment extends BaseFeedFragment {
    public static final String TAG = SliderFragment.class.getSimpleName();

    public final static String ARG_TITLE = "sliderTitle";
    public final static String ARG_LINK = "sliderTitleLink";
    /**
     * The one key that both newInstance and readArguments use.
     */
    public final static String ARG_REF = "sliderRef";

    /**
     * Held only in the field set by newInstance; a null or empty list means setupViews never
     * requests follow state and no cards are added.
     */
    private List<ContentApi.ContentItem> contentItems;

    // Views
    private HorizontalScrollView scrollView;
    private TextView titleView;

    /**
     * Filled in readArguments and passed as the first argument of onNavItemClicked when a card is
     * tapped.
     */
    private String sliderRef;

    public static SliderFragment newInstance(String title, String ref, List<ContentApi.ContentItem> contentItems) {
        return newInstance(title, null, ref, contentItems);
    }
    public static SliderFragment newInstance(String title, String titleLink, String ref, List<ContentApi.ContentItem> contentItems) {
        SliderFragment f = new SliderFragment();
        Bundle arguments = new Bundle();

        arguments.putString("title", title);
        arguments.putString("titleLink", titleLink);
        arguments.putString(ARG_REF, ref);
        f.setArguments(arguments);
        f.contentItems = contentItems;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupViews and the card builders find their views inside this inflated root, so it must
        // be assigned first.
        this.container = (ViewGroup) inflater.inflate(R.layout.feed_slider_fragment, container, false);

        setupViews();

        return this.container;
    }

    @Override
    protected void readArguments(Bundle args) {
        // The base class reads its values first; args is dereferenced without a null check.
        super.readArguments(args);
        sliderRef = args.getString(ARG_REF);
    }

    private void setupViews() {
        titleView = (TextView) container.findViewById(R.id.feed_slider_title);
        // There are three outcomes: with a title and a link, the title is shown and clickable.
        // With a title and no link, a child SectionTitleFragment shows it and the wrapper is
        // hidden. With no title, the wrapper is hidden.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(FormatUtils.fromHtml(title));
            if (!TextUtils.isEmpty(titleLink)) {
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSectionLink();
                    }
                });
            } else {
                // commitAllowingStateLoss commits even after the fragment's state has been saved,
                // and accepts that this change may be lost on restore.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.feed_slider_title_fragment, SectionTitleFragment.newInstance(title))
                        .commitAllowingStateLoss();
                container.findViewById(R.id.feed_slider_title_wrapper).setVisibility(View.GONE);
            }
        } else {
            container.findViewById(R.id.feed_slider_title_wrapper).setVisibility(View.GONE);
        }

        scrollView = (HorizontalScrollView) container.findViewById(R.id.feed_slider_scrollview);

        if (contentItems != null && !contentItems.isEmpty()) {
            // One id per item, in item order; duplicates are kept.
            List<String> keys = new ArrayList<>();
            for (ContentApi.ContentItem item : contentItems) {
                keys.add(item.content.id);
            }
            FollowingUtils.getInstance().getFollowingForIds(keys, true,  new FollowingUtils.SimpleOnFollowingAdapter() {
                @Override
                public void onGetFollowingForIds(List<ContentApi.FollowingItem> followingItems, boolean fromApi) {
                    // A callback with fromApi false adds nothing, and nothing is added once the
                    // fragment is detached.
                    if (fromApi && !isDetached()) {
                        // Card building is posted to handler rather than run inside the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // An item that is not a TagApi, for example, makes the cast in
                                    // addCards throw, and the catch then hides the slider rather
                                    // than letting the error escape.
                                    addCards();
                                } catch (Exception e) {
                                    // if adding cards fails, for whatever reason, just hide the fragment
                                    if (container != null) {
                                        container.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void onTagClicked(TagApi tag) {
        // The tag intent starts first, and then the click is logged.
        startActivity(TagUtils.getInstance().buildTagIntent(context, tag));

        // log slider item clicked
        String link = tag.namespace + "_" + tag.name + "_grid_member";
        EventLogger.getInstance(context).onNavItemClicked(sliderRef, link);
    }

    private void openSectionLink() {
        Intent intent = new Intent();
        // String.replace removes every occurrence of the prefix, not just a leading one, before
        // the path is parsed into the intent.
        IntentUtils.parsePath(intent, titleLink.replace("curiosity://", ""));
        // Checked in the order video, topic, subject; the first match sets the target activity and
        // copies the parsed extra into the key that activity is given. If none matches, the intent
        // is started as parsePath left it.
        if (IntentUtils.isVideoIntent(intent)) {
            intent.setClass(context, TopicActivity.class);
            intent.putExtra("video", intent.getStringExtra("dl__video"));
        } else if (IntentUtils.isTopicIntent(intent)) {
            intent.setClass(context, TopicActivity.class);
            intent.putExtra("topic", intent.getStringExtra("dl__topic"));
        } else if (IntentUtils.isSubjectIntent(intent)) {
            intent.setClass(context, TagFeedActivity.class);
            intent.putExtra("tagName", intent.getStringExtra("namespaceTag"));
        }
        startActivity(intent);
    }

    private void addCards() {
        // The scroll view's first child is the row that holds the cards; this local shadows the
        // container field, while the card builders still inflate against the fragment root.
        ViewGroup container = (ViewGroup) scrollView.getChildAt(0);

        for (ContentApi.ContentItem contentItem : contentItems) {
            // Assumes every item is a TagApi; any other type throws, and the catch in setupViews
            // hides the slider.
            View card = createSubjectCard((TagApi) contentItem.content);
            container.addView(card);
        }
        // The See more card is appended last and only when a link exists, the same condition that
        // makes the title clickable.
        if (!TextUtils.isEmpty(titleLink)) {
            View seeMoreCard = createSeeMoreCard();
            container.addView(seeMoreCard);
        }

        // postInvalidate requests a redraw and may be called from any thread.
        container.postInvalidate();
    }

    private View createSubjectCard(final TagApi tag) {
        CardView card = (CardView) LayoutInflater.from(getActivity()).inflate(R.layout.subject_card, container, false);
        ImageView imageView = (ImageView) card.findViewById(R.id.subject_card_image);
        TextView textView = (TextView) card.findViewById(R.id.subject_card_title);
        final FollowButton followButton = (FollowButton) card.findViewById(R.id.subject_card_follow_button);

        String imageCacheKey = ImageUtils.getCacheKey("tag", tag.id);
        ImageUtils.BitmapWorkerTask task = new ImageUtils.BitmapWorkerTask(context, imageView, 4);
        task.setMinDownloadDelay(1L);
        task.executeOnExecutor(ThreadUtils.getExecutor(), tag.getThumbnailUrl(), imageCacheKey);
        // Setting the width to the view's minimum height makes the image square, so the layout
        // must define a minimum height.
        imageView.getLayoutParams().width = imageView.getMinimumHeight(); // adjust card width to be square
        imageView.setTag(task);
        textView.setText(tag.getLabel());

        FollowingUtils followingUtils = FollowingUtils.getInstance();
        // Reads only the FollowingUtils cache; with no entry for this tag id, the follow button is
        // hidden.
        final ContentApi.FollowingItem followingItem = followingUtils.getFollowsFromCache(tag.id);
        if (followingItem != null) {
            followButton.setVisibility(View.VISIBLE);
            followButton.setState(followingItem);
            followButton.setFollowButtonListener(new FollowButton.OnFollowListener() {
                @Override
                public void onFollowChanged(FollowButton followButton, boolean willFollow) {
                    if (willFollow) {
                        EventLogger.getInstance(context).onContentFollowed(tag, "/discover", null);
                    } else {
                        EventLogger.getInstance(context).onContentUnfollowed(tag, "/discover", null);
                    }
                }
            });
        } else {
            followButton.setVisibility(View.GONE);
        }

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTagClicked(tag);
            }
        });

        int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_base_2x);
        // Left and bottom margins only, so the gap between neighbouring cards is one margin; the
        // See more card also gets a right margin, so the row ends with spacing.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = margin;
        layoutParams.bottomMargin = margin;
        card.setLayoutParams(layoutParams);
        return card;
    }

    private View createSeeMoreCard() {
        CardView card = (CardView) LayoutInflater.from(getActivity()).inflate(R.layout.see_more_card, container, false);
        TextView textView = (TextView) card.findViewById(R.id.see_more_card_title);

        textView.setText(FormatUtils.fromHtml("<b>See more</b>"));
        textView.setBackgroundColor(Color.DKGRAY);

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSectionLink();
            }
        });
        int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_base_2x);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.bottomMargin = margin;
        card.setLayoutParams(layoutParams);

        return card;
    }
}
