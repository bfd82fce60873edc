/*
 * Lists the topics the user has liked as rows under a results header, with a search box that
 * filters the loaded rows by title. The feed is requested again from cursor 0 on every resume.
 * Search text goes to TopicAdapter.filterByQuery, which snapshots the full list into allItems when
 * a filter first turns on and rebuilds items from that snapshot for each query. Emptying the query
 * puts the snapshot back. The header count follows the filtered size because the header row is
 * refilled on every bind, and back clears an active query before passing the press on.
 */
package com.ralmetec.dailycuriosity.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.ralmetec.dailycuriosity.Session;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.ContentUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class TopicProfileTabFragment extends BaseProfileTabFragment
{
    public final static String CONTENT_TYPE = "topic";

    public static TopicProfileTabFragment newInstance()
    {
        Log.d(TAG, "Instantiated");
        TopicProfileTabFragment profileFragment = new TopicProfileTabFragment();

        Bundle args = new Bundle();
        args.putString("contentType", CONTENT_TYPE);
        profileFragment.setArguments(args);
        return profileFragment;
    }

    /**
     * Set in setupAdapter; the back handler and the search listener dereference it, so
     * setupAdapter must have run before either is used.
     */
    public TopicAdapter topicAdapter;

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads the feed from the start each time the tab resumes.
        fetchFeedContent(0);
    }

    @Override
    public boolean onBackPressed()
    {
        // Returns true after clearing a non-empty query and restoring the full list, and false
        // when there is nothing to clear.
        CharSequence query = mSearchView.getQuery();
        if (!TextUtils.isEmpty(query))
        {
            mSearchView.setQuery("", false);
            topicAdapter.filterByQuery("");
            mSearchView.clearFocus();
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        mSearchView.setVisibility(View.VISIBLE);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                topicAdapter.filterByQuery(query);
                mSearchView.clearFocus();
                // Returning false leaves SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Only an emptied query resets the list; typing alone does not filter. For
                // example, typing "spa" changes nothing, submitting it filters, and deleting all
                // the text restores every row.
                if (TextUtils.isEmpty(newText))
                {
                    topicAdapter.filterByQuery("");
                    mSearchView.clearFocus();
                }
                return false;
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupAdapter()
    {
        topicAdapter = new TopicAdapter(mContext);
        mRecyclerView.setAdapter(topicAdapter);
    }

    @Override
    protected void getRemoteFeedData(int cursor)
    {
        String slug = Session.get().getUser().getAnalyticsId();
        // Same request shape as the other tabs, with the cursor and 25 passed through and results
        // sent to mContentResultsCallback.
        CuriosityClient.getApiV3Service().getProfileContentLikedFeed(slug, CONTENT_TYPE, cursor, 25, mContentResultsCallback);
    }

    @Override
    protected String getContentType()
    {
        return CONTENT_TYPE;
    }

    private class TopicAdapter extends BaseProfileTabFragment.BaseContentAdapter
    {
        /**
         * Holds the unfiltered list while a filter is active. It is empty before the first filter
         * and null after a filter is switched off.
         */
        CopyOnWriteArrayList<ContentApi> allItems = new CopyOnWriteArrayList<>();

        TopicAdapter(Context context)
        {
            super(context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindViewHolder((BaseProfileTabFragment.ViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createContentViewHolder(parent, viewType);
        }

        public void filterByQuery(String query)
        {
            // An empty query switches filtering off, which puts the full list from allItems back
            // into items.
            if (query.isEmpty())
            {
                setFilterActive(false);
            }
            else
            {
                setFilterActive(true);
                // items is rebuilt from the snapshot, not from the current filtered list, so a
                // broader query after a narrow one finds the other rows again.
                items.clear();
                String lowerCaseQuery = query.toLowerCase();
                for (ContentApi contentItem : allItems)
                {
                    // Case-insensitive substring match on the title: the query "Space" matches
                    // "Outer space".
                    String title = contentItem.getTitle().toLowerCase();
                    if (title.contains(lowerCaseQuery))
                    {
                        items.add(contentItem);
                    }
                }
            }
            // The header total becomes the visible count, for example 3 out of 40 loaded topics.
            mFeedResultsTotal = items.size();
            notifyDataSetChanged();
        }

        Boolean filterActive = false;

        // Keeps a copy of all items while a filter is active and restores it afterwards.
        void setFilterActive(Boolean newState)
        {
            // Repeated calls with the same state are ignored, so a second non-empty query keeps
            // the first snapshot instead of copying an already filtered list.
            if (filterActive == newState)
            {
                return;
            }

            if (newState)
            {
                // The copy is taken before filterByQuery clears items.
                allItems = new CopyOnWriteArrayList<>(items);
            }
            else
            {
                // The snapshot becomes the live list again.
                items = allItems;
                allItems = null;
            }

            filterActive = newState;
        }

        @Override
        public ViewHolder createContentViewHolder(ViewGroup parent, int viewType)
        {
            // The header's text is filled in bindViewHolder rather than here, so it can change
            // after filtering.
            if (viewType == 1)
            {
                TextView resultsTitleView = (TextView) mFeedHeaderItem.findViewById(R.id.profile_tab_results_header_title);
                TextView resultsSortView = (TextView) mFeedHeaderItem.findViewById(R.id.profile_tab_results_header_sort);
                return new HeaderViewHolder(mFeedHeaderItem, resultsTitleView, resultsSortView);
            }
            else if (viewType == 2)
            {
                return new ProgressBarViewHolder(mFeedProgressBarItem);
            }

            // else its a normal viewholder
            ViewGroup rowView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.search_tab_results_topic_row, parent, false);

            // Create the row's view items
            ImageView rowImageView = (ImageView) rowView.findViewById(R.id.search_tab_results_topic_row_image);
            TextView rowTitleView = (TextView) rowView.findViewById(R.id.search_tab_results_topic_row_title);
            TextView rowSubtitleView = (TextView) rowView.findViewById(R.id.search_tab_results_topic_row_likes);

            return new ViewHolder(rowView, rowImageView, rowTitleView, rowSubtitleView,
                    new OnFeedContentItemClickListener()
                    {
                        @Override
                        public void onClick(ContentApi contentItem, int position)
                        {
                            // Tapping a row builds a watch intent for the topic and starts it.
                            Intent i = ContentUtils.getInstance(context).buildWatchIntent(contentItem, null, 0);
                            startActivity(i);
                        }
                    });
        }

        @Override
        public void bindViewHolder(ViewHolder viewHolder, int position)
        {
            Log.d(TAG, "onBindViewHolder");
            if (viewHolder == null || isFooterPosition(position)) return;

            // The header is refilled on every bind, so notifyDataSetChanged after filtering shows
            // the new total.
            if (isHeaderPosition(position))
            {
                TextView resultsViewsHeader = (TextView) mFeedHeaderItem.findViewById(R.id.profile_tab_results_header_title);
                TextView resultsSortView = (TextView) mFeedHeaderItem.findViewById(R.id.profile_tab_results_header_sort);

                resultsViewsHeader.setText(FormatUtils.formatWithCommas(mFeedResultsTotal));
                resultsSortView.setVisibility(View.GONE);
            }
            else
            {
                final ImageView imageView = viewHolder.imageView;
                imageView.setImageBitmap(null);

                // Placeholder background color by position until the image loads.
                imageView.setBackgroundColor(FormatUtils.getTiledColor(position));

                // Cancel any task still loading into this ImageView.
                ImageUtils.BitmapWorkerTask currentWorkerTask = (ImageUtils.BitmapWorkerTask) viewHolder.imageView.getTag();
                // The old task is cancelled before the null-item check, so a row with no item
                // still stops its previous load.
                if (currentWorkerTask != null && currentWorkerTask.getStatus() == AsyncTask.Status.RUNNING)
                {
                    currentWorkerTask.cancel(true);
                }

                ContentApi contentItem = getItem(position);
                if (contentItem == null) return;

                viewHolder.setData(contentItem, position);
                viewHolder.titleView.setText(contentItem.getTitle());

                String imageCacheKey = ImageUtils.getNetworkCacheKey("search-topic", contentItem.id);

                ImageUtils.BitmapWorkerTask workerTask = new ImageUtils.BitmapWorkerTask(context, null, 4);
                workerTask.setMinDownloadDelay(1L);
                workerTask.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener()
                {
                    @Override
                    public void onBitmapWorkerTaskPostExecute(ImageView view, Bitmap bitmap)
                    {
                        // Only success is handled; after a failure the tag keeps this task, and a
                        // later bind cancels it only if it is still running.
                        if (isAdded() && bitmap != null)
                        {
                            // Task was successful. Clear the tag and set the bitmap.
                            imageView.setTag(null);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
                // Cast to TopicApi, so every item in this adapter must be a topic.
                workerTask.execute(((TopicApi) contentItem).getSmallPreferredCardImageUrl(), imageCacheKey);
                imageView.setTag(workerTask);

                // The subtitle shows the item's internal liked count.
                viewHolder.subtitleView.setText(FormatUtils.formatWithCommas(contentItem.analytics.internal.liked));
            }
        }
    }
}
