/*
 * Lists the videos the user has liked as rows with a thumbnail, title, watch count and duration
 * under a results header. The base fragment drives setupAdapter and getRemoteFeedData, and
 * ProfileVideoAdapter builds header, progress-footer and video rows by view type. Each bind
 * cancels the row's running thumbnail task, starts a new BitmapWorkerTask for the bound item and
 * stores it in the ImageView's tag. Tapping a row opens the watch screen.
 */
package com.ralmetec.dailycuriosity.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.Session;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.ContentUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;

public class VideoProfileTabFragment extends BaseProfileTabFragment {

    public static final String CONTENT_TYPE = "video";

    public static VideoProfileTabFragment newInstance() {
        VideoProfileTabFragment profileFragment = new VideoProfileTabFragment();

        Bundle args = new Bundle();
        args.putString("contentType", CONTENT_TYPE);
        profileFragment.setArguments(args);
        return profileFragment;
    }

    @Override
    protected void setupAdapter() {
        mRecyclerView.setAdapter(new ProfileVideoAdapter(mContext));
    }

    @Override
    protected void getRemoteFeedData(int cursor) {
        String slug = Session.get().getUser().getAnalyticsId();
        // The user's analytics id is the slug; the cursor and 25 are passed through, and results
        // arrive in mContentResultsCallback.
        CuriosityClient.getApiV3Service().getProfileContentLikedFeed(slug, CONTENT_TYPE, cursor, 25, mContentResultsCallback);
    }

    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public boolean onBackPressed() {
        // This tab has nothing of its own to unwind, so back is never consumed here.
        return false;
    }

    class ProfileVideoAdapter extends BaseProfileTabFragment.BaseContentAdapter {

        public ProfileVideoAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((BaseProfileTabFragment.ViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createContentViewHolder(parent, viewType);
        }

        @Override
        public ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
            // viewType 1 is the header, 2 the progress footer, and anything else a video row. The
            // shared header shows the mFeedResultsTotal value from when this holder was created.
            if (viewType == 1) {
                TextView resultsTitleView = (TextView) mFeedHeaderItem.findViewById(R.id.profile_tab_results_header_title);
                TextView resultsSortView = (TextView) mFeedHeaderItem.findViewById(R.id.profile_tab_results_header_sort);
                resultsTitleView.setText(FormatUtils.formatWithCommas(mFeedResultsTotal));
                resultsSortView.setVisibility(View.GONE);

                return new HeaderViewHolder(mFeedHeaderItem, resultsTitleView, resultsSortView);

            } else if (viewType == 2) {
                return new ProgressBarViewHolder(mFeedProgressBarItem);
            }

            // else its a normal viewholder
            ViewGroup rowView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.search_tab_results_video_row, parent, false);

            // Create the row's view items
            ImageView rowImageView = (ImageView) rowView.findViewById(R.id.search_tab_results_video_row_image);
            TextView rowTitleView = (TextView) rowView.findViewById(R.id.search_tab_results_video_row_title);
            TextView rowSubtitleView = (TextView) rowView.findViewById(R.id.search_tab_results_video_row_views);
            TextView rowDurationView = (TextView) rowView.findViewById(R.id.search_tab_results_video_row_duration);

            // Tapping a row builds a watch intent for the video and starts it.
            return new VideoViewHolder(rowView, rowImageView, rowTitleView, rowSubtitleView, rowDurationView, new OnFeedContentItemClickListener() {
                @Override
                public void onClick(ContentApi contentItem, int position) {
                    Intent i = ContentUtils.getInstance(context).buildWatchIntent(contentItem, null, 0);
                    startActivity(i);
                }
            });
        }

        @Override
        public void bindViewHolder(ViewHolder viewHolder, int position) {
            // Header and footer rows are filled in createContentViewHolder.
            if (viewHolder == null || isHeaderPosition(position) || isFooterPosition(position)) {
                return;
            }
            final ImageView imageView = viewHolder.imageView;
            // The old bitmap is cleared first, so a recycled row shows its placeholder color
            // rather than the previous video's image.
            imageView.setImageBitmap(null);

            // Placeholder background color by position until the image loads.
            imageView.setBackgroundColor(FormatUtils.getTiledColor(position));

            // Cancel any task still loading into this ImageView.
            ImageUtils.BitmapWorkerTask currentWorkerTask = (ImageUtils.BitmapWorkerTask) viewHolder.imageView.getTag();
            // A running task for this view is cancelled on every bind, even when it was loading
            // the same video, and a new load always starts below.
            if (currentWorkerTask != null && currentWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
                currentWorkerTask.cancel(true);
            }
            ContentApi contentItem = getItem(position);
            // A null item leaves the row with only its placeholder color.
            if (contentItem == null) {
                return;
            }
            viewHolder.setData(contentItem, position);
            viewHolder.titleView.setText(contentItem.getTitle());

            String imageCacheKey = ImageUtils.getNetworkCacheKey("search-video", contentItem.id);

            ImageUtils.BitmapWorkerTask workerTask = new ImageUtils.BitmapWorkerTask(context, null, 4);
            workerTask.setMinDownloadDelay(1L);
            workerTask.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                @Override
                public void onBitmapWorkerTaskPostExecute(ImageView view, Bitmap bitmap) {
                    // Only success is handled; a failed load leaves its task in the tag until the
                    // next bind replaces it.
                    if (isAdded() && bitmap != null) {
                        // Task was successful. Clear the tag and set the bitmap.
                        imageView.setTag(null);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
            // Cast to VideoApi, so every item in this adapter must be a video; the same reference
            // supplies the thumbnail URL and the duration.
            VideoApi videoItem = (VideoApi) contentItem;
            workerTask.execute(videoItem.getSmallThumbnailUrl(), imageCacheKey);
            imageView.setTag(workerTask);

            // The subtitle shows the item's youtube watched count; the duration text comes from
            // getDuration through millisecondsToTime.
            viewHolder.subtitleView.setText(FormatUtils.formatWithCommas(contentItem.analytics.youtube.watched));
            ((VideoViewHolder) viewHolder).durationView.setText(FormatUtils.millisecondsToTime(videoItem.getDuration()));
        }

        /**
         * Row holder that adds the duration view to the base holder's image, title, subtitle and
         * click listener.
         */
        public class VideoViewHolder extends ViewHolder
                implements View.OnClickListener {
            protected TextView durationView;

            public VideoViewHolder(View itemView, ImageView imageView,
                                   TextView titleView, TextView viewsView, TextView durationView,
                                   OnFeedContentItemClickListener clickListener) {
                super(itemView, imageView, titleView, viewsView,clickListener);
                this.durationView = durationView;
            }
        }

    }

}
