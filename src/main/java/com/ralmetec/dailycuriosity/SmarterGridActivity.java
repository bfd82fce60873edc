/*
 * Shows the signed-in user's liked topics as a paged two-column grid with a header (avatar, name,
 * like count) and a bottom navigation bar. Pages are fetched off the main thread through
 * RecommendsUtils with topics.size() as the offset, and the scroll listener requests the next page
 * when the last row comes into view. TopicsLoadCallback appends each page and then loads the
 * per-topic recommend counts by id, so the grid rows and their counts can arrive in either order.
 * UI changes from the callback are posted to mainHandler, and loadingFlag stops a second fetch
 * from starting before the current one finishes.
 */
package com.ralmetec.dailycuriosity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.preferences.PreferencesActivity;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.RecommendsUtils;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.util.DeviceUtils;
import com.ralmetec.dailycuriosity.view.BottomNavigation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmarterGridActivity extends FragmentActivity implements View.OnClickListener {

    public static final String TAG = SmarterGridActivity.class.getSimpleName();

    /**
     * Adding 0.5 before the int cast rounds a non-negative spacing to the nearest pixel: 7.6
     * becomes 8.1 and then 8, while 7.4 becomes 7.9 and then 7.
     */
    private static final int gridSpacing = (int) (Dimens.SPACING + 0.5f);

    /**
     * Set when a fetch starts and cleared by the last runnable that TopicsLoadCallback posts, so
     * scrolling while a page is in flight does not start another request.
     */
    private final AtomicBoolean loadingFlag = new AtomicBoolean();

    /**
     * Backing list for the adapter, read by adapter methods on the main thread and sized from the
     * scroll listener and the fetch path; the copy-on-write list keeps those reads consistent
     * while a page is appended.
     */
    private final CopyOnWriteArrayList<TopicApi> topics = new CopyOnWriteArrayList<>();

    /**
     * Counts are matched to topics by index (see getCountItem), so pages of counts must be
     * appended in the same order as pages of topics.
     */
    private final CopyOnWriteArrayList<ContentApi.RecommendCountItem> recommendCounts =
            new CopyOnWriteArrayList<>();

    private ImageView settingsButton, avatarView;
    private BottomNavigation bottomNavigation;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private TopicAdapter adapter;
    private Context appContext;
    private ProgressBar progressBar;
    private ViewGroup noResultsLayout;
    /**
     * Holds the grid's scroll state between onSaveInstanceState and onRestoreInstanceState.
     */
    private Parcelable layoutState;
    private NetworkUtils.OfflineSnackbarReceiver connectivityReceiver;
    private boolean darkTheme;
    private TextView usernameTextView, countTextView;

    /**
     * Written by the callback's main-thread runnable and read in onScrolled; once true, the scroll
     * listener removes itself and paging stops.
     */
    private volatile boolean reachedEnd = false;

    /**
     * Created with the activity on the main thread, so posted runnables run where views may be
     * touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Only downward scrolls (dy > 0) can trigger paging. Example: 20 items, 6 attached children
     * and first visible position 14 give 6 + 14 >= 20, so fetchTopics(20) asks for the page after
     * the 20 loaded topics.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                int totalItemCount = topics.size();
                int childCount = gridLayoutManager.getChildCount();
                int totalCount = gridLayoutManager.getItemCount();
                int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                // The end check comes before the load check so the listener is detached on the
                // first downward scroll after the last page arrives.
                if (reachedEnd) {
                    recyclerView.removeOnScrollListener(scrollListener);
                } else if (childCount + firstVisibleItemPosition >= totalCount) {
                    if (!loadingFlag.get()) {
                        fetchTopics(totalItemCount);
                    }
                }
            }
        }
    };

    /**
     * One callback instance serves every page request.
     */
    private final TopicsLoadCallback topicsCallback = new TopicsLoadCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so the inflated layout
        // picks up the dark styles.
        darkTheme = PreferenceManager.getDefaultSharedPreferences(
                this).getBoolean("preference_content_theme", false);
        if (darkTheme) {
            setTheme(R.style.SmarterGridAppTheme_Dark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smarter_grid_activity);
        appContext = getApplicationContext();
        initViews();
        if (topics.isEmpty()) {
            String actionTopic = getIntent().getStringExtra("actionTopic");
            // When launched with a topic to like, the like request finishes before the first page
            // is loaded, so the newly liked topic can appear in the grid.
            if (!TextUtils.isEmpty(actionTopic)) {
                // load one topic and then load rest
                RecommendsUtils.getInstance().like(actionTopic, "topic",
                        new RecommendsUtils.SimpleRecommendsListener() {
                            @Override
                            public void onRecommended(ContentApi.RecommendCountItem item, boolean added) {
                                super.onRecommended(item, added);
                                loadNextPage();
                            }
                        });
            } else {
                loadNextPage();
            }
        }
        CuriosityAnalytics.getInstance(appContext).trackScreen("profile");
        CuriosityAnalytics.CleverTapTracker.trackViewedPath("/profile");
    }

    @Override
    public void onResume() {
        super.onResume();
        recyclerView.setEnabled(true);
        // A zero count leaves the header count empty instead of showing "0".
        int count = RecommendsUtils.getInstance().getTopicLikesCount();
        countTextView.setText(count > 0 ? TextFormats.formatCount(count) : "");
        if (bottomNavigation != null) {
            bottomNavigation.selectTab(2);
        }
        // The receiver is registered here and unregistered and nulled in onPause, so each resume
        // registers exactly one receiver for connectivity changes.
        if (connectivityReceiver == null) {
            connectivityReceiver = new NetworkUtils.OfflineSnackbarReceiver(this, findViewById(R.id.smarter_grid_layout));
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onPause() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        super.onPause();
    }

    private void initViews() {
        noResultsLayout = (ViewGroup) findViewById(R.id.no_results_layout);
        noResultsLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.smarter_grid_progress_bar);
        adapter = new TopicAdapter(this);
        recyclerView = (RecyclerView) findViewById(R.id.smarter_gridview);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Two columns; the spacing decoration below adds its gaps around every cell.
        gridLayoutManager = (new GridLayoutManager(this, 2));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(new GridSpacingDecoration(gridSpacing));
        // Change animations are turned off so the notifyItemRangeChanged calls made when counts
        // arrive rebind rows without a cross-fade.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        avatarView = (ImageView) findViewById(R.id.smarter_header_avatar);
        usernameTextView = (TextView) findViewById(R.id.smarter_header_username);
        countTextView = (TextView) findViewById(R.id.smarter_header_count);
        settingsButton = (ImageView) findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(this);
        loadUserHeader();
        setupBottomNavigation();
    }

    private void loadUserHeader() {
        final UserApi user = Session.get().getUser();
        // The finished bitmap is handed to the listener, which sets the avatar as a circular
        // drawable.
        ImageUtils.BitmapWorkerTask task = new ImageUtils.BitmapWorkerTask(appContext, null, 4);
        task.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
            @Override
            public void onBitmapWorkerTaskPostExecute(ImageView view, Bitmap bitmap) {
                RoundedBitmapDrawable drawable =
                        RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                drawable.setCircular(true);
                avatarView.setImageDrawable(drawable);
            }
        });
        task.execute(Session.get().getUserPhotoUrl(), "user_avatar");
        // Falls back to the literal name "User" when the session has no user.
        String name = user != null ? user.getFullName() : "User";
        usernameTextView.setText(name);
    }

    private void setupBottomNavigation() {
        BottomNavigation.NavItem feedTab =
                new BottomNavigation.NavItem(getString(R.string.daily), R.drawable.logo_mark_off);
        BottomNavigation.NavItem userTab =
                new BottomNavigation.NavItem(getString(R.string.me), R.drawable.ic_atom);
        BottomNavigation.NavItem searchTab =
                new BottomNavigation.NavItem(getString(R.string.discover), R.drawable.ic_search_black_36dp);
        // Items are ordered feed, search, user, so index 2 (selected here and in onResume) is this
        // screen's tab.
        bottomNavigation = new BottomNavigation.Builder(appContext)
                .setContainer((ViewGroup) findViewById(R.id.bottom_navigation_layout))
                .setItems(Arrays.asList(feedTab, searchTab, userTab))
                .setListener(navigationListener)
                .setSelectedIndex(2)
                .setDarkTheme(darkTheme).build();
    }

    public final BottomNavigation.OnTabSelectedListener navigationListener =
            new BottomNavigation.OnTabSelectedListener() {

                @Override
                public boolean onTabSelected(int position, boolean fromUserEvent) {
                    // Tabs 0 and 1 reorder an existing instance of the target activity to the
                    // front rather than always stacking a new one, and log the navigation. Tab 2
                    // scrolls this grid back to the top and returns false only when the grid is
                    // not set up yet.
                    switch (position) {
                        case 0: {
                            Intent intent = new Intent(SmarterGridActivity.this, DailyFeedActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            SmarterGridActivity.this.startActivity(intent);
                            CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/profile",
                                    "daily_page_icon");
                            return true;
                        }
                        case 1: {
                            Intent intent = new Intent(SmarterGridActivity.this, DiscoverFeedActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            SmarterGridActivity.this.startActivity(intent);
                            CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/profile",
                                    "discover_page_icon");
                            return true;
                        }
                        case 2: {
                            if (recyclerView != null) {
                                recyclerView.smoothScrollToPosition(0);
                                return true;
                            }
                            return false;
                        }
                    }
                    return true;
                }
            };


    @Override
    public void onClick(View view) {
        // Connectivity is checked once per click, although only the retry case uses it.
        boolean online = NetworkUtils.isNetworkAvailable(appContext);
        switch (view.getId()) {
            case R.id.no_results_layout: {
                if (online) {
                    noResultsLayout.setVisibility(View.GONE);
                    // The retry clears the "go learn something" button's listener before
                    // reloading; the empty-state runnable sets it again if the retry also comes
                    // back empty.
                    View go = noResultsLayout.findViewById(R.id.btn_no_results_tap);
                    go.setOnClickListener(null);
                    loadNextPage();
                } else {
                    Toast.makeText(appContext,
                            R.string.not_allowed_while_offline, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.btn_settings: {
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            }
            // Set as the handler for this button by the empty-state runnable; it leaves the
            // screen.
            case R.id.btn_no_results_tap: {
                onBackPressed();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // layoutState is read back from the bundle written by onSaveInstanceState.
        layoutState = savedInstanceState.getParcelable("layoutState");
        // The restored grid state is applied only when the layout manager already exists, which
        // initViews ensures from onCreate.
        if (layoutState != null && gridLayoutManager != null) {
            gridLayoutManager.onRestoreInstanceState(layoutState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A fresh snapshot is taken when possible; otherwise the last restored state is written
        // back so it is not lost.
        if (gridLayoutManager != null) {
            layoutState = gridLayoutManager.onSaveInstanceState();
        }
        outState.putParcelable("layoutState", layoutState);
        super.onSaveInstanceState(outState);
    }

    private void loadNextPage() {
        // Offset equals the number of topics already loaded, so each call asks for the page that
        // follows them.
        fetchTopics(topics.size());
    }

    private void fetchTopics(final int offset) {
        // Both onScrolled and loadNextPage route through this check. The user-likes request runs
        // on the shared background executor, and its results come back through topicsCallback.
        if (!loadingFlag.get()) {
            loadingFlag.set(true);
            BackgroundExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    RecommendsUtils.getInstance().getTopicLikesForUser(offset, topicsCallback);
                }
            });
        }
    }

    /**
     * Every side of every cell gets the same inset, so two neighbouring cells are 2 × spacing
     * apart, while the grid's outer edges get 1 × spacing.
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect,
                                   View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            outRect.top = spacing;
        }

    }

    /**
     * Inner (non-static) class so it reads the activity's topics and recommendCounts lists
     * directly instead of keeping its own copy.
     */
    public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {

        private Context context;

        public TopicAdapter(Context context) {
            this.context = context;
        }

        /**
         * Rows are inserted starting at the old size. Example: 20 existing topics plus a page of
         * 10 notifies an insert at 20 with count 10.
         */
        public void addTopics(List<TopicApi> items) {
            int lastItemIndex = topics.size();
            topics.addAll(items);
            notifyItemRangeInserted(lastItemIndex, items.size());
        }

        /**
         * Returns null while the counts for this position have not arrived yet, and bindTopic then
         * leaves the count text as it is.
         */
        public Object getCountItem(int position) {
            return position < recommendCounts.size() ? recommendCounts.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses one layout, so a single constant view type is returned.
            return R.id.recommend_item_meme_text;
        }

        public TopicViewHolder inflateTopicHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommend_item, parent, false);
            // The click listener opens the clicked topic and records the click under the
            // "/profile" screen.
            return new TopicViewHolder(view, new OnTopicClickListener() {
                @Override
                public void onTopicClick(TopicApi topic) {
                    openTopic(topic.slug, topic.contentType);
                    CuriosityAnalytics.getInstance(context)
                            .trackContentClicked("/profile", topic);
                }
            });
        }


        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            bindTopic(holder, position);
        }


        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateTopicHolder(parent, viewType);
        }

        /**
         * The image view's tag holds the BitmapWorkerTask last started for it, which lets a
         * recycled holder tell whether its image is already for this topic.
         */
        public void bindTopic(TopicViewHolder holder, int position) {
            final TopicApi topic = topics.get(position);
            ContentApi.RecommendCountItem recommendCount = (ContentApi.RecommendCountItem) getCountItem(position);
            String cacheKey = ImageUtils.getCacheKey("sg", topic);
            holder.setTopic(topic);
            holder.memeImage.setContentDescription(topic.title);
            holder.memeText.setText(topic.title);
            holder.memeText.invalidate();
            if (recommendCount != null) {
                holder.countText.setText(TextFormats.formatCount(recommendCount.totalCount));
            }
            boolean load = true;
            // A reused view whose task has the same cache key keeps its image and skips the
            // reload; a different key cancels the old task so a late bitmap cannot land on the
            // wrong topic.
            if (holder.memeImage.getTag() != null) {
                ImageUtils.BitmapWorkerTask task = (ImageUtils.BitmapWorkerTask) holder.memeImage.getTag();
                String key = task.getCacheKey();
                load = key == null || !key.equals(cacheKey);
                if (load) {
                    task.cancel(true);
                }
                holder.memeImage.setTag(null);
                // Sets the image height to the cell width to keep it square once the cell has been
                // measured.
                holder.memeImage.getLayoutParams().height = holder.itemView.getWidth();
            }
            if (load) {
                // Clears the recycled bitmap and shows a placeholder colour chosen by position
                // while the new image loads.
                holder.memeImage.setImageBitmap(null);
                holder.memeImage.setBackgroundColor(TextFormats.colorForIndex(position));
                final String a9Id = topic.a9Id;
                String imageUrl = topic.getPreferredSquareImageUrl();
                if (imageUrl != null) {
                    ImageUtils.BitmapWorkerTask task = new ImageUtils.BitmapWorkerTask(
                            context, holder.memeImage, 4);
                    // On high-density screens, the filter stores the image's dominant colour under
                    // a9Id, and the listener then tints the title background with it. The title
                    // background is cleared until that colour is available.
                    if (DeviceUtils.isHighDensity()) {
                        task.addBitmapTaskWorkerFilter(new ImageUtils.BitmapWorkerTask
                                .StoreDominantColorFilter(context, a9Id, 0.5f));
                        task.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                            @Override
                            public void onBitmapWorkerTaskPostExecute(ImageView view, Bitmap bitmap) {
                                // If no colour was recorded for this a9Id, the title keeps the
                                // cleared background.
                                Map<String, Integer> colors = ImageUtils.BitmapWorkerTask.StoreDominantColorFilter.dominantColorsMap;
                                if (colors.containsKey(a9Id)) {
                                    int color = colors.get(a9Id);
                                    LayerDrawable layerDrawable = (LayerDrawable)
                                            ContextCompat.getDrawable(context, R.drawable.meme_title_background);
                                    GradientDrawable gradientDrawable = (GradientDrawable)
                                            layerDrawable.findDrawableByLayerId(R.id.meme_title_background_color);
                                    gradientDrawable.setColor(color);
                                    holder.memeText.setBackground(layerDrawable);
                                }
                            }
                        });
                        holder.memeText.setBackground(null);
                    }
                    task.executeOnExecutor(BackgroundExecutor.getExecutor(), imageUrl, cacheKey);
                    // The tag stores the new task so the next bind of this holder can compare
                    // cache keys or cancel it.
                    holder.memeImage.setTag(task);
                }
            }
        }

        private void openTopic(String topicSlug, String topicType) {
            // onResume enables the grid again.
            recyclerView.setEnabled(false);
            Intent intent = ContentRepository.getInstance(appContext)
                    .buildTopicIntent(topicSlug, topicType, null, -1);
            SmarterGridActivity.this.startActivity(intent);
        }

        /**
         * The topic is replaced on each bind, so a click reports the topic currently shown in the
         * cell rather than the one it was created for.
         */
        public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TopicApi topic;
            private ImageView memeImage;
            private TextView memeText, countText;
            private OnTopicClickListener listener;

            public TopicViewHolder(View itemView, OnTopicClickListener listener) {
                super(itemView);
                memeImage = (ImageView) itemView.findViewById(R.id.recommend_item_meme_image);
                memeText = (TextView) itemView.findViewById(R.id.recommend_item_meme_text);
                countText = (TextView) itemView.findViewById(R.id.recommend_item_count_text);
                this.listener = listener;
                itemView.setOnClickListener(this);
            }

            public void setTopic(TopicApi topic) {
                this.topic = topic;
            }

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTopicClick(topic);
                }
            }

        }

    }

    /**
     * Lets inflateTopicHolder give each holder its click behaviour without the holder knowing
     * about navigation or analytics.
     */
    public interface OnTopicClickListener {
        void onTopicClick(TopicApi topic);
    }

    /**
     * Runs after each page request. A null list skips the append, and a null list or an empty
     * first page while online shows the empty state. Every call ends by clearing loadingFlag.
     */
    private class TopicsLoadCallback extends RecommendsUtils.SimpleRecommendsListener<TopicApi> {

        @Override
        public void onGetRecommendsForUser(final List<TopicApi> items, boolean added) {
            if (items != null) {
                // startSize is captured before the page is appended on the main thread, so the
                // counts callback can tell whether the new rows exist yet.
                final int startSize = topics.size();
                final int newCount = items.size();
                ArrayList<String> idList = new ArrayList<>();
                for (TopicApi topic : items) {
                    idList.add(topic.a9Id);
                }
                // The counts request runs alongside the posted append, so either may finish first.
                RecommendsUtils.getInstance()
                        .getTopicLikesByIds(idList, new RecommendsUtils.SimpleRecommendsListener<ContentApi>() {
                            @Override
                            public void onGetRecommendsForIds(List<ContentApi.RecommendCountItem> items, boolean added) {
                                if (items != null && added) {
                                    recommendCounts.addAll(items);
                                    int finishSize = topics.size();
                                    // An empty grid refreshes everything it holds. Otherwise the
                                    // new range is refreshed only once the append has run.
                                    // Example: startSize 20 and newCount 10 refresh rows 20–29 if
                                    // finishSize is 30; if finishSize is still 20, nothing is
                                    // notified and the rows pick up their counts when first bound.
                                    if (startSize == 0) {
                                        adapter.notifyItemRangeChanged(0, finishSize);
                                    } else if (finishSize >= startSize + newCount) {
                                        adapter.notifyItemRangeChanged(startSize, newCount);
                                    }
                                }
                            }
                        });
                // Hides the progress bar and shows the grid before the append.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // RecyclerView rejects adapter notifications during a layout pass, so the
                        // page is appended and the end flag updated on the main thread.
                        // A page shorter than PAGE_SIZE marks the end. For example, 12 items
                        // against a larger page size stops further paging.
                        reachedEnd = newCount < RecommendsUtils.QUERY_LIMIT;
                        adapter.addTopics(items);
                    }
                });
            }
            boolean online = NetworkUtils.isNetworkAvailable(appContext);
            // Offline results do not switch to the empty state, which leaves the offline snackbar
            // receiver to report the problem.
            if ((items == null || (topics.isEmpty() && items.isEmpty())) && online) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView textView = (TextView) findViewById(R.id.no_results_textview);
                        TextView history = (TextView) findViewById(R.id.btn_no_results_tap);
                        if (history != null && textView != null) {
                            textView.setText(getString(R.string.smarter_empty_copy));
                            history.setText(getString(R.string.go_learn_something));
                            history.setOnClickListener(SmarterGridActivity.this);
                        }
                        recyclerView.setVisibility(View.GONE);
                        noResultsLayout.setVisibility(View.VISIBLE);
                        noResultsLayout.setOnClickListener(SmarterGridActivity.this);
                    }
                });
            }
            // Posted after the append runnable on the same handler, so the flag is cleared only
            // after the page is in the list, and onScrolled cannot fetch again with a stale
            // offset.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadingFlag.set(false);
                }
            });
        }

    }

}
