/*
 * Lists a tag's topics as rows with an image, a title and a like count, in the user's chosen sort
 * order. setupRecyclerView loads the sort options and resets the offset before installing
 * TopicAdapter, and requestRemoteFeed asks for 25 topics at a time in orderBy order. The adapter
 * builds the shared header with its count and sort label, a progress row, or a topic row. Each
 * bind starts a fresh image load held in the ImageView's tag.
 */
package com.ralmetec.dailycuriosity.search2;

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
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.ImageLoader.LoadImageTask;
import com.ralmetec.dailycuriosity.util.TextFormats;

import java.util.Arrays;
import java.util.Locale;

/**
 * used to display results for topic content type
 */
public class TopicFragment extends FeedFragment {

    /**
     * Only the tag id and the fixed contentType "topic" go into the arguments.
     */
    public static TopicFragment newInstance(String tagId) {
        TopicFragment result = new TopicFragment();
        Bundle args = new Bundle();
        args.putString("contentType", "topic");
        args.putString("tagId", tagId);
        result.setArguments(args);
        return result;
    }

    @Override
    protected String resetAdapter() {
        return "topic";
    }

    @Override
    protected void setupRecyclerView() {
        // Sort options load before the adapter is created because the header reads sortValues,
        // sortNames and orderBy when it is built. Offset returns to 0 so the next request starts
        // from the first page.
        loadSortOptions("sort_topics_params");
        offset = 0;
        recyclerView.setAdapter(new TopicAdapter(context));
    }

    @Override
    protected void requestRemoteFeed(int offset) {
        CuriosityClient.getApiV3Service().getTagContentFeed(tagId, "topic", orderBy, offset, 25, feedCallback);
    }

    private class TopicAdapter extends FeedAdapter {

        TopicAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItem(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((ItemHolder)viewHolder, position);
        }

        @Override
        public ItemHolder createItem(final ViewGroup parent, int viewType) {
            if (viewType == 1) {
                TextView countView = (TextView)resultsHeader.findViewById(R.id.search_tab_results_header_title);
                final TextView sortNameView = (TextView)resultsHeader.findViewById(R.id.search_tab_results_header_sort);

                // A total of exactly 1 reads "1 topic"; any other total, including 0, uses the
                // articles string.
                String type = total != 1 ? context.getString(R.string.articles) : "topic";
                countView.setText(TextFormats.formatCount(total) + " " + type);
                // orderBy must be one of sortValues, because its index picks the label: if orderBy
                // equals sortValues[2], the header reads "by " plus sortNames[2]. Tapping the
                // label opens the sort dialog.
                sortNameView.setText(String.format(Locale.US, "by %s", sortNames[Arrays.asList(sortValues).indexOf(orderBy)]));
                sortNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSortDialog();
                    }
                });
                return new HeaderHolder(resultsHeader, countView, sortNameView);
            } else if (viewType == 2) {
                return new ProgressHolder(progressItem);
            }
            // Topic rows pass the likes view as stats, and a click opens the topic screen built by
            // ContentRepository.
            ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.search_tab_results_topic_row, parent, false);
            ImageView image = (ImageView)v.findViewById(R.id.search_tab_results_topic_row_image);
            TextView title = (TextView)v.findViewById(R.id.search_tab_results_topic_row_title);
            TextView likes = (TextView)v.findViewById(R.id.search_tab_results_topic_row_likes);
            ItemHolder topicHolder = new ItemHolder(v, image, title, likes, new ItemClickListener() {
                @Override
                public void onClick(ContentApi contentApi, int position) {
                    Intent intent = ContentRepository.getInstance(context).buildTopicIntentForContent(contentApi, null, 0);
                    startActivity(intent);
                }
            });
            return topicHolder;
        }

        @Override
        public void bindItem(final ItemHolder itemHolder, int position) {
            if (itemHolder == null || isHeader(position) || isFooter(position)) {
                return;
            }
            // The placeholder color is painted and any running previous load cancelled before the
            // item is read, so a recycled row never keeps its old picture, even when getItem
            // returns null.
            final ImageView image = itemHolder.image;
            image.setImageBitmap(null);
            int color = TextFormats.colorForIndex(position);
            image.setBackgroundColor(color);

            LoadImageTask prevTask = (LoadImageTask)itemHolder.image.getTag();
            if (prevTask != null) {
                if (prevTask.getStatus() == AsyncTask.Status.RUNNING) {
                    prevTask.cancel(true);
                }
            }

            ContentApi contentApi = getItem(position);
            if (contentApi != null) {
                itemHolder.bind(contentApi, position);

                itemHolder.title.setText(contentApi.getTitle());

                String entityKey = ImageLoader.prefixedKey("search-topic", contentApi.id);
                // Every bind starts a new load with a 1 ms minimum delay under a "search-topic"
                // cache key. A null bitmap, or one that arrives after the fragment detaches,
                // leaves the placeholder color showing and the task in the tag.
                LoadImageTask loadImageTask = new LoadImageTask(context, null, 4);
                loadImageTask.setMinDelay(1L);
                loadImageTask.setListener(new LoadImageTask.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(ImageView view, Bitmap bitmap) {
                        if (isAdded() && bitmap != null) {
                            image.setTag(null);
                            image.setImageBitmap(bitmap);
                        }
                    }
                });
                String imageUrl = ((TopicApi)contentApi).getSmallPreferredCardImageUrl();
                loadImageTask.execute(imageUrl, entityKey);
                image.setTag(loadImageTask);

                // The stats view shows the internal like count, so analytics.internal must be
                // non-null for every topic.
                itemHolder.stats.setText(TextFormats.formatCount(contentApi.analytics.internal.liked));
            }
        }
    }
}
