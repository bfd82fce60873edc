/*
 * Builds the bottom action bar of a topic or video detail page, holding a share button and a
 * "smarter" count button. onCreateView inflates and styles the bar and binds the share button at
 * once, then posts loadSmarterButton through the inherited handler to run 500 ms later. That
 * method shows a count from the LikesManager cache right away; otherwise it hides the button and
 * asks LikesManager for one count, choosing topic or video counts by content type. The host
 * activity must be a TopicActivity, because the bar and both buttons send their clicks to it and
 * the casts fail for any other activity.
 */
package com.ralmetec.dailycuriosity.detail;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.util.LikesManager;
import com.ralmetec.dailycuriosity.view.ShareButton;
import com.ralmetec.dailycuriosity.view.SmarterButton;

import java.util.ArrayList;
import java.util.List;

public class ActionBarFragment extends BaseDetailFragment {
    public static final String TAG = ActionBarFragment.class.getSimpleName();

    private ShareButton shareButton;
    private SmarterButton smarterButton;

    private ContentApi api;

    /**
     * The content is kept in a field, not in the arguments; only the position travels in the
     * Bundle.
     */
    public static ActionBarFragment newInstance(ContentApi api, int position) {
        ActionBarFragment fragment = new ActionBarFragment();

        Bundle args = new Bundle();
        args.putInt("index", position);
        fragment.setArguments(args);
        fragment.api = api;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            index = getArguments().getInt("index");
        }
        contentView = (ViewGroup) inflater.inflate(R.layout.bottom_share, null);
        int padding = contentView.getPaddingTop();
        // Only the sides are halved: a layout left padding of 32 px gives 16 px left and right,
        // while the top padding is kept for both top and bottom.
        int paddingSide = contentView.getPaddingLeft() / 2;
        // Gives each inflated bar its own generated id, since the layout is inflated without a
        // parent.
        contentView.setId(View.generateViewId());
        ViewCompat.setElevation(contentView, 1);
        contentView.setOnClickListener((TopicActivity) getActivity());
        contentView.setBackgroundResource(R.drawable.detail_actionbar_background);

        // This runs after the default background is set, so a dark theme replaces it with black.
        if (isDarkTheme()) {
            contentView.setBackgroundResource(android.R.color.black);
        }

        contentView.setPadding(paddingSide, padding, paddingSide, padding);
        bindShareButton();
        contentView.setVisibility(View.VISIBLE);

        // Give this a little bit of delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSmarterButton();
            }
        }, 500);
        return contentView;
    }

    /**
     * Needs contentView and api to be set, which onCreateView has done before it posts this call.
     */
    private void loadSmarterButton() {
        smarterButton = (SmarterButton) contentView.findViewById(R.id.btn_bottom_share_smarter);
        smarterButton.setOnSmarterButtonClickedListener((TopicActivity) getActivity());

        if (isDarkTheme()) {
            smarterButton.setCountTextColor(ContextCompat.getColor(context, R.color.lightest_gray));
        }

        final String contentType = api.contentType;
        // The cache is looked up by id and content type, while the network requests below are
        // keyed by a9Id.
        ContentApi.RecommendCountItem cachedCount = LikesManager.getInstance().getCountByType(api.id, contentType);
        if (cachedCount != null) {
            smarterButton.setItem(cachedCount, api.slug, contentType);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the bar does not reflow when
            // the count arrives.
            smarterButton.setVisibility(View.INVISIBLE);
            // Only the content type "topic" loads topic counts; every other type goes to the video
            // counts.
            if (contentType.equals("topic")) {
                LikesManager.getInstance().loadTopicCounts(new ArrayList<String>() {{
                    add(api.a9Id);
                }}, new LikesManager.LikeListenerAdapter<ContentApi>() {
                    @Override
                    public void onCountsLoaded(List<ContentApi.RecommendCountItem> items, boolean success) {
                        // Only the first item is used and the success flag is not read; a null or
                        // empty result leaves the button invisible.
                        if (items != null && !items.isEmpty()) {
                            smarterButton.setItem(items.get(0), api.slug, contentType);
                            smarterButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                LikesManager.getInstance().loadVideoCounts(new ArrayList<String>() {{
                    add(api.a9Id);
                }}, new LikesManager.LikeListenerAdapter<ContentApi>() {
                    @Override
                    public void onCountsLoaded(List<ContentApi.RecommendCountItem> items, boolean success) {
                        if (items != null && !items.isEmpty()) {
                            smarterButton.setItem(items.get(0), api.slug, contentType);
                            smarterButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only the label colour changes for the dark theme.
     */
    private void bindShareButton() {
        shareButton = (ShareButton) contentView.findViewById(R.id.btn_bottom_share);
        shareButton.setOnClickListener((TopicActivity) getActivity());

        if (isDarkTheme()) {
            shareButton.setLabelTextColor(ContextCompat.getColor(context, R.color.lightest_gray));
        }
    }
}
