/*
 * Shows the user's followed subjects as a two-column grid of cards, with a full-width results
 * header and a full-width footer row. The base fragment drives setupLayoutManager, setupAdapter
 * and getRemoteFeedData. When items are handed to SubjectAdapter.addAll, it asks FollowingUtils
 * for the follow state of the new ids and, on success, re-notifies that range. Rebinding then lets
 * bindViewHolder show each card's follow button from the FollowingUtils cache. Each card loads its
 * thumbnail through an ImageUtils.BitmapWorkerTask kept in the ImageView's tag, and tapping a card
 * opens the tag screen and logs a navigation event.
 */
package com.ralmetec.dailycuriosity.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.Session;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.util.FollowingUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.TagUtils;
import com.ralmetec.dailycuriosity.view.FollowButton;

import java.util.ArrayList;
import java.util.List;

public class SubjectProfileTabFragment extends BaseProfileTabFragment {

    /**
     * Used as the contentType argument, returned by getContentType and sent with the feed request,
     * so these three always agree.
     */
    public static final String CONTENT_TYPE = "subject";
    private static final int NUM_COLUMNS = 2;

    /**
     * Stores the content type in the arguments Bundle so the value is still there when the system
     * re-creates the fragment.
     */
    public static SubjectProfileTabFragment newInstance() {
        SubjectProfileTabFragment profileFragment = new SubjectProfileTabFragment();

        Bundle args = new Bundle();
        args.putString("contentType", CONTENT_TYPE);
        profileFragment.setArguments(args);
        return profileFragment;
    }

    @Override
    protected void setupLayoutManager() {
        mLayoutManager = new GridLayoutManager(mContext, NUM_COLUMNS);
        ((GridLayoutManager)mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The adapter is read from mRecyclerView on every call; if it is still null, only
                // position 0 gets the full width and every other position spans one column.
                SubjectAdapter adapter = (SubjectAdapter)mRecyclerView.getAdapter();
                // The footer and the header take the full width. Cards span one column.
                int spanSize;
                // With NUM_COLUMNS at 2, position 0 spans 2, positions 1 and 2 share a row, 3 and
                // 4 share the next, and the footer again spans 2.
                if (adapter != null && adapter.isFooterPosition(position))
                    spanSize = NUM_COLUMNS;
                else if (position != 0)
                    spanSize = 1;
                else
                    spanSize = NUM_COLUMNS;
                return spanSize;
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    protected void setupAdapter() {
        mRecyclerView.setAdapter(new SubjectAdapter(mContext));
    }

    @Override
    protected void getRemoteFeedData(int cursor) {
        // The user's analytics id is used as the profile slug; the cursor and a page-size argument
        // of 25 are passed on, and results go to mContentResultsCallback from the base class.
        String slug = Session.get().getUser().getAnalyticsId();
        CuriosityClient.getApiV3Service().getProfileTagFollowedFeed(slug, CONTENT_TYPE, cursor, 25, mContentResultsCallback);
    }

    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public boolean onBackPressed() {
        // This tab has no state of its own to unwind, so it never consumes the back press.
        return false;
    }

    /**
     * Adapter for subject cards; it adds a follow-state lookup after each append and reuses a
     * running image load when the same tag is rebound.
     */
    private class SubjectAdapter extends BaseProfileTabFragment.BaseContentAdapter {

        SubjectAdapter(Context context) {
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
        public void addAll(List<ContentApi.ContentItem> newItems) {
            // The base list is updated first, so items.size() below already counts the new
            // entries.
            super.addAll(newItems);
            // Nothing to look up if no items were added.
            if (newItems.isEmpty()) {
                return;
            }
            List<String> contentIds = new ArrayList<>();
            for (ContentApi.ContentItem contentItem : newItems) {
                // Follow state is looked up by the id of each item's content.
                contentIds.add(contentItem.content.id);
            }
            if (!contentIds.isEmpty()) {
                final int newItemsCount = contentIds.size();
                // Start of the appended block: with 30 items after adding 5, positionToRefresh is
                // 25.
                final int positionToRefresh = items.size() - newItemsCount;

                // Get the following status for the given contentIds.
                FollowingUtils.getInstance().getFollowingForIds(contentIds, true, new FollowingUtils.SimpleOnFollowingAdapter() {
                    private void notifyRangeChanged(int startPosition, int itemCount) {
                        // Notifies one position more than was added: for start 25 and 5 items it
                        // marks positions 25 through 30.
                        notifyItemRangeChanged(startPosition, itemCount + 1);
                    }

                    @Override
                    public void onGetFollowingForIds(List<ContentApi.FollowingItem> followingItems, boolean success) {
                        if (success) {
                            // Posted through mHandler so the adapter notification runs on that
                            // handler's thread. On failure nothing is refreshed, and follow
                            // buttons stay hidden until a later bind finds cached state.
                            mHandler.post(() -> notifyRangeChanged(positionToRefresh, newItemsCount));
                        }
                    }
                });
            }
        }

        /**
         * Create the views for this adapter
         *
         * @return the view holder to add to our RecyclerView
         */
        @Override
        public ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
            // viewType 1 is the header and 2 the progress footer; any other value builds a subject
            // card. The single shared mFeedHeaderItem is filled here, so it shows the
            // mFeedResultsTotal value from when the holder was created.
            if (viewType == 1) {
                TextView resultsTitleView = (TextView) mFeedHeaderItem.findViewById(R.id.profile_tab_results_header_title);
                TextView resultsSortView = (TextView) mFeedHeaderItem.findViewById(R.id.profile_tab_results_header_sort);

                resultsTitleView.setText(FormatUtils.formatWithCommas(mFeedResultsTotal));
                resultsSortView.setVisibility(View.GONE);
                mFeedHeaderItem.setBackgroundResource(R.drawable.results_header_background_dark);

                return new HeaderViewHolder(mFeedHeaderItem, resultsTitleView, resultsSortView);

            } else if (viewType == 2) {
                return new ProgressBarViewHolder(mFeedProgressBarItem);
            }

            // else its a normal viewholder
            ViewGroup rowView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.subject_card, parent, false);

            // Create the row's view items
            ImageView rowImageView = (ImageView) rowView.findViewById(R.id.subject_card_image);
            TextView rowTitleView = (TextView) rowView.findViewById(R.id.subject_card_title);
            // Subject cards have no subtitle view, so the holder receives null.
            TextView rowSubtitleView = null;
            FollowButton rowFollowButton = (FollowButton) rowView.findViewById(R.id.subject_card_follow_button);

            return new SubjectViewHolder(rowView,
                    rowImageView, rowTitleView, rowSubtitleView, rowFollowButton,
                    new OnFeedContentItemClickListener() {
                        @Override
                        public void onClick(ContentApi contentApi, int position) {

                            // The clicked item is cast to TagApi, so every item in this adapter
                            // must be a TagApi.
                            Intent intent = TagUtils.getInstance().buildTagIntent(context, (TagApi) contentApi);
                            startActivity(intent);

                            String action;
                            TagApi tagApi = (TagApi) contentApi;
                            // For namespace "subject" and name "space", the logged action is
                            // "subject_space_grid_member".
                            action = tagApi.namespace + "_" + tagApi.name + "_grid_member";
                            EventLogger.getInstance(context).onNavItemClicked("/profile/subjects", action);
                        }
                    });
        }

        @Override
        public void bindViewHolder(ViewHolder viewHolder, int position) {
            // The header and footer are filled in createContentViewHolder, not here.
            if (viewHolder == null || isFooterPosition(position) || isHeaderPosition(position)) {
                return;
            }
            // getItem may return null; such a row keeps whatever it showed before.
            ContentApi contentItem = getItem(position);
            if (contentItem == null) {
                return;
            }
            viewHolder.setData(contentItem, position);

            viewHolder.titleView.setText(contentItem.getTitle());

            TagApi tagApi = (TagApi) contentItem;
            // The key depends only on the tag id, so rebinding the same tag to the same view
            // matches the task already loading it.
            String imageCacheKey = ImageUtils.getNetworkCacheKey("tag", tagApi.id);
            boolean createNewTask = true;
            // Check if ImageView already has a task running.
            final ImageView imageView = viewHolder.imageView;
            // The image view's tag holds the BitmapWorkerTask loading into it. It is null when no
            // task is set or once a load has finished successfully or without a bitmap.
            ImageUtils.BitmapWorkerTask currentWorkerTask = (ImageUtils.BitmapWorkerTask) imageView.getTag();
            if (currentWorkerTask != null) {
                String currentKey = currentWorkerTask.getCacheKey();
                // For example, scrolling back to a card whose image is still loading finds the
                // same key and keeps that load instead of restarting it.
                if (currentKey != null && currentKey.equals(imageCacheKey)) {
                    // If task for this key already exists, do nothing.
                    createNewTask = false;
                } else {
                    // Key is different. Cancel current task if running. Otherwise, let it finish.
                    if (currentWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
                        // Only a running task is cancelled and untagged; a pending or finished
                        // task stays in the tag until setTag below replaces it.
                        currentWorkerTask.cancel(true);
                        imageView.setTag(null);
                    }
                }
            }
            // Only start a new task if none is loading this key.
            if (createNewTask) {
                // Placeholder background color by position until the image loads.
                imageView.setImageBitmap(null);
                imageView.setBackgroundColor(FormatUtils.getTiledColor(position));

                ImageUtils.BitmapWorkerTask workerTask = new ImageUtils.BitmapWorkerTask(context, null, 4);
                workerTask.setMinDownloadDelay(100L);
                workerTask.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                    @Override
                    public void onBitmapWorkerTaskPostExecute(ImageView view, Bitmap bitmap) {
                        // isAdded keeps a late result from being applied once the fragment is no
                        // longer attached.
                        if (isAdded() && bitmap != null) {
                            // Task was successful. Clear the tag and set the bitmap.
                            imageView.setTag(null);
                            imageView.setImageBitmap(bitmap);
                        } else if (bitmap == null && imageView.getTag() == workerTask) {
                            // No bitmap. Clear the tag so the next bind starts a new load.
                            imageView.setTag(null);
                        }
                    }
                });
                workerTask.execute(tagApi.getThumbnailUrl(), imageCacheKey);
                // The tag is set right after execute; the no-bitmap branch of the listener
                // compares against this stored task before clearing it.
                imageView.setTag(workerTask);
            }

            // Show the follow button only when the follow state is cached.
            FollowButton rowFollowButton = ((SubjectViewHolder) viewHolder).followButton;
            // Reads only the cache that getFollowingForIds fills in addAll; no request is made
            // here.
            ContentApi.FollowingItem followingItem = FollowingUtils.getInstance().getFollowsFromCache(contentItem.id);
            if (followingItem != null) {
                rowFollowButton.setVisibility(View.VISIBLE);
                rowFollowButton.setState(followingItem);
            } else {
                rowFollowButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void addAllContent(List<ContentApi> contentItems) {
            // Subjects are only added through addAll.
        }
    }

    /**
     * Card holder that adds a follow button; following or unfollowing logs an event for the
     * /profile/subjects screen.
     */
    private class SubjectViewHolder extends BaseProfileTabFragment.ViewHolder {
        FollowButton followButton;

        SubjectViewHolder(
                View itemView, ImageView imageView, TextView titleView,
                TextView subtitleView, FollowButton followButton,
                OnFeedContentItemClickListener clickListener)
        {
            super(itemView, imageView, titleView, subtitleView, clickListener);
            this.followButton = followButton;
            // The listener is set once per holder and reads content when it fires, so it reports
            // whichever item setData bound last.
            this.followButton.setFollowButtonListener(new FollowButton.OnFollowListener() {
                @Override
                public void onFollowChanged(FollowButton view, boolean isFollowing) {
                    if (isFollowing){
                        EventLogger.getInstance(mContext)
                                .onContentFollowed(content,"/profile/subjects", null);
                    } else {
                        EventLogger.getInstance(mContext)
                                .onContentUnfollowed(content,"/profile/subjects", null);
                    }
                }
            });
        }
    }

}
