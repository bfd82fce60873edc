/*
 * Profile tab listing the subjects the current user follows, as a two-column grid of cards with an
 * image, a title and a follow button. Pages of 25 come from the tag-followed feed for the user's
 * analytics id through BaseTabFragment's loading flow. After each page, the adapter asks
 * FollowManager for the follow states of the new subjects and redraws their rows once those
 * arrive, since binding shows a follow button only for subjects whose state is already cached.
 * Tapping a card opens that tag's screen and logs a navigation event; toggling follow logs a
 * follow or unfollow event.
 */
package com.ralmetec.dailycuriosity.converter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.util.FollowManager;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.TagManager;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.view.FollowButton;

import java.util.ArrayList;
import java.util.List;

public class SubjectTabFragment extends BaseTabFragment {

    /**
     * contentType "subject" means this tab loads only once visible and always from the network,
     * since the offline branch applies only to "topic".
     */
    public static SubjectTabFragment newInstance() {
        SubjectTabFragment fragment = new SubjectTabFragment();
        Bundle args = new Bundle();
        args.putString("contentType", "subject");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupRecyclerView() {
        // Replaces the base one-column layout and divider with a two-column grid.
        layoutManager = new GridLayoutManager(context, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                SubjectAdapter adapter = (SubjectAdapter) recyclerView.getAdapter();
                // Header and progress rows span the full width
                if (adapter != null && adapter.isFooter(position)) {
                    return 2;
                }
                // Every other row takes one column, giving two cards per line.
                return position == 0 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void resetAdapter() {
        // loadFeed calls this for every first page, so a reload starts from an empty adapter.
        recyclerView.setAdapter(new SubjectAdapter(context));
    }

    @Override
    protected void requestRemoteFeed(int offset) {
        // Runs on the background executor and reports to feedCallback, which clears loading. The
        // page size 25 is the same count below which feedCallback sets endReached.
        String uid = UserManager.getInstance().getCurrentUser().getAnalyticsId();
        CuriosityClient.getApiV3Service().getProfileTagFollowedFeed(uid, "subject", offset, 25, feedCallback);
    }

    private class SubjectAdapter extends ContentAdapter {
        SubjectAdapter(Context context) {
            super(context);
        }

        @Override
        public void addItems(List<ContentApi.ContentItem> items) {
            super.addItems(items);
            if (!items.isEmpty()) {
                List<String> cids = new ArrayList<>();
                for (ContentApi.ContentItem item : items) {
                    cids.add(item.content.id);
                }
                if (!cids.isEmpty()) {
                    int newItemCount = cids.size();
                    // Index in items of the first new subject; because of the header, its row is
                    // start + 1.
                    final int start = this.items.size() - newItemCount;
                    final int count = newItemCount;
                    FollowManager.getInstance().fetchFollowingsExcludingCached(cids,
                            true, new FollowManager.NoOpFollowCallback() {

                        private void notifyRangeChanged(int start, int count) {
                            // The extra one covers the header shift. With 25 old and 10 new items,
                            // start is 25 and rows 25 to 35 are redrawn: the new subjects in rows
                            // 26 to 35, plus the last old one.
                            notifyItemRangeChanged(start, count + 1);
                        }

                        @Override
                        public void onFollowingsLoaded(List<ContentApi.FollowingItem> data,
                                                       boolean loaded) {
                            // Rows are redrawn only when the fetch reports loaded, and the change
                            // is posted through handler.
                            if (loaded) {
                                handler.post(() -> notifyRangeChanged(start, count));
                            }
                        }
                    });
                }
            }
        }

        @Override
        public ContentHolder createHolder(ViewGroup parent, int viewType) {
            // View type 1 is the header. It shows the total count and hides the sort subtitle.
            if (viewType == 1) {
                TextView titleTextView = (TextView) headerView.findViewById(R.id.profile_tab_results_header_title);
                TextView subtitleTextView = (TextView) headerView.findViewById(R.id.profile_tab_results_header_sort);
                titleTextView.setText(TextFormats.formatCount(totalCount));
                subtitleTextView.setVisibility(View.GONE);
                headerView.setBackgroundResource(R.drawable.results_header_background_dark);
                return new HeaderHolder(headerView, titleTextView, subtitleTextView);
            } else if (viewType == 2) {
                // View type 2 is the shared progress row.
                return new ProgressHolder(progressItemView);
            } else {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                ViewGroup card = (ViewGroup) inflater.inflate(R.layout.subject_card, parent, false);
                ImageView imageView = (ImageView) card.findViewById(R.id.subject_card_image);
                TextView titleTextView = (TextView) card.findViewById(R.id.subject_card_title);
                FollowButton followButton = (FollowButton) card.findViewById(R.id.subject_card_follow_button);
                return new FollowHolder(card, imageView, titleTextView, null, followButton,
                        new ItemClickListener() {
                            @Override
                            public void onClick(ContentApi content, int position) {
                                // Every item in this tab is a TagApi; the cast fails for any other
                                // content.
                                TagApi tagApi = (TagApi) content;
                                Intent intent = TagManager.getInstance().createTagIntent(context, tagApi);
                                startActivity(intent);
                                String screenName = "/profile/subjects";
                                String eventLabel = tagApi.namespace + "_" + tagApi.name + "_grid_member";
                                CuriosityAnalytics.getInstance(context).trackNavigationClick(screenName, eventLabel);
                            }
                        });
            }
        }

        @Override
        public void bindHolder(ContentHolder contentHolder, int position) {
            // Header and footer rows have no content to bind.
            if (contentHolder == null || isHeader(position) || isFooter(position)) {
                return;
            }
            ContentApi content = getItem(position);
            if (content == null) {
                return;
            }
            contentHolder.bind(content, position);
            contentHolder.titleView.setText(content.getTitle());
            final TagApi tagApi = (TagApi) content;
            String newKey = ImageLoader.prefixedKey("tag", tagApi.id);
            // Stays true unless the view's last task was for this same key, in which case that
            // load, running or finished, is kept and no new one starts.
            boolean reuseImage = true;
            ImageLoader.LoadImageTask prevTask = (ImageLoader.LoadImageTask) contentHolder.thumbnailView.getTag();
            if (prevTask != null) {
                if (prevTask.getUrl() != null && prevTask.getUrl().equals(newKey)) {
                    reuseImage = false;
                } else if (prevTask.getStatus() == AsyncTask.Status.RUNNING) {
                    prevTask.cancel(true);
                    contentHolder.thumbnailView.setTag(null);
                }
            }
            if (reuseImage) {
                contentHolder.thumbnailView.setImageBitmap(null);
                // Until the bitmap arrives, the view shows no image over a color chosen by
                // position.
                contentHolder.thumbnailView.setBackgroundColor(TextFormats.colorForIndex(position));
                final ImageView imageView = contentHolder.thumbnailView;
                ImageLoader.LoadImageTask task =
                        new ImageLoader.LoadImageTask(context, null, 4);
                task.setMinDelay(100L);
                task.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(ImageView view, Bitmap bitmap) {
                        // A bitmap is shown only while the fragment is still added, and clearing
                        // the tag means a later bind loads it again.
                        if (SubjectTabFragment.this.isAdded() && bitmap != null) {
                            imageView.setTag(null);
                            imageView.setImageBitmap(bitmap);
                        } else if (bitmap == null && imageView.getTag() == task) {
                            // No bitmap. Clear the tag so the next bind starts a new load.
                            imageView.setTag(null);
                        }
                    }
                });
                task.execute(tagApi.getThumbnailUrl(), newKey);
                // The task is kept in the view's tag so the next bind of this view can compare
                // keys or cancel it.
                contentHolder.thumbnailView.setTag(task);
            }
            FollowButton followButton = ((FollowHolder) contentHolder).followButton;
            // The button shows only for subjects whose follow state FollowManager already holds.
            // Other subjects get it when the fetch in addItems redraws their rows.
            ContentApi.FollowingItem followedItem = FollowManager.getInstance().getFollowingItem(content.id);
            if (followedItem != null) {
                followButton.setVisibility(View.VISIBLE);
                followButton.setState(followedItem);
            } else {
                followButton.setVisibility(View.GONE);
            }
        }

        /**
         * Saved topics only load when contentType is "topic", so this tab does not use this path.
         * Anything passed here is dropped.
         */
        @Override
        public void addApis(List<ContentApi> contentApis) {
        }
    }

    private class FollowHolder extends ContentHolder {
        FollowButton followButton;

        FollowHolder(View view, ImageView thumbnailView, TextView titleTextView, TextView textView,
                     FollowButton followButton, ItemClickListener listener) {
            super(view, thumbnailView, titleTextView, textView, listener);
            this.followButton = followButton;
            // Events use the content from the latest bind, so they name the subject currently
            // shown.
            this.followButton.setFollowButtonListener(new FollowButton.OnFollowListener() {
                @Override
                public void onFollowChanged(FollowButton button, boolean isFollowed) {
                    if (isFollowed) {
                        CuriosityAnalytics.getInstance(context).trackContentFollowed(content, "/profile/subjects", null);
                    } else {
                        CuriosityAnalytics.getInstance(context).trackContentUnfollowed(content, "/profile/subjects", null);
                    }
                }
            });
        }
    }
}
