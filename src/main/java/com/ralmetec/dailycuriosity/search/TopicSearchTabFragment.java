/*
 * Provides the search results tab for topics, shown as a RecyclerView list. newInstance stores the
 * query, the fixed "topic" content type and the sort order in the fragment arguments.
 * setupSearchAdapter resets the offset, loads the topic sort options and attaches a TopicAdapter,
 * which builds header, progress and topic rows. Each topic row is bound with its title and liked
 * count, plus a preview image loaded by a background task. That task is kept in the image view's
 * tag so that a later bind of the same recycled row can cancel it while it is still running.
 */
package com.ralmetec.dailycuriosity.search;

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

import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.ContentUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;

import java.util.Arrays;

public class TopicSearchTabFragment extends BaseSearchTabFragment {
    public static final String CONTENT_TYPE = "topic";

    /**
     * Stores the caller's query and order next to the fixed CONTENT_TYPE, so the arguments record
     * which kind of content this tab searches.
     */
    public static TopicSearchTabFragment newInstance(String query, String orderBy) {
        TopicSearchTabFragment fragment = new TopicSearchTabFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putString("contentType", CONTENT_TYPE);
        args.putString("orderBy", orderBy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupSearchAdapter() {
        // Sets the search offset back to zero before the sort options are loaded and a new adapter
        // is attached.
        mSearchOffset = 0;
        populateSortOptions("sort_topics_params");
        TopicAdapter topicAdapter = new TopicAdapter(mContext);
        mRecyclerView.setAdapter(topicAdapter);
    }

    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    private class TopicAdapter extends BaseSearchResultsAdapter {

        /**
         * Both RecyclerView callbacks forward to the adapter's item hooks; the cast works because
         * every holder built in createItemViewHolder, including the header and progress ones, is a
         * ViewHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItemViewHolder((ViewHolder) viewHolder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemViewHolder(viewGroup, i);
        }

        TopicAdapter(Context context) {
            super(context);
        }

        @Override
        public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // 1 = results header, 2 = progress bar, anything else = topic row
            if (viewType == 1) {
                // The header reuses the single shared mFeedHeaderItem view instead of inflating
                // one. The singular string is used only when the total is exactly 1, so 0 and 2
                // both get the plural, e.g. "2 " plus R.string.results.
                TextView titleView = (TextView) mFeedHeaderItem.findViewById(R.id.search_tab_results_header_title);
                TextView sortView = (TextView) mFeedHeaderItem.findViewById(R.id.search_tab_results_header_sort);
                int stringId = (mSearchResultsTotal != 1) ? R.string.results : R.string.result;
                String title = FormatUtils.formatWithCommas(mSearchResultsTotal) + " " + context.getString(stringId);
                titleView.setText(title);

                // Maps the current sort value to its display label by index, so mSearchSortValues
                // and mSearchSortTypes must be parallel and must contain mSearchSort; if
                // mSearchSort equals mSearchSortValues[2], the label is "by " plus
                // mSearchSortTypes[2].
                int currentOrder = Arrays.asList(mSearchSortValues).indexOf(mSearchSort);
                sortView.setText("by " + mSearchSortTypes[currentOrder]);
                sortView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSortClicked();
                    }
                });

                return new HeaderViewHolder(mFeedHeaderItem, titleView, sortView);
            } else if (viewType == 2) {
                return new ProgressBarViewHolder(mFeedProgressBarItem);
            } else {
                // Each topic row is inflated new for its holder; a click opens the watch intent
                // for the item and logs the click under "/discover/search/topics".
                ViewGroup itemView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.search_tab_results_topic_row, parent, false);

                ImageView previewView = (ImageView) itemView.findViewById(R.id.search_tab_results_topic_row_image);
                TextView titleView = (TextView) itemView.findViewById(R.id.search_tab_results_topic_row_title);
                TextView likesView = (TextView) itemView.findViewById(R.id.search_tab_results_topic_row_likes);

                ViewHolder holder = new ViewHolder(itemView, previewView, titleView, likesView, new OnSearchContentItemClickListener() {
                    @Override
                    public void onClick(ContentApi content, int position) {
                        final Intent intent = ContentUtils.getInstance(context).buildWatchIntent(content, null, 0);
                        startActivity(intent);
                        EventLogger.getInstance(context).onSearchResultClicked("/discover/search/topics", content);
                    }
                });

                return holder;
            }
        }

        @Override
        public void bindItemViewHolder(ViewHolder viewHolder, final int position) {
            // Header and progress rows get all their content in createItemViewHolder, so binding
            // skips them.
            if (viewHolder == null || isHeaderPosition(position) || isProgressPosition(position)) return;

            final ImageView previewView = viewHolder.imageView;

            // Clears the bitmap and paints a colour picked from the position, so a recycled row
            // does not show the previous item's image while the new one loads.
            previewView.setImageBitmap(null);
            previewView.setBackgroundColor(FormatUtils.getTiledColor(position));

            // The tag holds the task from this row's previous bind; a running one is cancelled so
            // that the earlier load stops.
            ImageUtils.BitmapWorkerTask oldTask = (ImageUtils.BitmapWorkerTask) viewHolder.imageView.getTag();
            if (oldTask != null && oldTask.getStatus() == AsyncTask.Status.RUNNING) {
                oldTask.cancel(true);
            }

            ContentApi content = getItem(position);
            if (content != null) {
                viewHolder.setData(content, position);
                viewHolder.titleView.setText(content.getTitle());

                // The "search-topic" prefix keeps these cache keys apart from the video tab's
                // "search-video" keys for the same id.
                String key = ImageUtils.getNetworkCacheKey("search-topic", content.id);
                ImageUtils.BitmapWorkerTask task = new ImageUtils.BitmapWorkerTask(context, null, 4);
                task.setMinDownloadDelay(1L);
                task.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                    @Override
                    public void onBitmapWorkerTaskPostExecute(ImageView imageView, Bitmap bitmap) {
                        // Skips the update once the fragment is detached; clearing the tag shows
                        // that no load is pending for this view.
                        if (isAdded() && bitmap != null) {
                            previewView.setTag(null);
                            previewView.setImageBitmap(bitmap);
                        }
                    }
                });
                // The cast assumes every item in this adapter is a TopicApi. The tag is set right
                // after execute so that the next bind of this row can find and cancel the task.
                task.execute(((TopicApi) content).getSmallPreferredCardImageUrl(), key);
                previewView.setTag(task);
                // The subtitle shows the item's internal liked count.
                viewHolder.subtitleView.setText(FormatUtils.formatWithCommas(content.analytics.internal.liked));
            }
        }
    }
}
