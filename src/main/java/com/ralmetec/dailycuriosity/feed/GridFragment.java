/*
 * Shows one feed section as a RecyclerView in one of three modes chosen by setupAdapter. A
 * single-column tag list is filled page by page from a search request when no items are given or
 * the group config has a "path". A two-column tag card grid is used when the first given item is a
 * tag, and a topic card list when it is a topic. A factory puts the title, ref and JSON config
 * into the bundle and the items into a field; readArguments parses them back, and onCreateView
 * then runs setupViews before setupAdapter. In paging mode the host scroll view calls onScrolled,
 * which calls loadNextPage near the bottom; fetchPage runs the request on an executor and posts
 * results to handler, and the loading and reachedEnd flags gate further requests.
 */
package com.ralmetec.dailycuriosity.feed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.SnapHelper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentGroupApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.util.ContentUtils;
import com.ralmetec.dailycuriosity.util.FollowingUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.JsonUtils;
import com.ralmetec.dailycuriosity.util.RecommendsUtils;
import com.ralmetec.dailycuriosity.util.TagUtils;
import com.ralmetec.dailycuriosity.util.ThreadUtils;
import com.ralmetec.dailycuriosity.view.FollowButton;
import com.ralmetec.dailycuriosity.view.ObservableNestedScrollView;
import com.ralmetec.dailycuriosity.view.SmarterButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Nested scrolling is turned off in setupViews, and no RecyclerView scroll listener is added, so
 * page loads are triggered only by the outer scroll view's onScrolled callback.
 */
public class GridFragment extends BaseFeedFragment implements SnappableFeedFragment, ObservableNestedScrollView.ScrollListener {
    public static final String TAG = "GridFragment";

    /**
     * Each value is a scaled pixel size truncated to int; at a scale of 2.0 they give 16, 32 and 2
     * pixels. Being static, they are computed once when the class loads, so AppConfig.scale must
     * already hold its value by then.
     */
    public static final int DEFAULT_GRID_PADDING = (int) (8 * AppConfig.scale);
    public static final int DEFAULT_CARD_PADDING = (int) (16 * AppConfig.scale);
    public static final int DEFAULT_LIST_PADDING = (int) (1 * AppConfig.scale);

    /**
     * Bundle keys written by the factories and read back in readArguments.
     */
    public static final String ARG_TITLE = "gridTitle";
    public static final String ARG_REF = "gridRef";
    public static final String ARG_CONF = "gridConf";

    private RecyclerView gridRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private TextView titleView;
    private String gridTitle;
    private String gridRef;
    private JsonObject gridConfig;
    private ViewHolder viewHolder;

    /**
     * Initial items handed in by a factory; they are kept as a plain field, not in the bundle, so
     * only the instance the factory built has them.
     */
    private List<ContentApi.ContentItem> contentItems;

    /**
     * Set while a page request is outstanding and cleared 300 ms after its callback, on both
     * success and failure; fetchPage and onScrolled do nothing while it is set.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Non-null only in paging mode; addContent uses it to choose its target adapter, and
     * loadNextPage reads its item count as the request offset.
     */
    private SimpleListAdapter listAdapter;

    /**
     * Read once in setupViews, so it only matters if set before onCreateView.
     */
    private boolean snapEnabled = false;
    private OnFeedGridEventListener eventListener;

    /**
     * Written from the request callback and read by onScrolled.
     */
    private volatile boolean reachedEnd = false;

    /**
     * Posted from setupAdapter to load the first page. isAdded keeps it from running once the
     * fragment is detached, and any exception from loading is discarded so the posted task does
     * not throw on the handler's thread.
     */
    private final Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                try {
                    loadNextPage();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    };

    /**
     * Posted 300 ms after every response, so a new request cannot start until the results posted
     * just before it have been handled.
     */
    private final Runnable resetLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            loading.set(false);
        }
    };

    /**
     * Receives share presses from topic cards, together with the grid ref and the card's adapter
     * position.
     */
    public interface OnFeedGridEventListener {
        void onItemSharePressed(ContentApi item, String gridRef, int position);
    }

    /**
     * Title and config are stored as null, so readArguments leaves gridConfig null. A null or
     * empty list then selects paging mode, but fetchPage returns at once without a config, so the
     * list stays empty.
     */
    public static GridFragment newInstance(List<ContentApi.ContentItem> contentItems, String ref) {
        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, null);
        args.putString(ARG_REF, ref);
        args.putString(ARG_CONF, null); // no conf
        fragment.setArguments(args);
        fragment.contentItems = contentItems;
        return fragment;
    }

    /**
     * Creates a grid for a content group. If the group config has a path, the items are
     * fetched dynamically.
     * @param contentGroupApi the content group to show
     * @param ref the grid reference
     * @return new instance of GridFragment
     */
    public static GridFragment newInstance(ContentGroupApi contentGroupApi, String ref) {
        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, contentGroupApi.title);
        args.putString(ARG_REF, ref);
        // The group config is stored as JSON text in the bundle and parsed back in readArguments.
        args.putString(ARG_CONF, JsonUtils.getGson().toJson(contentGroupApi.groupConfig));
        fragment.setArguments(args);
        // The items travel beside the bundle, not inside it; a non-empty list is shown directly
        // unless the config has a path.
        fragment.contentItems = contentGroupApi.contentItems;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An existing holder, either from an earlier call or from setViewHolder, is reused instead
        // of inflating the layout again.
        if (viewHolder == null) {
            viewHolder = new ViewHolder((ViewGroup) inflater.inflate(R.layout.feed_grid_fragment, container, false));
        }
        // container must be set before setupViews, which searches it for the title, and it is also
        // what onScrolled measures.
        this.container = viewHolder.itemView;

        // setupViews must run first: it fills gridRecyclerView, titleView and progressBar, which
        // setupAdapter and the adapter constructors read.
        setupViews();
        setupAdapter();

        return this.container;
    }

    @Override
    protected void readArguments(Bundle arguments) {
        // The title may be null (list factory) and is then hidden in setupViews.
        gridTitle = arguments.getString(ARG_TITLE);
        gridRef = arguments.getString(ARG_REF);
        String conf = arguments.getString(ARG_CONF);
        // A non-null config must parse to a JSON object because of the cast; a missing config
        // leaves gridConfig null, which makes fetchPage a no-op.
        if (conf != null)
            gridConfig = (JsonObject) new JsonParser().parse(conf);
        else
            gridConfig = null;
    }

    /**
     * Has effect only when called before onCreateView, since setupViews attaches the
     * PagerSnapHelper only at that time.
     */
    public void enableSnapHelper() {
        snapEnabled = true;
    }

    /**
     * progressBar is assigned in setupViews, so this and hideProgressBar need the view to have
     * been created.
     */
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Unwraps each ContentItem to its content object and hands the raw list to the adapter in use.
     * In paging mode that is listAdapter; otherwise the RecyclerView's current adapter is cast to
     * IntentListAdapter, so one must already be attached. The element type is unchecked here, so
     * each adapter's own casts decide which content it accepts.
     */
    public void addContent(List<ContentApi.ContentItem> contentItems) {
        List items = new ArrayList<>();
        for (ContentApi.ContentItem contentItem : contentItems) {
            items.add(contentItem.content);
        }

        // The bar is hidden before adding, so it is not left showing even when the page is empty.
        hideProgressBar();

        if (listAdapter != null)
            listAdapter.addItems(items);
        else
            ((IntentListAdapter) gridRecyclerView.getAdapter()).addItems(items);
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setOnFeedGridEventListener(OnFeedGridEventListener listener) {
        this.eventListener = listener;
    }

    public void setViewHolder(ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    private void setupViews() {
        titleView = (TextView) container.findViewById(R.id.feed_grid_title);

        // The title is rendered from HTML markup; an empty or null title hides its whole wrapper.
        if (!TextUtils.isEmpty(gridTitle)) {
            titleView.setText(FormatUtils.fromHtml(gridTitle));
            viewHolder.titleWrapper.setVisibility(View.VISIBLE);
        } else {
            viewHolder.titleWrapper.setVisibility(View.GONE);
        }

        gridRecyclerView = viewHolder.recyclerView;
        // The list is laid out inside an outer scrolling container, which handles the scrolling;
        // see onScrolled.
        gridRecyclerView.setNestedScrollingEnabled(false);
        gridRecyclerView.setItemAnimator(null); // setting to null disables item animations
        // PagerSnapHelper makes a fling stop with one item aligned, page by page.
        if (snapEnabled) {
            // snap only if enabled
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(gridRecyclerView);
        }

        // disable change animations if an item animator is set
        RecyclerView.ItemAnimator animator = gridRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        progressBar = viewHolder.progressBar;
    }

    /**
     * The mode depends on whether items were given, on the config path and on the first item's
     * type. Every branch ends by installing layoutManager, so each branch must assign it before
     * the final setLayoutManager.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupAdapter() {
        // Paging mode is chosen for null or empty items, or for a non-empty config "path" even
        // when items were given; in that case the given items are not shown and the list is filled
        // only by requests.
        if (contentItems == null || contentItems.isEmpty()
                || (gridConfig != null && !TextUtils.isEmpty(JsonUtils.getString(gridConfig, "path")))) {
            // we're in search mode
            layoutManager = new GridLayoutManager(context, 1);
            listAdapter = new TagListAdapter(context);
            // Each row gets DEFAULT_LIST_PADDING below it and no side or top offset.
            gridRecyclerView.addItemDecoration(new BottomSpaceDecoration(DEFAULT_LIST_PADDING));
            gridRecyclerView.setAdapter(listAdapter);
            gridRecyclerView.setHasFixedSize(true);
            gridRecyclerView.setBackgroundColor(Color.GRAY);
            ((LinearLayout.LayoutParams) gridRecyclerView.getLayoutParams()).rightMargin = 0;

            // secondary text color
            TypedValue tv = new TypedValue();
            // The theme attribute is resolved with resolveRefs set to true, so tv.data holds the
            // final color value rather than a reference.
            theme.resolveAttribute(R.attr.themeTextSecondaryColor, tv, true);
            int secondaryTextColor = tv.data;
            titleView.setTextColor(secondaryTextColor);
            titleView.setAllCaps(true);
            // setLetterSpacing exists only from Lollipop on, which the version check guards and
            // the TargetApi annotation covers.
            if (VersionUtils.isAboveKitKat())
                titleView.setLetterSpacing(0.1f);

            // load the first page shortly after setup
            handler.removeCallbacks(loadMoreRunnable);
            handler.postDelayed(loadMoreRunnable, 500L);
        } else {
            // Only the first item's type is checked; the rest of the list is assumed to be of the
            // same kind.
            String firstContentType = contentItems.get(0).contentType;
            // -1 marks an unrecognised type: no adapter, decoration or items are added, and
            // layoutManager keeps its previous value, which is null on first creation.
            int padding = -1;
            if ("tag".equals(firstContentType)) {
                layoutManager = new GridLayoutManager(context, 2);
                RecyclerView.Adapter adapter;

                if ("onboarding".equals(JsonUtils.getString(gridConfig, "theme"))) {
                    ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return (contentItems.size() <= 3) ? 2 : 1;
                        }
                    });
                    adapter = new TagGridAdapter(context, true);
                    // The compact onboarding cards sit without gaps; their heights are sized in
                    // createTagHolder instead.
                    padding = 0;
                } else {
                    adapter = new TagGridAdapter(context);
                    padding = DEFAULT_GRID_PADDING;
                }

                gridRecyclerView.setAdapter(adapter);
                gridRecyclerView.setHasFixedSize(true);

            } else if ("topic".equals(firstContentType)) {
                // Topic cards are laid out by a LinearLayoutManager in its default orientation,
                // sized and centred by TopicCardHolder.setupCard.
                layoutManager = new LinearLayoutManager(context);
                TopicListAdapter topicListAdapter = new TopicListAdapter(context);
                gridRecyclerView.setAdapter(topicListAdapter);
                gridRecyclerView.setHasFixedSize(true);
                padding = 0;
            }

            // addContent must come after setAdapter, because in these modes listAdapter is null
            // and addContent reads the RecyclerView's adapter.
            if (padding != -1) {
                gridRecyclerView.addItemDecoration(new GridSpaceDecoration(padding));
                gridRecyclerView.setBackgroundColor(Color.TRANSPARENT);
                addContent(contentItems);
            }
        }

        gridRecyclerView.setLayoutManager(layoutManager);
    }

    private void loadNextPage() {
        // The offset sent as "page" is the number of items already shown: 0 first, then 100 after
        // one full page, and so on. listAdapter must exist, which only holds in paging mode.
        fetchPage(listAdapter.getItemCount());
    }

    /**
     * synchronized together with the loading flag keeps two callers from starting overlapping
     * requests; a null config means there is nothing to fetch.
     */
    private synchronized void fetchPage(final int page) {
        if (loading.get() || gridConfig == null)
            return;

        loading.set(true);
        showProgressBar();
        // Every "/api_v3/" in the configured path is removed, so "/api_v3/search/tags" becomes
        // "search/tags" before it is passed to the service.
        final String path = JsonUtils.getString(gridConfig, "path").replace("/api_v3/", "");
        // Sort order and field selection come from the config's nested "params" object.
        final String orderBy = JsonUtils.getString(gridConfig.getAsJsonObject("params"), "order_by");
        final String fields = JsonUtils.getString(gridConfig.getAsJsonObject("params"), "fields");
        // The page size also serves as the end marker: any shorter page sets reachedEnd.
        final int limit = 100;

        // The request is started from an executor thread; every view update in the response
        // handler is posted to handler.
        ThreadUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                CuriosityClient.getApiV3Service().getDynamicSearchFeed(path, fields, orderBy, page, limit, new Callback<ContentGroupApi>() {
                    @Override
                    public void success(ContentGroupApi groupApi, Response response) {
                        handleResponse(groupApi, response);
                    }

                    // A null body or a null item list adds nothing and leaves reachedEnd
                    // unchanged, so a later scroll can ask again.
                    public void handleResponse(final ContentGroupApi groupApi, Response response) {
                        if (groupApi != null && groupApi.contentItems != null) {
                            final int size = groupApi.contentItems.size();
                            final List<ContentApi.ContentItem> contentItems = groupApi.contentItems;
                            // A page shorter than the limit marks the end. 100 items keeps paging;
                            // 37 stops it, and onScrolled then detaches this observer.
                            reachedEnd = size < limit; // determine if we've reached the end
                            // Views may only be touched on handler's thread, so both the progress
                            // bar and the adapter update go through this post.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressBar();
                                    addContent(contentItems);
                                }
                            });
                        }
                        // The reset is posted even when the body or its item list is null, so the
                        // flag never stays set. Since handler also received the addContent post
                        // first, those items are in the adapter before another request can read
                        // the item count.
                        handler.postDelayed(resetLoadingRunnable, 300);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure leaves the item count and reachedEnd unchanged, so the next
                        // qualifying scroll after the reset repeats the request at the same
                        // offset.
                        hideProgressBar();
                        handler.postDelayed(resetLoadingRunnable, 300);
                    }
                });
            }
        });
    }

    @Override
    public void onScrolled(NestedScrollView sv, int l, int t, int oldl, int oldt) {
        // Nothing happens without a view, after the last page, or while a request is in flight.
        // Once the end is reached this listener is removed, which requires the scroll view to be
        // an ObservableNestedScrollView.
        if (container == null || reachedEnd || loading.get()) {
            if (reachedEnd) ((ObservableNestedScrollView) sv).removeListener(this);
            return;
        }

        // Only downward movement (t greater than oldt) can trigger a load; upward scrolls and pure
        // horizontal movement are ignored.
        final int dy = t - oldt;
        if (dy > 0) {
            // scrolling down
            if (cachedHeight <= 0) cachedHeight = container.getRootView().getHeight();
            // For example, with t = 400, container top 1200 and root height 1800 the sum is 3400;
            // a container bottom of 3300 loads the next page, while a bottom of 3500 does not.
            int scrolledHeight = t + (container.getTop() + cachedHeight);
            if (scrolledHeight >= container.getBottom()) {
                // has scrolled within one screen height of the bottom of the grid
                loadNextPage();
            }
        }
    }

    /**
     * -1 until onScrolled first reads a positive root view height.
     */
    private int cachedHeight = -1;

    /**
     * Half the padding is put on the left, right and top, and the full padding at the bottom. With
     * padding 16, neighbouring columns are 8 + 8 = 16 apart and stacked cards 16 + 8 = 24 apart.
     */
    private static class GridSpaceDecoration extends RecyclerView.ItemDecoration {
        private int padding;

        public GridSpaceDecoration(int padding) {
            this.padding = padding;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = padding / 2;
            outRect.right = padding / 2;
            outRect.bottom = padding;
            outRect.top = padding / 2;
        }
    }

    /**
     * Adds space only below each item, giving a gap of exactly the padding between rows.
     */
    private static class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
        private int padding;

        public BottomSpaceDecoration(int padding) {
            this.padding = padding;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = padding;
            outRect.top = 0;
        }
    }

    /**
     * Holds the inflated grid layout and its key views so the same layout can be kept across
     * onCreateView calls or supplied through setViewHolder.
     */
    public static class ViewHolder {
        public ViewGroup itemView;
        public RecyclerView recyclerView;
        public FrameLayout titleWrapper;
        public ProgressBar progressBar;

        public ViewHolder(ViewGroup itemView) {
            recyclerView = (RecyclerView) itemView.findViewById(R.id.feed_grid_recyclerview);
            progressBar = (ProgressBar) itemView.findViewById(R.id.feed_grid_progress_bar);
            titleWrapper = (FrameLayout) itemView.findViewById(R.id.feed_grid_title_wrapper);
            this.itemView = itemView;
        }
    }

    /**
     * Two-column tag cards. Items are added through addItems, but insertion is announced to the
     * RecyclerView only from the follow lookup callback.
     */
    private class TagGridAdapter extends RecyclerView.Adapter implements IntentListAdapter<TagApi> {
        private final List<TagApi> items;
        private final Context context;
        private final int cardWidth;
        private final boolean compact;

        public TagGridAdapter(Context ctx) {
            this(ctx, false);
        }

        public TagGridAdapter(Context ctx, boolean compact) {
            context = ctx;
            items = new ArrayList<>();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gridRecyclerView.getLayoutParams();
            // Half of the screen's short side after removing the left margin and grid padding on
            // both sides. For example, (1080 - (0 + 16) * 2) / 2 = 524; this needs
            // gridRecyclerView to be set before construction.
            cardWidth = (AppConfig.screenShortSide - ((layoutParams.leftMargin + DEFAULT_GRID_PADDING) * 2)) / 2;
            this.compact = compact;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createTagHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindTagHolder((FrameLayoutHolder) viewHolder, i);
        }

        public TagApi getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so they do not follow an item when the list changes.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Every card uses one view type, so any recycled holder fits any position.
            return R.id.subject_card_title;
        }

        @Override
        public void addItems(List<TagApi> contentItems) {
            // start and count are taken before the loop, from the current size and the incoming
            // list size.
            final int start = items.size();
            final int count = contentItems.size();

            // pre-cache content item ids for following
            final List<String> itemIds = new ArrayList<>();
            for (TagApi contentItem : contentItems) {
                itemIds.add(contentItem.id);
                // Duplicates are skipped through List.contains, which compares by equals; the id
                // is still added to the follow lookup.
                if (!items.contains(contentItem))
                    items.add(contentItem);
            }
            if (!itemIds.isEmpty()) {
                FollowingUtils followingUtils = FollowingUtils.getInstance();
                // Follow states for the new ids are requested together so that bindTagHolder can
                // later read them from the cache.
                followingUtils.getFollowingForIds(itemIds, true, new FollowingUtils.SimpleOnFollowingAdapter() {
                    @Override
                    public void onGetFollowingForIds(List<ContentApi.FollowingItem> whatIds, boolean cacheHit) {
                        // Only when the lookup reports a cache hit is the insertion announced,
                        // through a post to handler, with the range computed above.
                        if (cacheHit) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyItemRangeInserted(start, count);
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Inflates a subject card and sizes its image, either as a square column card or, in
         * compact mode, so that all rows fill the remaining screen height.
         */
        public FrameLayoutHolder createTagHolder(ViewGroup viewGroup, int i) {
            CardView v = (CardView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.subject_card, viewGroup, false);
            ImageView image = (ImageView) v.findViewById(R.id.subject_card_image);
            TextView titleView = (TextView) v.findViewById(R.id.subject_card_title);
            FollowButton followButton = (FollowButton) v.findViewById(R.id.subject_card_follow_button);

            // A normal card's image is as tall as the card is wide, which makes it square.
            if (!compact) {
                image.getLayoutParams().height = cardWidth;
                image.setMinimumHeight(cardWidth);
            } else {
                // divisor is the number of rows: up to three items give one per row, and more are
                // halved with integer division, so 6 items give 3 rows and 5 give 2.
                int divisor = items.size();
                if (divisor > 3)
                    divisor /= 2;

                Resources res = context.getResources();
                int padding = res.getDimensionPixelSize(R.dimen.padding_base_2x);
                int toolbarHeight = res.getDimensionPixelSize(R.dimen.feed_daily_toolbar_height);
                int titleHeight = GridFragment.this.titleView.getMeasuredHeight();
                int bottomNavHeight = res.getDimensionPixelSize(R.dimen.bottom_navigation_height);
                // For example, with a long side of 1920, bottom nav 168, toolbar 168, title 96,
                // padding 32 and 3 rows: 1920 - (168 + 168 + 96 + 32 * 5) = 1328, so each image is
                // 1328 / 3 = 442 pixels tall. The title height is whatever titleView measured
                // last.
                int availableHeight = AppConfig.screenLongSide
                        - (bottomNavHeight + toolbarHeight + titleHeight + padding * (divisor + 2));
                int requiredHeight = availableHeight / divisor;

                // Compact cards drop their own padding so the computed heights add up without
                // extra space.
                v.setPadding(0, 0, 0, 0);
                image.getLayoutParams().height = requiredHeight;
                image.setMaxWidth(AppConfig.screenShortSide);
                image.setMinimumHeight(0);
            }

            return new FrameLayoutHolder(v, image, titleView, followButton, new ItemClickListener<TagApi>() {
                @Override
                public void onItemClicked(TagApi contentItem) {
                    // The click opens the tag's screen and then logs the navigation under "/" plus
                    // the grid ref.
                    Intent intent = buildIntent(contentItem);
                    startActivity(intent);

                    // log the navigation item
                    String navId = contentItem.namespace + "_" + contentItem.name + "_grid_member";
                    EventLogger.getInstance(context).onNavItemClicked("/" + gridRef, navId);
                }
            });
        }

        @Override
        public Intent buildIntent(TagApi contentItem) {
            return TagUtils.getInstance().buildTagIntent(context, contentItem);
        }

        /**
         * Binds the tag and title, starts an image load unless one for the same cache key is
         * already attached, and shows the follow button only when the cache holds a follow state.
         */
        public void bindTagHolder(final FrameLayoutHolder holder, int i) {
            final TagApi contentItem = getItem(i);
            String cacheKey = ImageUtils.getCacheKey("tag", contentItem.id);

            // check if the view already has the correct image
            boolean needsUpdate = true;

            holder.setData(contentItem);
            // The background color is chosen by position and stays visible until the bitmap
            // arrives.
            holder.imageView.setBackgroundColor(FormatUtils.getTiledColor(i));

            // The image view's tag holds the task that last loaded into it. The same cache key
            // means the right image is already there or loading; a different key cancels the old
            // task if it is still running.
            if (holder.imageView.getTag() != null) {
                ImageUtils.BitmapWorkerTask bitmapWorkerTask = (ImageUtils.BitmapWorkerTask) holder.imageView.getTag();
                if (bitmapWorkerTask.getCacheKey() != null && bitmapWorkerTask.getCacheKey().equals(cacheKey)) {
                    needsUpdate = false;
                } else if (bitmapWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
                    bitmapWorkerTask.cancel(true);
                    holder.imageView.setTag(null);
                }
            }

            // The image is cleared first so a recycled card does not show the previous tag's
            // picture while loading; the title is set on the same path.
            if (needsUpdate) {
                holder.imageView.setImageBitmap(null);

                // load async image
                ImageUtils.BitmapWorkerTask bitmapWorkerTask = new ImageUtils.BitmapWorkerTask(context, holder.imageView, 4);
                bitmapWorkerTask.executeOnExecutor(ThreadUtils.getExecutor(),
                        contentItem.getThumbnailUrl(), cacheKey);
                holder.imageView.setTag(bitmapWorkerTask);

                // set title
                holder.titleView.setText(contentItem.getLabel());
            }

            // set initial follow state
            FollowingUtils followingUtils = FollowingUtils.getInstance();
            // Only a cached follow state is used here; without one the button stays hidden for
            // this bind.
            ContentApi.FollowingItem followingItem = followingUtils.getFollowsFromCache(contentItem.id);

            if (followingItem != null) {
                holder.followButton.setState(followingItem);
                holder.followButton.setVisibility(View.VISIBLE);
            } else {
                holder.followButton.setVisibility(View.GONE);
            }
        }

        /**
         * Takes the inflated CardView as its FrameLayout and routes card clicks and follow changes
         * to the currently bound tag.
         */
        public class FrameLayoutHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private FrameLayout layout;
            private ImageView imageView;
            private TextView titleView;
            private FollowButton followButton;
            private ItemClickListener<TagApi> listener;
            private TagApi tag;

            public FrameLayoutHolder(FrameLayout itemView, ImageView imageView,
                                     TextView titleView, FollowButton followButton,
                                     ItemClickListener<TagApi> itemClickListener) {
                super(itemView);
                this.layout = itemView;
                this.layout.setOnClickListener(this);
                this.imageView = imageView;
                this.titleView = titleView;
                this.followButton = followButton;
                // Follow changes are logged for the tag set by the latest setData, together with
                // the grid ref.
                this.followButton.setFollowButtonListener(new FollowButton.OnFollowListener() {
                    @Override
                    public void onFollowChanged(FollowButton v, boolean follow) {
                        String ref = gridRef;
                        if (follow)
                            EventLogger.getInstance(context).onContentFollowed(tag, ref, null);
                        else
                            EventLogger.getInstance(context).onContentUnfollowed(tag, ref, null);
                    }
                });
                this.listener = itemClickListener;
            }

            public void setData(TagApi tag) {
                this.tag = tag;
            }

            @Override
            public void onClick(View v) {
                // Passes the tag from the latest bind, so a recycled holder reports its current
                // item.
                if (listener != null) {
                    listener.onItemClicked(tag);
                }
            }
        }
    }

    /**
     * Click callback used by the holders to hand their bound item back to the adapter that created
     * them.
     */
    private interface ItemClickListener<T> {
        public void onItemClicked(T contentItem);
    }

    /**
     * The common contract addContent relies on: addItems appends items, and buildIntent makes the
     * screen to open for one of them.
     */
    private interface IntentListAdapter<T> {
        public Intent buildIntent(T contentItem);

        public void addItems(List<T> contentItems);
    }

    /**
     * Single-text list rows used in paging mode; subclasses supply binding and the intent for an
     * item.
     */
    abstract class SimpleListAdapter<T> extends RecyclerView.Adapter implements IntentListAdapter<T> {
        private final List<T> items;
        private final Context context;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createLayoutHolder(viewGroup, viewType);
        }

        public SimpleListAdapter(Context ctx) {
            context = ctx;
            items = new ArrayList<>();
        }

        public T getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            return R.id.feed_simple_list_item_layout;
        }

        @Override
        public void addItems(List<T> contentItems) {
            // Fixed size is turned off around the insertion notice and restored right after.
            gridRecyclerView.setHasFixedSize(false);
            int positionStart = items.size();
            items.addAll(contentItems);
            notifyItemRangeInserted(positionStart, contentItems.size());
            gridRecyclerView.setHasFixedSize(true);
        }

        /**
         * Each row opens the intent from buildIntent when clicked.
         */
        public LayoutHolder createLayoutHolder(ViewGroup viewGroup, int i) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity())
                    .inflate(R.layout.feed_simple_list_item, viewGroup, false);
            TextView titleView = (TextView) layout.findViewById(R.id.feed_simple_list_item_title);

            return new LayoutHolder(layout, titleView, new ItemClickListener<T>() {
                @Override
                public void onItemClicked(T contentItem) {
                    Intent intent = buildIntent(contentItem);
                    startActivity(intent);
                }
            });
        }

        /**
         * Keeps the bound item so a click can be forwarded to the listener.
         */
        public class LayoutHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private LinearLayout layout;
            private TextView titleView;
            private T item;
            private ItemClickListener listener;

            public LayoutHolder(LinearLayout itemView, TextView titleView, ItemClickListener listener) {
                super(itemView);
                this.layout = itemView;
                this.layout.setOnClickListener(this);
                this.titleView = titleView;
                this.listener = listener;
            }

            public void setData(T item) {
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClicked(item);
            }
        }
    }

    /**
     * Raw subclass, so items arrive as Object and are cast to TagApi when bound or clicked.
     */
    class TagListAdapter extends SimpleListAdapter {
        public TagListAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindTagHolder((LayoutHolder) viewHolder, i);
        }

        @Override
        public Intent buildIntent(Object contentItem) {
            return buildTagIntent((TagApi) contentItem);
        }

        public Intent buildTagIntent(TagApi contentItem) {
            return TagUtils.getInstance().buildTagIntent(context, contentItem);
        }

        public void bindTagHolder(LayoutHolder itemHolder, int i) {
            // The cast requires every paged item to be a TagApi; other content types fail here.
            final TagApi tag = (TagApi) getItem(i);
            itemHolder.setData(tag);
            itemHolder.titleView.setText(tag.getLabel());
        }
    }

    /**
     * A topic card with share, open and like actions, all reported with the grid ref.
     */
    private class TopicCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SmarterButton.OnCountClickListener {
        private TextView titleView;
        private ImageView imageView;
        private SmarterButton smarterButton;
        private TopicClickListener listener;
        private TopicApi topic;


        public TopicCardHolder(View itemView, TopicClickListener listener) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.topic_card_title);
            this.imageView = (ImageView) itemView.findViewById(R.id.topic_card_image);
            this.smarterButton = (SmarterButton) itemView.findViewById(R.id.topic_card_smarter_button);
            this.smarterButton.setOnSmarterButtonClickedListener(this);
            this.listener = listener;
            setupCard();
        }

        /**
         * The image is a square sized from a dimension, and the card takes the same width with
         * equal start and end margins.
         */
        private void setupCard() {
            int imageWidth = context.getResources().getDimensionPixelSize(R.dimen.topic_card_image_maxWidth);
            imageView.getLayoutParams().width = imageWidth;
            imageView.getLayoutParams().height = imageWidth;

            itemView.findViewById(R.id.btn_topic_card_share).setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.getLayoutParams().width = imageWidth;
            // A quarter of the free width goes on each side; for example, (1080 - 720) / 4 = 90
            // pixels at start and end.
            int horizontalMargins = (AppConfig.screenShortSide - imageWidth) / 4;
            ((RecyclerView.LayoutParams) itemView.getLayoutParams()).setMarginStart(horizontalMargins);
            ((RecyclerView.LayoutParams) itemView.getLayoutParams()).setMarginEnd(horizontalMargins);
            itemView.postInvalidate();
        }

        public void setTopic(TopicApi topic) {
            this.topic = topic;
        }

        @Override
        public void onClick(View v) {
            // Handled by view id: the share button forwards only when a topic is bound, and the
            // card root opens the topic; clicks on any other id do nothing.
            switch (v.getId()) {
                case R.id.btn_topic_card_share:
                    if (topic != null)
                        sharePressed();
                    break;
                case R.id.topic_card_view:
                    if (listener != null)
                        listener.onTopicClicked(topic);
                    break;
            }
        }

        @Override
        public void onLikeChanged(SmarterButton v, boolean activated) {
            // The grid ref is passed as both reference arguments of the like and unlike events.
            String ref = gridRef;
            EventLogger logger = EventLogger.getInstance(context);
            if (activated)
                logger.onContentLiked(topic, ref, gridRef, false);
            else
                logger.onContentUnliked(topic, ref, gridRef, false);
        }

        private void sharePressed() {
            if (eventListener != null) {
                String ref = gridRef;
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder is not
                // currently bound to an adapter position.
                eventListener.onItemSharePressed(topic, ref, getAdapterPosition());
            }
        }
    }

    private interface TopicClickListener {
        void onTopicClicked(TopicApi topic);
    }

    /**
     * Topic cards with recommend counts. The list is appended to through addItems, and each card
     * opens its topic's watch screen.
     */
    private class TopicListAdapter extends RecyclerView.Adapter implements IntentListAdapter<TopicApi> {
        private final List<TopicApi> topics = new ArrayList<>();
        /**
         * Counts are looked up by adapter position; getRecommendCount returns null past the end of
         * this list.
         */
        private final CopyOnWriteArrayList<ContentApi.RecommendCountItem> recommendCounts = new CopyOnWriteArrayList<>();
        private final Context context;

        public TopicListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createTopicHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindTopicHolder((TopicCardHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return R.id.topic_card_view;
        }

        @Override
        public void addItems(List<TopicApi> contentItems) {
            gridRecyclerView.setHasFixedSize(false);
            int positionStart = topics.size();
            topics.addAll(contentItems);
            notifyItemRangeInserted(positionStart, contentItems.size());
            gridRecyclerView.setHasFixedSize(true);
        }

        @Override
        public Intent buildIntent(TopicApi contentItem) {
            return ContentUtils.getInstance(context).buildWatchIntent(contentItem, null, 0);
        }

        public TopicApi getTopic(int position) {
            return topics.get(position);
        }

        /**
         * Returns null for any index outside the list, which sends bindTopicHolder to a request
         * instead.
         */
        @Nullable
        public ContentApi.RecommendCountItem getRecommendCount(int index) {
            if (index < recommendCounts.size())
                return recommendCounts.get(index);
            else
                return null;
        }

        public void bindTopicHolder(final TopicCardHolder holder, int i) {
            final TopicApi topic = getTopic(i);
            holder.setTopic(topic);

            holder.titleView.setText(topic.getTitle());
            holder.titleView.postInvalidate();

            // set desired smarter button state
            final String slug = topic.slug;
            final String namespace = topic.getType();
            ContentApi.RecommendCountItem smarterButtonItem = getRecommendCount(i);
            // Without a count at this position, the likes for the topic's a9Id are requested, and
            // the first result sets the button and makes it visible; a null result leaves the
            // button as it is.
            if (smarterButtonItem != null)
                holder.smarterButton.setItem(smarterButtonItem, slug, namespace);
            else
                RecommendsUtils.getInstance().getTopicLikesByIds(new ArrayList<String>() {{
                    add(topic.a9Id);
                }}, new RecommendsUtils.SimpleRecommendsListener<ContentApi>() {
                    @Override
                    public void onGetRecommendsForIds(List<ContentApi.RecommendCountItem> recommendsForIds, boolean cacheHit) {
                        if (recommendsForIds != null) {
                            holder.smarterButton.setVisibility(View.VISIBLE);
                            holder.smarterButton.setItem(recommendsForIds.get(0), slug, namespace);
                        }
                    }
                });

            // check if the view already has the correct image
            String cacheKey = ImageUtils.getNetworkCacheKey("topic-card", topic.id);
            // Cards use a network cache key, unlike the tag grid's cache key.
            boolean needsUpdate = true;

            // A matching key keeps the current image, and any other key cancels the old task.
            // Either way the tag is cleared, so the next bind of this holder starts a new load.
            if (holder.imageView.getTag() != null) {
                ImageUtils.BitmapWorkerTask bitmapWorkerTask = (ImageUtils.BitmapWorkerTask) holder.imageView.getTag();
                if (bitmapWorkerTask.getCacheKey() != null && bitmapWorkerTask.getCacheKey().equals(cacheKey)) {
                    needsUpdate = false;
                } else {
                    bitmapWorkerTask.cancel(true);
                }
                holder.imageView.setTag(null);
            }

            if (needsUpdate) {
                // The image stays invisible until the load completes; with no URL it remains
                // invisible.
                holder.imageView.setVisibility(View.INVISIBLE);

                // load async image
                String imageUrl = topic.getPreferredCardImageUrl();
                if (imageUrl != null) {
                    ImageUtils.BitmapWorkerTask bitmapWorkerTask = new ImageUtils.BitmapWorkerTask(context, holder.imageView,
                            4);
                    bitmapWorkerTask.setMinDownloadDelay(1L);
                    bitmapWorkerTask.setOnBitmapWorkerTaskListener(new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                        @Override
                        public void onBitmapWorkerTaskPostExecute(ImageView imageView, Bitmap bitmap) {
                            holder.imageView.setVisibility(View.VISIBLE);
                        }
                    });
                    // This uses the AsyncTask default executor rather than ThreadUtils' executor,
                    // which the tag grid uses.
                    bitmapWorkerTask.execute(imageUrl, cacheKey);
                    holder.imageView.setTag(bitmapWorkerTask);
                }
            }
        }

        public TopicCardHolder createTopicHolder(ViewGroup viewGroup, int i) {
            final CardView v = (CardView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.topic_card, viewGroup, false);

            return new TopicCardHolder(v, new TopicClickListener() {
                @Override
                public void onTopicClicked(TopicApi topic) {
                    // Clicks are ignored while the like button animates, so tapping it does not
                    // also open the topic.
                    if (!((SmarterButton) v.findViewById(R.id.topic_card_smarter_button)).isAnimating()) {
                        Intent intent = buildIntent(topic);
                        startActivity(intent);
                    }
                }
            });
        }

    }
}
