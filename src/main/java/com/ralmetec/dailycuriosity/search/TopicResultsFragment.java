/*
 * Shows topic search results in a list. newInstance packs the query, the content type "topic" and
 * the sort order into the fragment arguments, and setupAdapter loads the topic sort options and
 * attaches a TopicResultsAdapter. The adapter builds three kinds of rows by view type: a header
 * with the result count and current sort label, a loading footer, and a topic row with image,
 * title and like count. Binding a topic row cancels any image load still running for that reused
 * view, then starts a new one and keeps it in the image view's tag. Tapping a row opens the topic
 * screen and records the click for analytics.
 */
package com.ralmetec.dailycuriosity.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.TextFormats;

import java.util.Arrays;

public class TopicResultsFragment extends SearchResultsFragment {

    /**
     * The contentType argument is always "topic", the same value getContentType returns.
     */
    public static TopicResultsFragment newInstance(String query, String orderBy) {
        TopicResultsFragment frag = new TopicResultsFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putString("contentType", "topic");
        args.putString("orderBy", orderBy);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void setupAdapter() {
        // offset starts at 0 each time a fresh adapter is set up.
        offset = 0;

        // Run before the adapter is attached, as the header row reads sortLabels and sortValues.
        parseSortOptions("sort_topics_params");

        TopicResultsAdapter mAdapter = new TopicResultsAdapter(appContext);

        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected String getContentType() {
        return "topic";
    }

    private class TopicResultsAdapter extends ResultsAdapter {
        TopicResultsAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        public ContentViewHolder createItemViewHolder(ViewGroup parentVG, int viewType) {
            // 1: header row
            if (viewType == 1) {
                // Every header holder wraps the single headerView, so its texts are rewritten
                // each time one is created.
                TextView title = (TextView) headerView.findViewById(R.id.search_tab_results_header_title);
                final TextView sort = (TextView) headerView.findViewById(R.id.search_tab_results_header_sort);
                // TODO - replace R.string.results/result with a quantity==1 parameterized string
                int textID = (totalResults != 1) ? R.string.results : R.string.result;
                // With totalResults 1 the singular R.string.result is used; any other count, 0
                // included, picks R.string.results.
                title.setText(TextFormats.formatCount(totalResults) + " " + context.getString(textID));
                // orderBy must be one of sortValues, or indexOf returns -1 and the label lookup
                // throws.
                sort.setText("by " + sortLabels[Arrays.asList(sortValues).indexOf(orderBy)]);

                // The sort view is shared by every header holder, so each creation replaces the
                // click listener set by the one before.
                sort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSortDialog();
                    }
                });

                return new HeaderViewHolder(headerView, title, sort);
            }

            // 2: loading footer row
            if (viewType == 2) {
                // The footer holder wraps the single loadingRowView, as the header wraps
                // headerView.
                return new LoadingViewHolder(loadingRowView);
            }

            // parentVG supplies layout params while attachToRoot false leaves adding the row to
            // the RecyclerView.
            ViewGroup vg = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.search_tab_results_topic_row, parentVG, false);
            ImageView imageView = (ImageView) vg.findViewById(R.id.search_tab_results_topic_row_image);
            TextView titleView = (TextView) vg.findViewById(R.id.search_tab_results_topic_row_title);
            TextView subtitleView = (TextView) vg.findViewById(R.id.search_tab_results_topic_row_likes);

            return new ContentViewHolder(vg, imageView, titleView, subtitleView, new OnItemClickListener() {
                @Override
                public void onClick(ContentApi model, int position) {
                    // The item's model goes in, with null and 0 as the other two arguments.
                    Intent intent = ContentRepository.getInstance(context).buildTopicIntentForContent(model, null, 0);
                    startActivity(intent);
                    // Clicks from this tab are logged under the "/discover/search/topics" path.
                    CuriosityAnalytics.getInstance(context).trackContentClicked("/discover/search/topics", model);
                }
            });
        }

        @Override
        public void bindItemViewHolder(final ContentViewHolder holder, int position) {
            // Header and footer texts are set when their holders are created, so binding only
            // fills topic rows.
            if (holder == null || isHeaderPosition(position) || isFooterPosition(position)) {
                return;
            }

            final ImageView image = holder.imageView;
            // Clearing the bitmap keeps a reused row from showing the previous item's image; the
            // position-based background color stands in until the new image arrives.
            image.setImageBitmap(null);

            image.setBackgroundColor(TextFormats.colorForIndex(position));

            // The tag holds the task started by this view's last bind; only a RUNNING task is
            // cancelled, while a PENDING or FINISHED one is left as is.
            ImageLoader.LoadImageTask imageTask = (ImageLoader.LoadImageTask) holder.imageView.getTag();
            if (imageTask != null && imageTask.getStatus() == AsyncTask.Status.RUNNING) {
                imageTask.cancel(true);
            }

            ContentApi item = getItem(position);
            // On a null item the row keeps the cleared image and placeholder color, and its title
            // and like count stay as the last bind left them.
            if (item == null) {
                return;
            }
            holder.bind(item, position);
            holder.titleView.setText(item.getTitle());
            // The "search-topic" prefix keeps these keys apart from the video tab's "search-video"
            // keys for the same id.
            String cacheKey = ImageLoader.prefixedKey("search-topic", item.id);
            imageTask = new ImageLoader.LoadImageTask(context, null, 4);
            imageTask.setMinDelay(1L);
            imageTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(ImageView view, Bitmap bitmap) {
                    // Once the fragment is detached the loaded bitmap is dropped.
                    if (!TopicResultsFragment.this.isAdded()) {
                        return;
                    }
                    // A null bitmap leaves the placeholder color and the task still in the tag.
                    if (bitmap != null) {
                        image.setTag(null);
                        image.setImageBitmap(bitmap);
                    }
                }
            });

            // Items in this adapter must be TopicApi, or this cast throws; the URL and cache key
            // are the task's two parameters.
            imageTask.execute(((TopicApi) item).getSmallPreferredCardImageUrl(), cacheKey);
            // Stored so the next bind of this view can find and cancel it.
            holder.imageView.setTag(imageTask);

            // The subtitle shows the internal like count, formatted by TextFormats.formatCount.
            holder.subtitleView.setText(TextFormats.formatCount(item.analytics.internal.liked));
        }
    }
}
