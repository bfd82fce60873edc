/*
 * Shows a scrollable list of subject tags fetched from the subjects feed in pages of 50, with a
 * bottom navigation bar for moving to other screens. onCreate builds the views and requests the
 * first page. After that, the scroll listener asks for the next page whenever the last laid-out
 * row comes into view. loadPage uses the atomic loading flag so only one request runs at a time,
 * and posts list updates to the main-thread handler. TagAdapter keeps the fetched tags and adds a
 * progress footer row while endReached is false; tapping a row starts the intent built by
 * TagManager for that tag.
 */
package com.ralmetec.dailycuriosity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.FeedApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.preferences.PreferencesActivity;
import com.ralmetec.dailycuriosity.util.TagManager;
import com.ralmetec.dailycuriosity.view.BottomNavigation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SubjectsActivity extends AppCompatActivity {

    public static final String TAG = "SubjectsActivity";

    // Member variables
    private Context appContext;
    private Handler handler;
    private Toolbar toolbar;
    private BottomNavigation bottomNav;
    private ViewGroup noResultsLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TagAdapter adapter;

    protected ViewGroup progressItem;

    private boolean darkTheme;
    /**
     * Set from each page response (true once a page returns fewer than 50 items) and read by the
     * scroll listener and the adapter's footer logic; volatile because the write happens inside a
     * posted runnable.
     */
    private volatile boolean endReached;
    /**
     * True from the moment a request starts until its result has been applied, so loadPage ignores
     * scroll and retry calls while a page is in flight.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Only downward scrolls (dy > 0) are checked, so scrolling back up never triggers a request.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                int totalItems = adapter.getItemCount();
                int visibleItems = layoutManager.getChildCount();
                int totalItemsLayout = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Once the end is reached the listener detaches itself. Otherwise a page loads
                // when the last laid-out position is visible: with 51 layout items, first visible
                // 41 and 10 children, 41 + 10 >= 51 requests the page at offset 50.
                if (endReached) {
                    // Remove scroll listener if end reached
                    recyclerView.removeOnScrollListener(scrollListener);
                } else if ((visibleItems + pastVisibleItems) >= totalItemsLayout && !loading.get()) {
                    loadNextPage();
                }
            }
        }
    };

    // Parcelable for saving list state
    private Parcelable listState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme runs before super.onCreate and setContentView so the dark style applies to the
        // inflated layout; darkTheme is also passed to the bottom navigation builder.
        darkTheme = true;
        if (darkTheme) {
            setTheme(R.style.SubjectsAppTheme_Dark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.subjects_activity);
        appContext = getApplicationContext();
        // Created on the main thread in onCreate, so runnables posted from the feed callbacks
        // update views on that thread.
        handler = new Handler();

        initViews();
        // Called after initViews because loadPage reads adapter.tags and shows the progress bar,
        // both of which must exist first.
        loadNextPage();

        CuriosityAnalytics.getInstance(appContext).trackScreen("subjects");
        CuriosityAnalytics.CleverTapTracker.trackViewedPath("/subjects");
    }

    /**
     * Initialize views
     */
    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.subjects_progress_bar);
        noResultsLayout = (ViewGroup) findViewById(R.id.no_results_layout);
        // The retry button calls loadNextPage, which resumes from the current tag count, so an
        // empty list retries the first page with the full-screen spinner.
        noResultsLayout.findViewById(R.id.btn_no_results_tap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextPage();
            }
        });
        noResultsLayout.setVisibility(View.GONE);

        adapter = new TagAdapter(this);
        recyclerView = (RecyclerView) findViewById(R.id.subjects_recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(appContext, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(appContext, R.drawable.search_suggested_row_divider);
        ((DividerItemDecoration) itemDecoration).setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(itemDecoration);

        // Inflated once with the RecyclerView as parent but not attached, so it gets list layout
        // params; every footer view holder wraps this same view.
        progressItem = (ViewGroup) getLayoutInflater().inflate(R.layout.feed_progressbar_item, recyclerView, false);
        progressItem.setBackgroundColor(ContextCompat.getColor(appContext, R.color.darkest_gray));

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Disabling change animations stops rows from cross-fading when the adapter reports item
        // changes.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        initToolbar();
        initBottomNav();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.subjects_toolbar);
        toolbar.findViewById(R.id.subjects_toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Always set index to Discover when we return
        if (bottomNav != null) {
            bottomNav.selectTab(1);
        }
    }

    /**
     * Initialize bottom navigation
     */
    private void initBottomNav() {
        // Create items
        BottomNavigation.NavItem daily = new BottomNavigation.NavItem(
                getString(R.string.daily), R.drawable.logo_mark_off);
        BottomNavigation.NavItem discover = new BottomNavigation.NavItem(
                getString(R.string.discover), R.drawable.ic_search_black_36dp);
        BottomNavigation.NavItem saved = new BottomNavigation.NavItem(
                "Saved", R.drawable.ic_atom);
        BottomNavigation.NavItem profile = new BottomNavigation.NavItem(
                "Profile", R.drawable.ic_settings_black_36dp);

        // Build bottom nav view
        bottomNav = new BottomNavigation.Builder(getApplicationContext())
                .setContainer((ViewGroup) findViewById(R.id.bottom_navigation_layout))
                .setItems(Arrays.asList(new BottomNavigation.NavItem[]{daily, discover, saved, profile}))
                .setListener(bottomNavListener)
                .setSelectedIndex(1)
                .setDarkTheme(darkTheme)
                .build();
    }

    /**
     * Used only for the first page (offset 0); later pages rely on the footer row instead of
     * hiding the list.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        noResultsLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Leaves the no-results layout alone, so each caller sets its visibility after calling this.
     */
    private void showContent() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the layout manager normally exists and the saved scroll position
        // is handed to it.
        listState = savedInstanceState.getParcelable("listState");
        if (listState != null && layoutManager != null) {
            layoutManager.onRestoreInstanceState(listState);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (layoutManager != null) {
            // Captures the current scroll position when the layout manager exists; otherwise the
            // previously restored state is saved again.
            listState = layoutManager.onSaveInstanceState();
        }
        outState.putParcelable("listState", listState);

        super.onSaveInstanceState(outState);
    }

    private void loadNextPage() {
        // The number of tags already held is the offset, so 50 loaded tags request items 50 to 99
        // next.
        loadPage(adapter.tags.size());
    }

    private void loadPage(final int offset) {
        // A second call while a request is pending returns without effect; the flag is cleared
        // only in the callbacks.
        if (loading.get()) {
            return;
        }

        loading.set(true);

        if (offset == 0) {
            showLoading();
        }

        // Any page shorter than this limit marks the end of the feed.
        final int limit = 50;
        CuriosityClient.getApiV3Service().getSubjectsFeed(offset, limit, new Callback<FeedApi>() {
            @Override
            public void success(FeedApi feedApi, Response response) {
                onFeedLoaded(feedApi, response);
            }

            public void onFeedLoaded(FeedApi feed, Response response) {
                if (feed != null && feed.contentItems != null) {
                    int numItems = feed.contentItems.size();
                    final List<ContentApi.ContentItem> items = feed.contentItems;
                    // For example, a page of 30 items gives 30 < 50, so this is the last page and
                    // the footer goes away.
                    final boolean lastPage = numItems < limit;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int footerPosition = adapter.tags.size();
                            // Measured before endReached changes: with 50 tags and the end not yet
                            // reached the count is 51, so a footer exists at position 50 and is
                            // announced as removed when this page is the last.
                            boolean hadFooter = adapter.getItemCount() > footerPosition;
                            endReached = lastPage;
                            if (hadFooter && lastPage) {
                                adapter.notifyItemRemoved(footerPosition);
                            }
                            showContent();
                            noResultsLayout.setVisibility(View.GONE);
                            adapter.addItems(items);
                            // Cleared only after addItems has grown the list, so a scroll in
                            // between cannot repeat the same offset and fetch duplicate tags.
                            loading.set(false);
                        }
                    });
                } else {
                    // Cleared here when nothing arrives, and after the items are added otherwise,
                    // so later scrolls can request again.
                    loading.set(false);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the list stays as loaded and the retry layout is shown; the loading
                // flag is cleared right away so a retry tap can start a new request.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showContent();
                        noResultsLayout.setVisibility(View.VISIBLE);
                    }
                });
                loading.set(false);
            }
        });
    }

    /**
     * Bottom navigation listener
     */
    private final BottomNavigation.OnTabSelectedListener bottomNavListener = new BottomNavigation.OnTabSelectedListener() {
        @Override
        public boolean onTabSelected(int index, boolean reselected) {
            // Indices follow the order given to setItems in initBottomNav: 0 daily, 1 discover, 2
            // saved, 3 profile. Returning true accepts the selection; index 1 closes this screen
            // instead.
            switch (index) {
                case 0:
                    // Daily Page
                    Intent dailyIntent = new Intent(SubjectsActivity.this, DailyFeedActivity.class);
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a new one.
                    dailyIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(dailyIntent);

                    // Analytics
                    CuriosityAnalytics analytics = CuriosityAnalytics.getInstance(appContext);
                    analytics.trackNavigationClick("/subjects", "daily_page_icon");

                    break;

                case 1:
                    // Discover page
                    finish();

                    // Analytics
                    analytics = CuriosityAnalytics.getInstance(appContext);
                    analytics.trackNavigationClick("/subjects", "discover_page_icon");

                    // Don't change tab selection
                    return false;

                case 2:
                    // Profile Page
                    Intent profileIntent = new Intent(SubjectsActivity.this, ProfileActivity.class);
                    profileIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(profileIntent);

                    // Analytics
                    analytics = CuriosityAnalytics.getInstance(appContext);
                    analytics.trackNavigationClick("/subjects", "me_page_icon");

                    break;

                case 3:
                    // Settings Page
                    Intent settingsIntent = new Intent(SubjectsActivity.this, PreferencesActivity.class);
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(settingsIntent);
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Rows are the loaded tags plus, while more pages may follow, one trailing progress row with
     * view type 1.
     */
    class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        private final Context context;
        private final List<TagApi> tags;

        public TagAdapter(Context context) {
            this.context = context;
            this.tags = new ArrayList<>();
        }

        protected boolean isLoadingItem(int position) {
            int count = tags.size();
            // With 50 tags and the end not reached, position 50 is the footer; with no tags there
            // is never a footer, so the first load shows the full-screen spinner instead.
            return !endReached && count > 0 && position >= count;
        }

        public TagApi getItem(int position) {
            return isLoadingItem(position) ? null : tags.get(position);
        }

        public void addItems(List<ContentApi.ContentItem> contentItems) {
            // Fixed size is turned off while the insert is reported and then turned back on,
            // matching the setting made in initViews.
            recyclerView.setHasFixedSize(false);

            int offset = tags.size();
            for (ContentApi.ContentItem item : contentItems) {
                // Each item's content is cast to TagApi, so the subjects feed must hold only tag
                // content.
                tags.add((TagApi) item.content);
            }
            // Only the new tags are reported as inserted, starting at the old size; for example,
            // 50 existing tags plus 30 new inserts positions 50 to 79.
            notifyItemRangeInserted(offset, contentItems.size());

            // Restore started state
            recyclerView.setHasFixedSize(true);
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
            // View type 1 comes from getItemViewType for the footer position and reuses the single
            // progressItem view.
            if (viewType == 1) {
                return new ProgressViewHolder(progressItem);
            }

            LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.feed_simple_list_item, container, false);
            TextView titleView = (TextView) layout.findViewById(R.id.feed_simple_list_item_title);
            return new TagViewHolder(layout, titleView, new OnTagClickListener() {
                @Override
                public void onTagClick(TagApi tag) {
                    Intent intent = TagManager.getInstance().createTagIntent(context, tag);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int i) {
            // Footer rows have no tag and no title view, so binding stops before getItem would
            // return null.
            if (holder == null || isLoadingItem(i)) {
                return;
            }

            TagApi tag = getItem(i);
            holder.setTag(tag);
            holder.titleView.setText(tag.getLabel());
        }

        @Override
        public int getItemCount() {
            int count = tags.size();
            // For example, 50 tags give 51 rows while more may load, and exactly 50 once the end
            // is reached; an empty list gives 0.
            return !endReached && count > 0 ? count + 1 : count;
        }

        @Override
        public int getItemViewType(int position) {
            return isLoadingItem(position) ? 1 : 0;
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so a tag's id changes if rows before it move.
            return position;
        }

        protected class ProgressViewHolder extends TagViewHolder {
            public ProgressViewHolder(ViewGroup layout) {
                // No title view and no listener, so taps on the footer do nothing.
                super(layout, null, null);
            }
        }

        public class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            OnTagClickListener listener;

            private ViewGroup layout;
            private TextView titleView;
            private TagApi tag;

            public TagViewHolder(ViewGroup layout, TextView titleView, OnTagClickListener listener) {
                super(layout);
                this.layout = layout;
                this.layout.setOnClickListener(this);
                this.titleView = titleView;
                this.listener = listener;
            }

            public void setTag(TagApi tag) {
                this.tag = tag;
            }


            @Override
            public void onClick(View view) {
                // The tag was set by the last bind; the holder forwards it to the listener that
                // creates the tag intent.
                if (listener != null) {
                    listener.onTagClick(tag);
                }
            }

        }
    }

    /**
     * Links a row click to the adapter's handling without the holder depending on the activity.
     */
    private interface OnTagClickListener {

        void onTagClick(TagApi tag);
    }

}
