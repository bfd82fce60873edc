/*
 * Builds a list module of related videos. newInstance takes the title, position and embedded
 * related-video list from a content item, and onCreateView inflates one row per video under the
 * title, each showing a thumbnail, title and provider label. Clicking a row first notifies the
 * host through OnDetailRelatedVideosClickedListener, then starts a watch activity for that video.
 * When there are no related videos, or the list is empty, the module is hidden instead.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.EmbeddedRelatedVideos;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.ContentUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;

public class DetailRelatedVideosFragment extends DetailFragmentImpl {

    public static final String TAG = "DetailRelatedVideosFragment";

    /**
     * Host callback assigned in onAttach; the click handler checks it for null before using it.
     */
    private OnDetailRelatedVideosClickedListener listener;
    private EmbeddedRelatedVideos relatedVideos;

    public static DetailRelatedVideosFragment newInstance(final ContentApi.ContentItem contentItem,
                                                          final int contentPostion) {
        final DetailRelatedVideosFragment fragment = new DetailRelatedVideosFragment();
        fragment.mContentTitle = contentItem.getTitle();
        // The content is cast directly, so a content item whose content is not an
        // EmbeddedRelatedVideos throws ClassCastException here.
        fragment.relatedVideos = (EmbeddedRelatedVideos) contentItem.content;
        fragment.mContentPosition = contentPostion;
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.detail_related_videos_fragment, null, false);

        // All three checks are needed: a null wrapper, a null list and an empty list each fall
        // through to the else branch, which hides the module.
        if (relatedVideos != null && relatedVideos.contentItems != null && !relatedVideos.contentItems.isEmpty()) {
            final Resources resources = mContext.getResources();

            setContentTitleView();

            // Add video rows
            final LayoutInflater layoutInflater = inflater;
            int rowIndex = 1;

            for (final ContentApi.ContentItem contentItem : relatedVideos.contentItems) {
                // Each embedded item's content is cast to VideoApi, and this final local is
                // captured by the click listener below, so each row opens its own video.
                final VideoApi video = (VideoApi) contentItem.content;

                // Configure the row.
                final LinearLayout rowLayout = (LinearLayout) layoutInflater.inflate(R.layout.detail_related_videos_row, null, false);

                final ImageView thumbnailImageView = (ImageView) rowLayout.findViewById(R.id.detail_related_videos_row_thumbnail);
                // Each row starts its own BitmapWorkerTask for its ImageView, given the thumbnail
                // URL and a key built from the "video" prefix and the video.
                final String thumbnailCacheKey = ImageUtils.getCacheKey("video", video);

                (new ImageUtils.BitmapWorkerTask(mContext, thumbnailImageView, 4)).execute(video.getThumbnailUrl(), thumbnailCacheKey);

                setTextViewText(rowLayout, R.id.detail_related_videos_row_title, video.getTitle());
                // The provider title is formatted into the provider_label string and rendered
                // through Html.fromHtml, so markup in that resource is shown as styled text.
                setTextViewText(rowLayout, R.id.detail_related_videos_row_source,
                        Html.fromHtml(resources.getString(R.string.provider_label, video.getProvider().title)));

                // Handle row click.
                rowLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {

                        if (listener != null) {

                            // The host is told first, and the watch activity is started whether or
                            // not a listener is set.
                            listener.onRelatedVideoClicked(video);
                        }

                        final Intent intent = ContentUtils.getInstance(mContext).buildWatchIntent(video, null, -1);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when mContext is
                        // not an Activity; setFlags also replaces any flags the built intent
                        // carried.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);

                    }
                });
                // Starting at index 1 keeps child 0 of the layout on top, and each new row goes
                // below the previous one. Rows therefore keep their order: items A, B, C appear as A, B, C.
                mRootView.addView(rowLayout, rowIndex++);
            }

            // Dropping alpha to zero before making the root visible and animating to 1 gives a
            // fade-in; setListener(null) clears any listener left on the view's animator.
            mRootView.setAlpha(0f);
            mRootView.setVisibility(View.VISIBLE);
            mRootView.animate().alpha(1f).setListener(null);

        } else {
            // GONE rather than INVISIBLE, so the empty module takes no space in the detail layout.
            mRootView.setVisibility(View.GONE);
        }

        return mRootView;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.

        try {
            listener = (OnDetailRelatedVideosClickedListener) activity;

        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement OnDetailRelatedVideosClickedListener");
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            listener = (OnDetailRelatedVideosClickedListener) context;

        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                + " must implement OnDetailRelatedVideosClickedListener");
        }
    }

    /**
     * Callback interface.
     */
    public interface OnDetailRelatedVideosClickedListener {

        /**
         * Receives the clicked row's video before the watch activity is launched.
         */
        void onRelatedVideoClicked(VideoApi video);
    }
}
