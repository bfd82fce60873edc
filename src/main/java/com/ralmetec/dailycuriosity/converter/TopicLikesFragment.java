/*
 * Shows the topics the current user has liked as a paged list with a local title search.
 * requestRemoteFeed asks the API v3 service for 25 liked topics at a given offset and hands the
 * reply to the inherited feedCallback. resetAdapter installs a fresh TopicAdapter and keeps it in
 * the adapter field, so the search listener and loadMore can reach it. Submitting a query filters
 * the adapter's items by title, and clearing the query restores the full list. Each row loads its
 * card image in the background and first cancels a load that is still running on the reused view.
 */
package com.ralmetec.dailycuriosity.converter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.TextFormats;

import java.util.concurrent.CopyOnWriteArrayList;

public class TopicLikesFragment extends BaseTabFragment {

    /**
     * Returns a new instance whose arguments carry contentType "topic".
     */
    public static TopicLikesFragment showSortDialog() {
        Log.d(TAG, "Instantiated");

        TopicLikesFragment fragment = new TopicLikesFragment();
        Bundle args = new Bundle();
        args.putString("contentType", "topic");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept so the search listener and loadMore can filter the current adapter. Each resetAdapter
     * call replaces it, and it is null until the first one.
     */
    public TopicAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        // Calls loadFeed with offset 0 on every resume, not only on first display.
        loadFeed(0);
    }

    // Clears an active search; returns true if there was one to clear
    public boolean loadMore() {
        // Filtering with an empty string ends filtering and puts back the full list saved in
        // allItems. setQuery with false does not submit, so onQueryTextSubmit is not triggered by
        // the reset.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery("", false);
            adapter.filter("");
            searchView.clearFocus();
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        searchView.setVisibility(View.VISIBLE);
        // Submitting a query filters the loaded topics. Editing the text filters nothing until the
        // text becomes empty, which restores the full list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.filter(query);
                searchView.clearFocus();
                // Returning false lets the SearchView carry out its default submit handling after
                // the filter has been applied.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (TextUtils.isEmpty(newText)) {
                    adapter.filter("");
                    searchView.clearFocus();
                }
                return false;
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void resetAdapter() {
        adapter = new TopicAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void requestRemoteFeed(int offset) {
        // Liked topics are looked up by the current user's analytics id, 25 per page starting at
        // offset. getCurrentUser must return a user here.
        String householdId = UserManager.getInstance().getCurrentUser().getAnalyticsId();
        CuriosityClient.getApiV3Service().getProfileContentLikedFeed(householdId, "topic", offset, 25, feedCallback);
    }

    /**
     * Adds title filtering on top of ContentAdapter. items is the list shown, and while filtering
     * is on, allItems holds the full list it was cut from.
     */
    private class TopicAdapter extends ContentAdapter {

        /**
         * Full list saved while a filter is active. It is set to null when filtering ends and
         * copied again from items when filtering starts.
         */
        CopyOnWriteArrayList<ContentApi> allItems = new CopyOnWriteArrayList<>();
        /**
         * Starts as null, which counts as not filtering, so the first setFiltering(true) call never
         * takes the early return.
         */
        Boolean filtering;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ContentHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        TopicAdapter(Context context) {
            super(context);
        }

        /**
         * Example: with loaded titles "Mars", "Moon" and "Sun", filter("M") keeps "Mars" and
         * "Moon" because both sides are lowercased, then sets totalCount to 2 for the header.
         * filter("") puts all three back. Each call rescans allItems, so a query can be narrowed
         * or widened. Every title must be non-null.
         */
        public void filter(String text) {
            if (text.isEmpty()) {
                setFiltering(false);
            } else {
                setFiltering(true);
                // items here is never allItems, because setFiltering(true) took a separate copy
                // before the first clear.
                items.clear();
                for (ContentApi item : allItems) {
                    if (item.getTitle().toLowerCase().contains(text.toLowerCase())) {
                        items.add(item);
                    }
                }
            }
            // The header count follows the visible list, whether it is filtered or full.
            totalCount = items.size();
            notifyDataSetChanged();
        }

        void setFiltering(Boolean b) {
            // Compares the request with the current state, treating null as false. Repeated calls
            // with the same value do nothing, so a second filter call keeps the first snapshot. b
            // must not be null because it is unboxed here.
            if (b == Boolean.TRUE.equals(filtering)) {
                return;
            }
            if (b) {
                // Copies the list, so clearing items later leaves the saved full list intact.
                allItems = new CopyOnWriteArrayList<>(items);
            } else {
                // Restores the saved list object itself as the visible list.
                items = allItems;
                allItems = null;
            }
            filtering = b;
        }

        @Override
        public ContentHolder createHolder(final ViewGroup parent, int viewType) {
            // View type 1 reuses the fragment's single headerView and type 2 its progressItemView.
            // Any other type inflates a new topic row.
            if (viewType == 1) {
                TextView title = (TextView) headerView.findViewById(R.id.profile_tab_results_header_title);
                TextView sort = (TextView) headerView.findViewById(R.id.profile_tab_results_header_sort);
                return new HeaderHolder(headerView, title, sort);
            }
            if (viewType == 2) {
                return new ProgressHolder(progressItemView);
            }
            final ViewGroup container = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.search_tab_results_topic_row, parent, false);
            ImageView image = (ImageView) container.findViewById(R.id.search_tab_results_topic_row_image);
            TextView title = (TextView) container.findViewById(R.id.search_tab_results_topic_row_title);
            TextView stats = (TextView) container.findViewById(R.id.search_tab_results_topic_row_likes);
            // Tapping a row builds the topic screen intent from the repository for the bound
            // content and starts it.
            return new ContentHolder(container, image, title, stats, new ItemClickListener() {
                @Override
                public void onClick(ContentApi content, int position) {
                    ContentRepository repository = ContentRepository.getInstance(context);
                    Intent intent = repository.buildTopicIntentForContent(content, null, 0);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void bindHolder(ContentHolder holder, int position) {
            Log.d(TAG, "onBindViewHolder");

            // Footer rows hold only the progress view, so nothing is bound for them.
            if (holder == null || isFooter(position)) {
                return;
            }
            // The header is refreshed on every bind, so its count tracks totalCount after
            // filtering. The sort control stays hidden.
            if (isHeader(position)) {
                TextView title = (TextView) headerView.findViewById(R.id.profile_tab_results_header_title);
                TextView sort = (TextView) headerView.findViewById(R.id.profile_tab_results_header_sort);
                title.setText(TextFormats.formatCount(totalCount));
                sort.setVisibility(View.GONE);
                return;
            }
            final ImageView image = holder.thumbnailView;
            // Clears the old bitmap and shows a placeholder colour chosen by position, so a reused
            // row does not show the previous topic's image while loading.
            image.setImageBitmap(null);
            image.setBackgroundColor(TextFormats.colorForIndex(position));
            // The image view's tag holds the load task started by this view's previous bind. If
            // that task is still running, it is cancelled before the new load starts.
            ImageLoader.LoadImageTask task = (ImageLoader.LoadImageTask) holder.thumbnailView.getTag();
            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
            ContentApi content = getItem(position);
            if (content != null) {
                holder.bind(content, position);

                holder.titleView.setText(content.getTitle());

                // The key combines the "search-topic" prefix with the content id and is passed to
                // the task along with the image URL.
                final String cacheKey = ImageLoader.prefixedKey("search-topic", content.id);
                ImageLoader.LoadImageTask bitmapTask = new ImageLoader.LoadImageTask(context, null, 4);
                bitmapTask.setMinDelay(1L);
                bitmapTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(ImageView imageView, Bitmap bitmap) {
                        // Results that arrive after the fragment is detached are dropped. A null
                        // bitmap leaves the placeholder colour in place.
                        if (!isAdded()) {
                            return;
                        }
                        if (bitmap != null) {
                            // Clearing the tag marks the load as done, so the next bind finds no
                            // task to cancel.
                            image.setTag(null);
                            image.setImageBitmap(bitmap);
                        }
                    }
                });
                // Assumes each item in this feed is a TopicApi, which supplies the card image URL.
                bitmapTask.execute(((TopicApi) content).getSmallPreferredCardImageUrl(), cacheKey);
                // Stored after execute so the next bind of this view can find the task and cancel
                // it.
                image.setTag(bitmapTask);

                // The stats line shows the formatted count of internal likes.
                holder.subtitleView.setText(TextFormats.formatCount(content.analytics.internal.liked));
            }
        }

    }
}
