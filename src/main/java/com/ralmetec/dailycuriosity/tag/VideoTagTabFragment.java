/*
 * Lists a tag's videos as rows, each with a thumbnail, title, view count and duration, paging 25
 * at a time through the tag content feed filtered to videos and ordered by the current sort.
 * setupAdapter loads the video sort options and resets the offset before attaching the adapter,
 * and getRemoteFeedData sends mFeedSort with every page request. The adapter builds a header that
 * shows the total and the sort label, a progress row, and VideoViewHolder rows. On each bind a row
 * cancels any running thumbnail load and starts a new one. Tapping a row opens the watch screen
 * for that video.
 */
package com.ralmetec.dailycuriosity.tag;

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
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.ContentUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;

import java.util.Arrays;
import java.util.Locale;

public class VideoTagTabFragment extends BaseTagTabFragment {
    /**
     * Used as the feed's content filter, as the contentType argument and as the singular header
     * label.
     */
    public static final String CONTENT_TYPE = "video";


    /**
     * Only the content type and tag id go into the arguments; no tag name or namespace is needed
     * by this tab.
     */
    public static VideoTagTabFragment newInstance(String tagId) {
        VideoTagTabFragment fragment = new VideoTagTabFragment();

        Bundle args = new Bundle();
        args.putString("contentType", CONTENT_TYPE);
        args.putString("tagId", tagId);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    protected void setupAdapter() {
        populateSortOptions("sort_videos_params");

        // Resetting the offset makes the new adapter's listing start from the first page rather
        // than continue an earlier position.
        mFeedOffset = 0;        // clear offset
        mRecyclerView.setAdapter(new TagTopicAdapter(mContext));
    }


    @Override
    protected void getRemoteFeedData(int offset) {
        // The current sort is sent with every request, so later pages follow a changed mFeedSort;
        // 25 is the page size.
        CuriosityClient.getApiV3Service().getTagContentFeed(mTagId, CONTENT_TYPE, mFeedSort, offset, 25, mContentResultsCallback);
    }


    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }


    private class TagTopicAdapter extends TagContentAdapter {
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindContentViewHolder((ViewHolder) holder, position);
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createContentViewHolder(parent, viewType);
        }


        TagTopicAdapter(Context context) {
            super(context);
        }


        @Override
        public ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                TextView title = (TextView) mFeedHeaderItem.findViewById(R.id.search_tab_results_header_title);
                TextView sort = (TextView) mFeedHeaderItem.findViewById(R.id.search_tab_results_header_sort);

                // For example, a total of 1 reads "1 video", and any other total uses the videos
                // string.
                String videos = mFeedResultsTotal == 1 ? CONTENT_TYPE : context.getString(R.string.videos);

                title.setText(FormatUtils.formatWithCommas(mFeedResultsTotal) + " " + videos);
                // The label is the entry in mFeedSortTypes at the index where mFeedSort sits in
                // mFeedSortValues. mFeedSort must be one of those values, or indexOf returns -1
                // and the lookup throws.
                sort.setText(String.format(Locale.US, "by %s", mFeedSortTypes[Arrays.asList(mFeedSortValues).indexOf(mFeedSort)]));
                sort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSortClicked();
                    }
                });

                return new HeaderViewHolder(mFeedHeaderItem, title, sort);
            }
            else if (viewType == 2) {
                return new ProgressBarViewHolder(mFeedProgressBarItem);
            }

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.search_tab_results_video_row, parent, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.search_tab_results_video_row_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.search_tab_results_video_row_title);
            TextView subtitleView = (TextView) itemView.findViewById(R.id.search_tab_results_video_row_views);
            TextView durationView = (TextView) itemView.findViewById(R.id.search_tab_results_video_row_duration);

            // Content rows use VideoViewHolder so that bindContentViewHolder can reach the
            // duration view; bind casts every content holder to this type.
            return new VideoViewHolder(
                itemView, imageView, titleView, subtitleView, durationView,
                new OnTagContentItemClickListener() {
                    @Override
                    public void onClick(ContentApi api, int position) {
                        // Opens the watch screen for the tapped video, with a null second argument
                        // and position 0.
                        ContentUtils contentUtils = ContentUtils.getInstance(context);
                        Intent intent = contentUtils.buildWatchIntent(api, null, 0);
                        startActivity(intent);
                    }
                }
            );
        }


        // on bind to view holder at given position
        @Override
        public void bindContentViewHolder(ViewHolder vh, final int position) {
            // Header and footer rows have no content item, so they are skipped.
            if (vh == null || isHeaderPosition(position) || isFooterPosition(position)) {
                return;
            }

            // target view
            final ImageView imageView = vh.imageView;

            // clear image
            imageView.setImageBitmap(null);
            // Every bind clears the image and shows a placeholder colour chosen by position, even
            // if the view already shows this item's thumbnail.
            imageView.setBackgroundColor(FormatUtils.getTiledColor(position));

            // cancel async task
            ImageUtils.BitmapWorkerTask task = (ImageUtils.BitmapWorkerTask) vh.imageView.getTag();
            // Only a still-running task is cancelled. A finished one is simply replaced when the
            // new task is stored on the view below.
            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }

            ContentApi api = getItem(position);

            if (api != null) {
                vh.setData(api, position);
                vh.titleView.setText(api.getTitle());

                String cacheKey = ImageUtils.getNetworkCacheKey("search-video", api.id);

                // image loading task
                ImageUtils.BitmapWorkerTask bitmapWorkerTask = new ImageUtils.BitmapWorkerTask(context, null, 4);
                bitmapWorkerTask.setMinDownloadDelay(1L);

                // set listener
                bitmapWorkerTask.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                    @Override
                    public void onBitmapWorkerTaskPostExecute(ImageView view, Bitmap bitmap) {
                        // Results that arrive after the fragment is detached, or loads that return
                        // no bitmap, are dropped, and the placeholder stays.
                        if (isAdded() && bitmap != null) {
                            imageView.setTag(null);     // remove worker task tag
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });

                // Every item is cast to VideoApi, both here and for the duration below, so this
                // feed must hold only videos.
                bitmapWorkerTask.execute(((VideoApi) api).getSmallThumbnailUrl(), cacheKey);

                // tag bitmap worker task
                imageView.setTag(bitmapWorkerTask);

                // The view count comes from the youtube analytics block, unlike the internal like
                // count used on the topic tab, so every video must carry analytics.youtube.
                vh.subtitleView.setText(FormatUtils.formatWithCommas(api.analytics.youtube.watched));

                ((VideoViewHolder) vh).durationView.setText(FormatUtils.millisecondsToTime(((VideoApi) api).getDuration()));
            }
        }


        /**
         * Adds a duration label to the base holder. Row clicks still go through the listener
         * passed to the base constructor.
         */
        public class VideoViewHolder extends ViewHolder implements View.OnClickListener {
            protected TextView durationView;

            /**
             * The duration view is kept alongside the base views so that binding can fill it
             * without looking it up again.
             */
            public VideoViewHolder(View v, ImageView imageView, TextView titleView, TextView subtitleView, TextView durationView, OnTagContentItemClickListener listener) {
                super(v, imageView, titleView, subtitleView, listener);

                this.durationView = durationView;
            }
        }
    }
}
