/*
 * Shows the subjects related to a tag as a two-column grid of cards, paging 25 at a time through
 * the related-tag feed, with a full-width header row and progress row. The base fragment drives
 * loading through getRemoteFeedData and the setup hooks, and SubjectAdapter builds the header,
 * progress and card holders, then binds each card's title, thumbnail and follow button. When a
 * page is appended, addAll asks FollowingUtils for the follow state of the new ids and rebinds
 * that range once the final answer arrives, so follow buttons hidden for lack of cached data can
 * appear. Tapping a card opens that subject's tag, and follow toggles are logged against this
 * tab's tag path.
 */
package com.ralmetec.dailycuriosity.tag;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.util.FollowingUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.TagUtils;
import com.ralmetec.dailycuriosity.view.FollowButton;

import java.util.ArrayList;
import java.util.List;

public class RelatedTagTabFragment extends BaseTagTabFragment {
    /**
     * Sent as the contentType argument, returned by getContentType, and used as the singular
     * header label when the total is exactly one.
     */
    public static final String CONTENT_TYPE = "subject";


    /**
     * Unlike the topic and video tabs, this tab also stores the tag name and namespace, which the
     * follow listener needs to build its event path; storing them through setArguments keeps them
     * across fragment re-creation.
     */
    public static RelatedTagTabFragment newInstance(
            String tagId,
            String tagName,
            String tagNamespace) {

        RelatedTagTabFragment fragment = new RelatedTagTabFragment();

        Bundle args = new Bundle();
        args.putString("contentType", CONTENT_TYPE);
        args.putString("tagId", tagId);
        args.putString("tagName", tagName);
        args.putString("tagNamespace", tagNamespace);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    protected void setupLayoutManager() {
        // Two spans per row, so a card that takes one span sits beside another card, while a
        // two-span row fills the width.
        mLayoutManager = new GridLayoutManager(mContext, 2);
        ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The span lookup can run before an adapter is attached; with a null adapter every
                // position falls through to one span.
                SubjectAdapter adapter = ((SubjectAdapter) mRecyclerView.getAdapter());

                // header (1) and progress bar (2) span the full row
                if (adapter != null &&
                        (adapter.getItemViewType(position) == 1 || adapter.getItemViewType(position) == 2)) {
                    return 2;
                }

                return 1;
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
    }


    @Override
    protected void setupAdapter() {
        mRecyclerView.setAdapter(new SubjectAdapter(mContext));
    }


    @Override
    protected void getRemoteFeedData(int offset) {
        // Requests one page of 25 related items starting at offset and hands the results to the
        // shared mContentResultsCallback. No sort is passed, which is why the header blanks its
        // sort control.
        CuriosityClient.getApiV3Service().getTagRelatedFeed(mTagId, offset, 25, mContentResultsCallback);
    }


    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }


    /**
     * Adds a follow button to the base holder; each toggle is logged as a follow or unfollow of
     * the content bound to this holder.
     */
    private class SubjectViewHolder extends ViewHolder {
        FollowButton followButton;

        SubjectViewHolder(View v, ImageView imageView, TextView titleView, TextView subtitleView, FollowButton followButton, OnTagContentItemClickListener listener) {
            super(v, imageView, titleView, subtitleView, listener);

            this.followButton = followButton;
            this.followButton.setFollowButtonListener(new FollowButton.OnFollowListener() {
                @Override
                public void onFollowChanged(FollowButton followButton, boolean isFollowed) {
                    TagApi tag = (TagApi) content;
                    // The path names the tag this tab belongs to, not the toggled subject; for
                    // example, namespace "x" and name "y" give "/tags/x/y/subjects".
                    String viewSrc = "/tags/" + mTagNamespace + "/" + mTagName + "/subjects";

                    if (isFollowed) {
                        EventLogger.getInstance(mContext).onContentFollowed(content, viewSrc, null);
                    }
                    else {
                        EventLogger.getInstance(mContext).onContentUnfollowed(content, viewSrc, null);
                    }
                }
            });
        }
    }


    private class SubjectAdapter extends TagContentAdapter {
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindContentViewHolder((ViewHolder) holder, position);
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createContentViewHolder(parent, viewType);
        }


        SubjectAdapter(Context context) {
            super(context);
        }


        @Override
        public void addAll(List<ContentApi.ContentItem> items) {
            // The superclass call comes first, so this.items already holds the new page when start
            // is computed below.
            super.addAll(items);

            if (!items.isEmpty()) {
                List<String> ids = new ArrayList<>();
                for (ContentApi.ContentItem item : items) {
                    ids.add(item.content.id);
                }

                if (!ids.isEmpty()) {
                    final int count = ids.size();
                    // Index of the first new item, assuming the page was appended at the end: with
                    // 50 items after adding 25, start is 25 and count is 25.
                    final int start = this.items.size() - count;

                    // bindContentViewHolder shows the follow button only when getFollowsFromCache
                    // returns data, so the new range is rebound once the final callback arrives;
                    // in the example above this rebinds 26 positions from index 25.
                    FollowingUtils.getInstance().getFollowingForIds(ids, true, new FollowingUtils.SimpleOnFollowingAdapter() {
                        @Override
                        public void onGetFollowingForIds(List<ContentApi.FollowingItem> followingItems, boolean isFinal) {
                            if (isFinal) {
                                notifyItemRangeChanged(start, count + 1);
                            }
                        }
                    });
                }
            }
        }


        @Override
        public ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
            // The header view is a single instance held by the fragment and is reconfigured each
            // time a header holder is created.
            if (viewType == 1) {
                TextView title = (TextView) mFeedHeaderItem.findViewById(R.id.search_tab_results_header_title);
                TextView sort = (TextView) mFeedHeaderItem.findViewById(R.id.search_tab_results_header_sort);

                // A non-empty meta message from the feed replaces the count line. Otherwise the
                // title is the formatted total plus "subject" when the total is 1, or the subjects
                // string for any other total.
                if (!TextUtils.isEmpty(mFeedApi.meta.message)) {
                    title.setText(mFeedApi.meta.message);
                } else {
                    String videos = mFeedResultsTotal == 1 ? CONTENT_TYPE : context.getString(R.string.subjects);
                    title.setAllCaps(true);
                    title.setText(FormatUtils.formatWithCommas(mFeedResultsTotal) + " " + videos);
                }
                // This feed has no sort, so both the label text and its compound drawables are
                // cleared, leaving no sort control in the header.
                sort.setText("");
                sort.setCompoundDrawables(null, null, null, null);

                mFeedHeaderItem.setBackgroundResource(R.drawable.results_header_background_dark);
                return new HeaderViewHolder(mFeedHeaderItem, title, sort);
            }
            else if (viewType == 2) {
                return new ProgressBarViewHolder(mFeedProgressBarItem);
            }

            // Every other view type is a subject card. The card has no subtitle view, so null is
            // passed and the holder's subtitleView stays null.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.subject_card, parent, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.subject_card_image);
            TextView titleView = (TextView) itemView.findViewById(R.id.subject_card_title);
            FollowButton followButton = (FollowButton) itemView.findViewById(R.id.subject_card_follow_button);

            return new SubjectViewHolder(
                itemView, imageView, titleView, null, followButton,
                new OnTagContentItemClickListener() {
                    @Override
                    public void onClick(ContentApi api, int position) {
                        // Opens the tapped subject's own tag page, then logs the tap with that
                        // subject's path and a grid_member label; for example, namespace "x" and
                        // name "y" give the action "/tags/x/y/subjects" and the label
                        // "x_y_grid_member".
                        TagApi tag = (TagApi) api;

                        Intent intent = TagUtils.getInstance().buildTagIntent(context, tag);
                        startActivity(intent);

                        String action = "/tags/" + tag.namespace + "/" + tag.name + "/subjects";
                        String label = tag.namespace + "_" + tag.name + "_" + "grid_member";

                        EventLogger.getInstance(context).onNavItemClicked(action, label);
                    }
                }
            );
        }


        @Override
        public void bindContentViewHolder(ViewHolder vh, final int position) {
            // Header and footer rows have their own holders and no content item, so they are left
            // as created.
            if (vh == null || isHeaderPosition(position) || isFooterPosition(position)) {
                return;
            }

            ContentApi api = getItem(position);

            if (api != null) {
                vh.setData(api, position);
                vh.titleView.setText(api.getTitle());

                // thumbnail image
                TagApi tag = (TagApi) api;
                // Every item is cast to TagApi, so this feed must hold only tag content.
                // isSameImage becomes true when the view's current task already loads this tag's
                // thumbnail; the image is then neither cleared nor reloaded, so the rebind
                // triggered from addAll does not flash the cards.
                boolean isSameImage = false;

                // target view
                final ImageView imageView = vh.imageView;

                // cache key
                final String cacheKey = ImageUtils.getNetworkCacheKey("tag", tag.id);

                // cancel async task
                ImageUtils.BitmapWorkerTask task = (ImageUtils.BitmapWorkerTask) vh.imageView.getTag();
                // The view's tag holds the last worker task started for it. A different cache key
                // means the holder now shows another item, so a still-running load for the old
                // item is cancelled and the tag cleared.
                if (task != null) {
                    if (task.getCacheKey() != null && task.getCacheKey().equals(cacheKey)) {
                        isSameImage = true;
                    }
                    else {
                        if (task.getStatus() == AsyncTask.Status.RUNNING) {
                            task.cancel(true);
                            vh.imageView.setTag(null);
                        }
                    }
                }

                if (!isSameImage) {
                    // Clears the previous bitmap and shows a placeholder colour chosen by position
                    // until the new thumbnail arrives.
                    imageView.setImageBitmap(null);
                    imageView.setBackgroundColor(FormatUtils.getTiledColor(position));

                    ImageUtils.BitmapWorkerTask bitmapWorkerTask = new ImageUtils.BitmapWorkerTask(context, null, 4);
                    bitmapWorkerTask.setMinDownloadDelay(100L);

                    // set listener
                    bitmapWorkerTask.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                        @Override
                        public void onBitmapWorkerTaskPostExecute(ImageView view, Bitmap bitmap) {
                            // Results that arrive after the fragment is detached, or loads that
                            // return no bitmap, are ignored, and the placeholder stays.
                            if (isAdded() && bitmap != null) {
                                imageView.setTag(null);     // remove worker task tag
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });

                    // The task is then stored on the view so that the next bind of this view can
                    // compare its cache key or cancel it.
                    bitmapWorkerTask.execute(tag.getThumbnailUrl(), cacheKey);

                    // tag bitmap worker task
                    imageView.setTag(bitmapWorkerTask);
                }

                // get follow button from viewholder
                FollowButton followBtn = ((SubjectViewHolder) vh).followButton;

                // check cache for follow data
                ContentApi.FollowingItem following = FollowingUtils.getInstance().getFollowsFromCache(api.id);

                // if cached, set follow button state
                if (following != null) {
                    followBtn.setVisibility(View.VISIBLE);
                    followBtn.setState(following);
                }
                else {
                    // Without cached follow state the button is hidden rather than shown in a
                    // default state; the rebind from addAll's follow lookup brings it back once
                    // data exists.
                    followBtn.setVisibility(View.GONE);
                }
            }
        }
    }
}
