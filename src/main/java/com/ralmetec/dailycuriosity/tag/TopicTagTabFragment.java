/*
 * Lists a tag's topics as rows, each with a thumbnail, title and like count, paging 25 at a time
 * through the tag content feed filtered to topics and ordered by the current sort. setupAdapter
 * loads the topic sort options and resets the offset before attaching TopicAdapter, and
 * getRemoteFeedData sends mFeedSort with every page request. The adapter's header shows the total
 * and the current sort label and passes taps on that label to onSortClicked. Tapping a row opens
 * the watch screen for that topic.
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
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.ContentUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;

import java.util.Arrays;
import java.util.Locale;

public class TopicTagTabFragment extends BaseTagTabFragment {
    /**
     * Used as the feed's content filter, as the contentType argument and as the singular header
     * label.
     */
    public static final String CONTENT_TYPE = "topic";


    /**
     * Only the content type and tag id go into the arguments; this tab never builds a path from
     * the tag name or namespace.
     */
    public static TopicTagTabFragment newInstance(String tagId) {
        TopicTagTabFragment fragment = new TopicTagTabFragment();

        Bundle args = new Bundle();
        args.putString("contentType", CONTENT_TYPE);
        args.putString("tagId", tagId);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    protected void setupAdapter() {
        populateSortOptions("sort_topics_params");

        // Resetting the offset makes the new adapter's listing start from the first page rather
        // than continue an earlier position.
        mFeedOffset = 0;        // clear offset
        mRecyclerView.setAdapter(new TopicAdapter(mContext));
    }


    @Override
    protected void getRemoteFeedData(int offset) {
        // The current sort is sent with every request, so a change to mFeedSort changes the order
        // of the pages loaded after it; 25 is the page size.
        CuriosityClient.getApiV3Service().getTagContentFeed(mTagId, CONTENT_TYPE, mFeedSort, offset, 25, mContentResultsCallback);
    }


    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }


    private class TopicAdapter extends TagContentAdapter {
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindContentViewHolder((ViewHolder) holder, position);
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createContentViewHolder(parent, viewType);
        }


        TopicAdapter(Context context) {
            super(context);
        }


        @Override
        public ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                TextView title = (TextView) mFeedHeaderItem.findViewById(R.id.search_tab_results_header_title);
                TextView sort = (TextView) mFeedHeaderItem.findViewById(R.id.search_tab_results_header_sort);

                // For example, a total of 1 reads "1 topic", and any other total uses the articles
                // string.
                String articles = mFeedResultsTotal == 1 ? CONTENT_TYPE : context.getString(R.string.articles);

                title.setText(FormatUtils.formatWithCommas(mFeedResultsTotal) + " " + articles);
                // mFeedSortTypes and mFeedSortValues are parallel arrays, and the label is the
                // entry at the index where mFeedSort sits among the values. mFeedSort must
                // therefore be one of those values, or indexOf returns -1 and the array lookup
                // throws.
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
            ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.search_tab_results_topic_row, parent, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.search_tab_results_topic_row_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.search_tab_results_topic_row_title);
            TextView subtitleView = (TextView)itemView.findViewById(R.id.search_tab_results_topic_row_likes);

            // A plain base holder; its subtitleView carries the like count set during binding.
            return new ViewHolder(
                itemView, imageView, titleView, subtitleView,
                new OnTagContentItemClickListener() {
                    @Override
                    public void onClick(ContentApi api, int position) {
                        // Topics open through the same watch-intent builder the video tab uses,
                        // with a null second argument and position 0.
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
            // Unlike the subject grid, every bind clears the image and starts a fresh load, even
            // when the view already shows this item's thumbnail.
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

                String cacheKey = ImageUtils.getNetworkCacheKey("search-topic", api.id);

                // image loading task
                ImageUtils.BitmapWorkerTask bitmapWorkerTask = new ImageUtils.BitmapWorkerTask(context, null, 4);
                bitmapWorkerTask.setMinDownloadDelay(1L);

                // set listener
                bitmapWorkerTask.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                    @Override
                    public void onBitmapWorkerTaskPostExecute(ImageView view, Bitmap bitmap) {
                        // Results that arrive after the fragment is detached, or loads that return
                        // no bitmap, are dropped.
                        if (isAdded() && bitmap != null) {
                            imageView.setTag(null);     // remove worker task tag
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });

                // Every item is cast to TopicApi, so this feed must hold only topics.
                bitmapWorkerTask.execute(((TopicApi) api).getSmallPreferredCardImageUrl(), cacheKey);

                // tag bitmap worker task
                imageView.setTag(bitmapWorkerTask);

                // Reads the internal like count, so every topic must carry analytics.internal or
                // this line throws.
                vh.subtitleView.setText(FormatUtils.formatWithCommas(api.analytics.internal.liked));
            }
        }
    }
}
