/*
 * Builds a horizontally scrolling row of tag cards for the feed, with an optional heading and a
 * trailing "See more" card. newInstance puts the title, link and slider reference in the arguments
 * but keeps the item list in a plain field. onCreateView inflates the layout, and bindViews sets
 * up the heading and then asks FollowManager for the follow state of the items' content ids. Cards
 * are built by addCards, posted to the handler, only when that callback reports a refresh and the
 * fragment is still attached. Tapping a card opens its tag and records a navigation click under
 * sliderRef; the heading and the See more card open the titleLink deep link.
 */
package com.ralmetec.dailycuriosity.feed;

import android.content.Intent;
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

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TagFeedActivity;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.DeepLinks;
import com.ralmetec.dailycuriosity.util.FollowManager;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.TagManager;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.view.FollowButton;

import java.util.ArrayList;
import java.util.List;

public class FeedSliderFragment extends BaseFeedFragment {

    public static final String TAG = "";
    /**
     * Held only in memory and not in the arguments Bundle, so a fragment recreated by the system
     * has null items and shows no cards.
     */
    private List<ContentApi.ContentItem> items;
    private HorizontalScrollView scrollView;
    /**
     * Read from the arguments and used as the source label when tag clicks are tracked.
     */
    private String sliderRef;
    private TextView titleView;

    public static FeedSliderFragment newInstance(String title, String titleLink, String sliderRef,
                                                 List<ContentApi.ContentItem> sliderItems) {
        FeedSliderFragment fragment = new FeedSliderFragment();

        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("titleLink", titleLink);
        args.putString("sliderRef", sliderRef);
        fragment.setArguments(args);
        fragment.items = sliderItems;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is stored in the inherited container field, which bindViews and both
        // card builders read.
        this.container = (ViewGroup) inflater.inflate(R.layout.feed_slider_fragment, container, false);
        bindViews();
        return this.container;
    }

    @Override
    protected void readArguments(Bundle args) {
        // Keeps the base class's argument handling and adds the one extra key, "sliderRef".
        super.readArguments(args);
        sliderRef = args.getString("sliderRef");
    }

    private void bindViews() {
        titleView = (TextView) container.findViewById(R.id.feed_slider_title);

        // There are three cases. A linked title stays in the inline heading view and opens the
        // deep link on tap. An unlinked title is shown by a child FeedSectionTitleFragment, and
        // the inline wrapper is hidden. With no title, the wrapper is hidden.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(TextFormats.fromHtml(title));
            if (!TextUtils.isEmpty(titleLink)) {
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDeepLink();
                    }
                });
            } else {
                // commitAllowingStateLoss lets the transaction run even after the state has been
                // saved, at the cost of possibly losing it.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.feed_slider_title_fragment, FeedSectionTitleFragment.newInstance(title))
                        .commitAllowingStateLoss();
                container.findViewById(R.id.feed_slider_title_wrapper).setVisibility(View.GONE);
            }
        } else {
            container.findViewById(R.id.feed_slider_title_wrapper).setVisibility(View.GONE);
        }

        this.scrollView = (HorizontalScrollView) container.findViewById(R.id.feed_slider_scrollview);
        // With no items, nothing is fetched and the row stays empty.
        if (items != null && !items.isEmpty()) {
            // The content id of each item is collected so its follow state is fetched before cards
            // exist; createTagCard later reads that state through getFollowingItem.
            List<String> ids = new ArrayList<>();
            for (ContentApi.ContentItem item : items) {
                ids.add(item.content.id);
            }
            FollowManager.getInstance().fetchFollowingsExcludingCached(ids, true, new FollowManager.NoOpFollowCallback() {
                @Override
                public void onFollowingsLoaded(List<ContentApi.FollowingItem> items, boolean isRefreshed) {
                    // The callback's items parameter shadows the field, and addCards reads the
                    // field. Cards are built only on a refreshed result while the fragment is
                    // attached.
                    if (isRefreshed && !isDetached()) {
                        // addCards touches views, so it runs through the inherited handler instead
                        // of directly inside the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    addCards();
                                } catch (Exception e) {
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

    private void openTag(TagApi tag) {
        Intent intent = TagManager.getInstance().createTagIntent(context, tag);
        startActivity(intent);
        // The analytics label joins namespace and name; for example, namespace "topic" and name
        // "space" give "topic_space_grid_member".
        String name = tag.namespace + "_" + tag.name + "_grid_member";
        CuriosityAnalytics.getInstance(context).trackNavigationClick(sliderRef, name);
    }

    private void openDeepLink() {
        Intent intent = new Intent();
        DeepLinks.parseIntentInto(intent, titleLink.replace("curiosity://", ""));
        // The checks run in the order video, topic, namespace tag, and the first match picks the
        // target activity and its extra. If none match, the intent is started with whatever
        // DeepLinks.parseIntentInto put into it.
        if (DeepLinks.hasVideoExtra(intent)) {
            intent.setClass(context, TopicActivity.class);
            intent.putExtra("video", intent.getStringExtra("dl__video"));
        } else if (DeepLinks.hasTopicExtra(intent)) {
            intent.setClass(context, TopicActivity.class);
            intent.putExtra("topic", intent.getStringExtra("dl__topic"));
        } else if (DeepLinks.hasNamespaceTagExtra(intent)) { // opens the tag feed
            intent.setClass(context, TagFeedActivity.class);
            intent.putExtra("tagName", intent.getStringExtra("namespaceTag"));
        }

        startActivity(intent);
    }

    private void addCards() {
        // Cards go into the scroll view's first child, which the layout must supply as a
        // ViewGroup, since a HorizontalScrollView holds a single direct child.
        ViewGroup linearLayout = (ViewGroup) this.scrollView.getChildAt(0);
        for (ContentApi.ContentItem item : items) {
            // Every item is cast to TagApi; any other content type throws here, and the posted
            // Runnable then hides the slider.
            linearLayout.addView(createTagCard((TagApi) item.content));
        }
        // The See more card goes last, and only when there is a link for it to open.
        if (!TextUtils.isEmpty(titleLink)) {
            linearLayout.addView(createSeeMoreCard());
        }
        linearLayout.postInvalidate();
    }

    private View createTagCard(final TagApi tag) {

        CardView cardView = (CardView) LayoutInflater.from(getActivity()).inflate(R.layout.subject_card, container, false);
        ImageView imageView = (ImageView) cardView.findViewById(R.id.subject_card_image);
        TextView textView = (TextView) cardView.findViewById(R.id.subject_card_title);
        FollowButton followButton = (FollowButton) cardView.findViewById(R.id.subject_card_follow_button);

        // The cache key is joined from "tag" and the tag id, so each tag's thumbnail is cached
        // under its own key.
        String imageCacheKey = ImageLoader.joinKey("tag", tag.id);
        ImageLoader.LoadImageTask imageTask =
                new ImageLoader.LoadImageTask(context, imageView, 4);
        imageTask.setMinDelay(1L);
        imageTask.executeOnExecutor(BackgroundExecutor.getExecutor(), tag.getThumbnailUrl(), imageCacheKey);
        // The width is set equal to the view's minimum height, so the thumbnail is laid out with
        // that fixed width.
        imageView.getLayoutParams().width = imageView.getMinimumHeight();
        // The load task is kept as the view's tag, which ties the in-flight load to this image
        // view.
        imageView.setTag(imageTask);

        textView.setText(tag.getLabel());

        // Follow state comes from FollowManager's cache, which the fetch in bindViews filled. With
        // no entry, the follow button is hidden.
        ContentApi.FollowingItem followingItem = FollowManager.getInstance().getFollowingItem(tag.id);
        if (followingItem != null) {
            followButton.setVisibility(View.VISIBLE);
            followButton.setState(followingItem);
            followButton.setFollowButtonListener(new FollowButton.OnFollowListener() {
                @Override
                public void onFollowChanged(FollowButton followButton, boolean isFollowed) {
                    // Follow and unfollow are both tracked with "/discover" as the source path.
                    if (isFollowed) {
                        CuriosityAnalytics.getInstance(context).trackContentFollowed(tag, "/discover", null);
                    } else {
                        CuriosityAnalytics.getInstance(context).trackContentUnfollowed(tag, "/discover", null);
                    }
                }
            });
        } else {
            followButton.setVisibility(View.GONE);
        }

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTag(tag);
            }
        });

        // Tag cards get only left and bottom margins. The See more card below also adds a right
        // margin, because it ends the row.
        int marginSmall = context.getResources().getDimensionPixelSize(R.dimen.margin_base_2x);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = marginSmall;
        lp.bottomMargin = marginSmall;
        cardView.setLayoutParams(lp);
        return cardView;
    }

    private View createSeeMoreCard() {
        CardView cardView = (CardView) LayoutInflater.from(getActivity()).inflate(R.layout.see_more_card,
                container, false);
        TextView textView = (TextView) cardView.findViewById(R.id.see_more_card_title);
        textView.setText(TextFormats.fromHtml("<b>See more</b>"));
        textView.setBackgroundColor(0xff444444);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeepLink();
            }
        });
        int marginSmall = context.getResources().getDimensionPixelSize(R.dimen.margin_base_2x);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = marginSmall;
        lp.rightMargin = marginSmall;
        lp.bottomMargin = marginSmall;
        cardView.setLayoutParams(lp);
        return cardView;
    }
}
