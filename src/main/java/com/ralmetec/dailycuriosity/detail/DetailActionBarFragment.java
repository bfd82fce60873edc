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
import com.ralmetec.dailycuriosity.util.RecommendsUtils;
import com.ralmetec.dailycuriosity.view.ShareButton;
import com.ralmetec.dailycuriosity.view.SmarterButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom action bar for one content item, holding a share button and a smarter button.
 */
public class DetailActionBarFragment extends DetailFragmentImpl {
    public static final String TAG = DetailActionBarFragment.class.getSimpleName();

    private ShareButton shareButton;
    private SmarterButton smarterButton;

    private ContentApi api;

    /**
     * Only the position goes into the argument bundle, under "index". The content object is kept
     * in a field.
     */
    public static DetailActionBarFragment newInstance(ContentApi api, int position) {
        DetailActionBarFragment fragment = new DetailActionBarFragment();

        Bundle args = new Bundle();
        args.putInt("index", position);
        fragment.setArguments(args);
        fragment.api = api;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            mContentPosition = getArguments().getInt("index");
        }
        mRootView = (ViewGroup) inflater.inflate(R.layout.bottom_share, null);
        // The top padding is reused for the bottom. The side padding is halved, so a left padding
        // of 32 gives 16 on each side.
        int padding = mRootView.getPaddingTop();
        int paddingSide = mRootView.getPaddingLeft() / 2;
        mRootView.setId(View.generateViewId());
        ViewCompat.setElevation(mRootView, 1);
        // The hosting activity must be a TopicActivity, or this cast throws ClassCastException.
        mRootView.setOnClickListener((TopicActivity) getActivity());
        mRootView.setBackgroundResource(R.drawable.detail_actionbar_background);

        // This must come after the drawable background so that the dark theme replaces it.
        if (isThemeDark()) {
            mRootView.setBackgroundResource(android.R.color.black);
        }

        mRootView.setPadding(paddingSide, padding, paddingSide, padding);
        bindShareButton();
        mRootView.setVisibility(View.VISIBLE);

        // Give this a little bit of delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSmarterButton();
            }
        }, 500);
        return mRootView;
    }

    /**
     * A cached count is shown at once. Otherwise the button stays INVISIBLE, keeping its space,
     * until a lookup returns a non-null list. A null list leaves it hidden. The cache is keyed by
     * id and content type, but the lookup sends a9Id.
     */
    private void loadSmarterButton() {
        smarterButton = (SmarterButton) mRootView.findViewById(R.id.btn_bottom_share_smarter);
        smarterButton.setOnSmarterButtonClickedListener((TopicActivity) getActivity());

        if (isThemeDark()) {
            smarterButton.setCountTextColor(ContextCompat.getColor(mContext, R.color.lightest_gray));
        }

        final String contentType = api.contentType;
        ContentApi.RecommendCountItem cachedCount = RecommendsUtils.getInstance().getCachedLikesById(api.id, contentType);
        if (cachedCount != null) {
            smarterButton.setSmarterItem(cachedCount, api.slug, contentType);
        } else {
            smarterButton.setVisibility(View.INVISIBLE);
            // Only "topic" uses the topic lookup. Every other content type goes through the video
            // lookup.
            if (contentType.equals("topic")) {
                RecommendsUtils.getInstance().getTopicLikesByIds(new ArrayList<String>() {{
                    add(api.a9Id);
                }}, new RecommendsUtils.SimpleRecommendsListener<ContentApi>() {
                    @Override
                    public void onGetRecommendsForIds(List<ContentApi.RecommendCountItem> items, boolean stale) {
                        if (items != null) {
                            smarterButton.setSmarterItem(items.get(0), api.slug, contentType);
                            smarterButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                RecommendsUtils.getInstance().getVideoLikesByIds(new ArrayList<String>() {{
                    add(api.a9Id);
                }}, new RecommendsUtils.SimpleRecommendsListener<ContentApi>() {
                    @Override
                    public void onGetRecommendsForIds(List<ContentApi.RecommendCountItem> items, boolean stale) {
                        if (items != null) {
                            smarterButton.setSmarterItem(items.get(0), api.slug, contentType);
                            smarterButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    private void bindShareButton() {
        shareButton = (ShareButton) mRootView.findViewById(R.id.btn_bottom_share);
        shareButton.setOnClickListener((TopicActivity) getActivity());

        if (isThemeDark()) {
            shareButton.setLabelTextColor(ContextCompat.getColor(mContext, R.color.lightest_gray));
        }
    }
}
