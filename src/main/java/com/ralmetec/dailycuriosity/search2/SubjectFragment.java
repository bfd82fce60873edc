/*
 * Shows the subjects related to one tag as a two-column grid of cards, each with an image, a title
 * and a follow button. Pages of 25 come from the tag-related feed and are appended through
 * SubjectAdapter.addItems. That method then asks FollowManager for the follow state of the new
 * subjects and rebinds that range when the state changes. bindItem reads the cached follow state
 * to show or hide each card's button, and loads card images in LoadImageTasks kept in the
 * ImageView's tag, so a later bind can reuse or cancel them. Header and progress rows span both
 * columns.
 */
package com.ralmetec.dailycuriosity.search2;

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

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.util.FollowManager;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.ImageLoader.LoadImageTask;
import com.ralmetec.dailycuriosity.util.TagManager;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.view.FollowButton;

import java.util.ArrayList;
import java.util.List;

/**
 * used to display results for subject tag content type
 */
public class SubjectFragment extends FeedFragment {

    /**
     * Stores the tag identity in the fragment arguments under fixed keys, which Android keeps when
     * it recreates the fragment; contentType is always "subject" here.
     */
    public static SubjectFragment newInstance(String tagId, String tagName, String tagNamespace) {
        SubjectFragment result = new SubjectFragment();
        Bundle args = new Bundle();
        args.putString("contentType", "subject");
        args.putString("tagId", tagId);
        args.putString("tagName", tagName);
        args.putString("tagNamespace", tagNamespace);
        result.setArguments(args);
        return result;
    }

    @Override
    protected String resetAdapter() {
        return "subject";
    }

    @Override
    protected void setupRecyclerView() {
        recyclerView.setAdapter(new SubjectAdapter(context));
    }

    @Override
    protected void fetchFeed() {
        // Two columns: each subject card takes one span, so cards sit two per row, while the
        // lookup below widens the header and progress rows to both spans. The lookup fetches the
        // adapter on every call and returns 1 while none is set.
        layoutManager = new GridLayoutManager(context, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                SubjectAdapter adapter = (SubjectAdapter)recyclerView.getAdapter();
                // header (1) and progress (2) rows span the full width
                if (adapter != null && (adapter.getItemViewType(position) == 1 ||
                        adapter.getItemViewType(position) == 2)) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

    }

    @Override
    protected void requestRemoteFeed(int offset) {
        // Asks for 25 related items starting at the given offset; the response goes to the shared
        // feedCallback, so paging follows whatever offset the caller passes.
        CuriosityClient.getApiV3Service().getTagRelatedFeed(tagId, offset, 25, feedCallback);
    }

    private class SubjectAdapter extends FeedAdapter {

        SubjectAdapter(Context context) {
            super(context);
        }

        @Override
        public void addItems(List<ContentApi.ContentItem> items) {
            // The base call appends first, so this.items already holds the new batch when the
            // start position is computed below.
            super.addItems(items);
            if (!items.isEmpty()) {
                List<String> subjectIds = new ArrayList<>();
                for (ContentApi.ContentItem item : items) {
                    // Every item must carry non-null content, since its id is read directly.
                    subjectIds.add(item.content.id);
                }
                if (!subjectIds.isEmpty()) {
                    // Start index of the batch just appended: with 25 items before and 25 added,
                    // size is 50, so lastPos is 25 and count is 25.
                    final int lastPos = this.items.size() - subjectIds.size();
                    final int count = subjectIds.size();
                    FollowManager.getInstance().fetchFollowingsExcludingCached(subjectIds, true, new FollowManager.NoOpFollowCallback() {
                        @Override
                        public void onFollowingsLoaded(List<ContentApi.FollowingItem> followingItems, boolean changed) {
                            // Rebinds only when the fetch changed follow state, so bindItem can
                            // show the follow button for subjects that had no cached following
                            // item before; with the numbers above it refreshes 26 positions
                            // starting at 25.
                            if (changed) {
                                notifyItemRangeChanged(lastPos, count + 1);
                            }
                        }
                    });
                }
            }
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
                // The header reuses the single resultsHeader view rather than inflating one. A
                // non-empty server message replaces the count text; otherwise a total of 3 gives
                // "3 " plus the plural subjects string, and a total of exactly 1 gives "1
                // subject".
                TextView countView = (TextView)resultsHeader.findViewById(R.id.search_tab_results_header_title);
                final TextView sortView = (TextView)resultsHeader.findViewById(R.id.search_tab_results_header_sort);
                if (!TextUtils.isEmpty(feed.meta.message)) {
                    countView.setText(feed.meta.message);
                } else {
                    String type = total != 1 ?
                            context.getString(R.string.subjects) :
                            "subject";
                    countView.setAllCaps(true);
                    countView.setText(TextFormats.formatCount(total) + " " + type);
                }

                // Blanking the sort label and removing its drawables leaves the subject header
                // with no sort control.
                sortView.setText("");
                sortView.setCompoundDrawables(null, null, null, null);
                resultsHeader.setBackgroundResource(R.drawable.results_header_background_dark);

                return new HeaderHolder(resultsHeader, countView, sortView);
            } else if (viewType == 2) {
                return new ProgressHolder(progressItem);
            }
            // Any other view type is a subject card; it has no stats view, so null is passed in
            // its place.
            ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.subject_card, parent, false);
            ImageView image = (ImageView)v.findViewById(R.id.subject_card_image);
            TextView title = (TextView)v.findViewById(R.id.subject_card_title);
            FollowButton followButton = (FollowButton)v.findViewById(R.id.subject_card_follow_button);
            SubjectCardViewHolder subjectCardViewHolder = new SubjectCardViewHolder(v, image, title, null, followButton, new ItemClickListener() {
                @Override
                public void onClick(ContentApi contentApi, int position) {
                    TagApi subject = (TagApi)contentApi;
                    Intent intent = TagManager.getInstance().createTagIntent(context, subject);
                    startActivity(intent);
                    // The analytics path and feed id come from the clicked subject, not from the
                    // fragment's tag; a namespace "science" and name "physics" give the feed id
                    // "science_physics_grid_member".
                    String feedId = subject.namespace + "_" + subject.name + "_grid_member";
                    CuriosityAnalytics.getInstance(context).trackNavigationClick("/tags/" + subject.namespace + "/" + subject.name + "/subjects", feedId);
                }
            });
            return subjectCardViewHolder;
        }

        @Override
        public void bindItem(final ItemHolder itemHolder, int position) {
            // Header and footer positions hold no content, so binding stops before getItem is
            // called.
            if (itemHolder == null || isHeader(position) || isFooter(position)) {
                return;
            }
            ContentApi contentApi = getItem(position);
            if (contentApi != null) {
                itemHolder.bind(contentApi, position);

                itemHolder.title.setText(contentApi.getTitle());

                String entityId = contentApi.id;
                TagApi subjectItem = (TagApi)contentApi;
                boolean reload = true;
                String entityKey = ImageLoader.prefixedKey("tag", entityId);
                // The ImageView's tag holds the last LoadImageTask started for it. A task whose
                // getUrl() equals this "tag"-prefixed key is left alone and nothing reloads. A
                // different task that is still running is cancelled and detached. A different task
                // that has finished simply leads to a fresh load.
                LoadImageTask prevTask = (LoadImageTask)itemHolder.image.getTag();
                if (prevTask != null) {
                    if (prevTask.getUrl() != null && prevTask.getUrl().equals(entityKey)) {
                        reload = false;
                    } else if (prevTask.getStatus() == AsyncTask.Status.RUNNING)  {
                        prevTask.cancel(true);
                        itemHolder.image.setTag(null);
                        reload = true;
                    }
                }

                if (reload) {
                    final ImageView image = itemHolder.image;
                    image.setImageBitmap(null);
                    // While the image loads, the view shows a background color picked by position
                    // behind a cleared bitmap.
                    int color = TextFormats.colorForIndex(position);
                    image.setBackgroundColor(color);

                    // Each load waits at least 100 ms. The task is stored in the view's tag only
                    // after execute, and that tag is what the next bind checks.
                    LoadImageTask loadImageTask = new LoadImageTask(context, null, 4);
                    loadImageTask.setMinDelay(100L);
                    loadImageTask.setListener(new LoadImageTask.OnBitmapLoadedListener() {
                        @Override
                        public void onBitmapLoaded(ImageView view, Bitmap bitmap) {
                            // Results that arrive after the fragment is detached are ignored.
                            // Clearing the tag after a success or a null bitmap means the next
                            // bind of this view starts a new load.
                            if (isAdded() && bitmap != null) {
                                image.setTag(null);
                                image.setImageBitmap(bitmap);
                            } else if (bitmap == null && image.getTag() == loadImageTask) {
                                image.setTag(null);
                            }
                        }
                    });
                    String imageUrl = subjectItem.getThumbnailUrl();
                    loadImageTask.execute(imageUrl, entityKey);
                    image.setTag(loadImageTask);
                }

                FollowButton followButton = ((SubjectCardViewHolder)itemHolder).followButton;
                // The follow button shows only when FollowManager already holds a following item
                // for this id; the refresh in addItems is what makes it appear once the fetch
                // completes.
                ContentApi.FollowingItem followingItem = FollowManager.getInstance().getFollowingItem(contentApi.id);
                if (followingItem != null) {
                    followButton.setVisibility(View.VISIBLE);
                    followButton.setState(followingItem);
                } else {
                    followButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private class SubjectCardViewHolder extends ItemHolder {

        FollowButton followButton;

        SubjectCardViewHolder(View view, ImageView image, TextView title, TextView stats, FollowButton followButton, ItemClickListener listener) {
            super(view, image, title, stats, listener);
            this.followButton = followButton;
            // Tracks follow and unfollow with a feed id built from the fragment's own tag, such as
            // "/tags/ns/name/subjects". The content field is read when the button changes, so the
            // event reports whatever the holder is bound to at that moment.
            followButton.setFollowButtonListener(new FollowButton.OnFollowListener() {
                @Override
                public void onFollowChanged(FollowButton button, boolean following) {
                    TagApi tagApi = (TagApi) content;
                    String feedId = "/tags/" + tagNamespace + "/" + tagName + "/subjects";
                    if (following) {
                        CuriosityAnalytics.getInstance(context).trackContentFollowed(content, feedId, null);
                    } else {
                        CuriosityAnalytics.getInstance(context).trackContentUnfollowed(content, feedId, null);
                    }
                }
            });
        }
    }
}
