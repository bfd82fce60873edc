/*
 * Shows one group of a feed as a RecyclerView of topic cards, subject (tag) cards or a plain list
 * of tags. newInstance puts the group's title, ref and JSON config into the arguments and hands
 * the preloaded items over on a field. onCreateView then calls bindViews and then
 * setupRecyclerView, which reads the views bound there. If the group brings items and its config
 * names no "path", the first item's content type picks a card adapter and all items are added at
 * once. Otherwise a list adapter is filled page by page from that path on a background executor. A
 * containing scroll view drives paging through onScrolled, and the loading flag and endReached are
 * shared between the UI thread and the request callback.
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
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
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
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentGroupApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.FollowManager;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.ralmetec.dailycuriosity.util.LikesManager;
import com.ralmetec.dailycuriosity.util.TagManager;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.util.VersionUtils;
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
 * Implements the scroll listener so a containing ObservableNestedScrollView can report scrolling.
 * Paging starts from those reports rather than from the RecyclerView's own scrolling.
 */
public class FeedGridFragment extends BaseFeedFragment implements ObservableNestedScrollView.ScrollListener {

    /**
     * Bundle keys written by newInstance and read back by readArguments. The group config travels
     * as a JSON string under the last key.
     */
    private static final String GRID_TITLE_ARG = "gridTitle";
    private static final String GRID_REF_ARG = "gridRef";
    private static final String GRID_CONFIG_ARG = "gridConf";

    public static final String TAG = "g";

    /**
     * Pixel sizes derived from the density scale. For example, AppConfig.scale 2.0 gives 16, 32
     * and 2. They are computed once when the class is initialised, so they keep the scale read at
     * that moment.
     */
    public static final int SPACING_MEDIUM = (int) (8 * AppConfig.scale);
    public static final int SPACING_LARGE = (int) (16 * AppConfig.scale);
    public static final int SPACING_HAIRLINE = (int) (1 * AppConfig.scale);

    /**
     * Bound views, kept across onCreateView calls so a recreated view reuses the same hierarchy
     * instead of inflating again. A caller may also supply them beforehand through setViews.
     */
    private FeedGridViews views;

    private String gridTitle;
    private String gridRef;
    private JsonObject gridConfig;

    private FeedItemListener listener;

    /**
     * Items preloaded with the group. newInstance sets them directly rather than through the
     * arguments Bundle, so they exist only on the instance that newInstance built.
     */
    private List<ContentApi.ContentItem> contentItems;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView titleView;
    /**
     * Assigned only in the paged-list branch. The card adapters are attached to recyclerView
     * without being stored here, and addItems and loadMore depend on that difference.
     */
    private BaseItemAdapter adapter;
    /**
     * True while a page request is outstanding and for 300 ms after it ends. It is set from the
     * request callback and read on the UI thread by onScrolled, hence atomic.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Starts false and nothing in this class changes it, so bindViews never attaches the snap
     * helper.
     */
    private boolean snapToPage = false;

    /**
     * Written by the request callback when a page comes back shorter than the limit. It is
     * volatile so that onScrolled on the UI thread sees the write.
     */
    private volatile boolean endReached = false;

    /**
     * Posted once the list is set up, to load the first page. It does nothing after the fragment
     * is detached, and any exception from loadMore is swallowed inside the posted callback.
     */
    private final Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                try {
                    loadMore();
                } catch (Exception ignored) {
                }
            }
        }
    };
    /**
     * Posted with a delay after every request, so the loading guard stays up a little past the
     * moment new rows are handed to the adapter.
     */
    private final Runnable clearLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            loading.set(false);
        }
    };

    /**
     * Title, ref and serialized config go into the arguments. The items list is the same list
     * object held by contentGroup: it is assigned, not copied.
     */
    public static FeedGridFragment newInstance(ContentGroupApi contentGroup, String ref) {
        FeedGridFragment fragment = new FeedGridFragment();

        Bundle args = new Bundle();
        args.putString(GRID_TITLE_ARG, contentGroup.title);
        args.putString(GRID_REF_ARG, ref);

        args.putString(GRID_CONFIG_ARG, JsonHelper.getGson().toJson(contentGroup.groupConfig));

        fragment.setArguments(args);
        fragment.contentItems = contentGroup.contentItems;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup insertInto, Bundle savedInstanceState) {
        // Inflates only when no views exist yet, either from an earlier call or from setViews.
        // Later calls rebind the same FeedGridViews.
        if (this.views == null) {
            this.views = new FeedGridViews((ViewGroup) inflater.inflate(R.layout.feed_grid_fragment, insertInto, false));
        }
        // container is inherited and must be assigned before bindViews, which finds the title view
        // through it.
        container = views.root;

        // bindViews must run first. setupRecyclerView and the SubjectCardAdapter constructor read
        // the recyclerView and titleView fields that it assigns.
        bindViews();
        setupRecyclerView();

        return container;
    }

    @Override
    protected void readArguments(Bundle arguments) {
        // Restores what newInstance wrote. A missing config argument leaves gridConfig null. With
        // preloaded items that still selects the card branch; without them it selects the list
        // branch, where loadPage then returns at once.
        gridTitle = arguments.getString(GRID_TITLE_ARG);
        gridRef = arguments.getString(GRID_REF_ARG);

        String gridConfigJson = arguments.getString(GRID_CONFIG_ARG);

        if (gridConfigJson != null) {
            JsonParser parser = new JsonParser();
            // The parse result is cast, so the stored config must be a JSON object.
            gridConfig = (JsonObject) parser.parse(gridConfigJson);
        } else {
            gridConfig = null;
        }
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Unwraps each ContentItem to its content object and passes the raw list on. The element type
     * is not checked here, so the receiving adapter must match the items. setupRecyclerView picks
     * that adapter from the first item's contentType.
     */
    public void addItems(List<ContentApi.ContentItem> items) {
        final List feedItems = new ArrayList<>();
        for (ContentApi.ContentItem item : items) {
            feedItems.add(item.content);
        }

        // Clears any progress shown by a page request before the rows arrive.
        hideProgress();
        // In the card branches adapter is null, so the adapter attached to recyclerView is reached
        // through the FeedAdapter interface.
        if (adapter != null) {
            adapter.addItems(feedItems);
        } else {
            ((FeedAdapter) recyclerView.getAdapter()).addItems(feedItems);
        }
    }

    /**
     * Lets a caller supply an already inflated hierarchy, which onCreateView then uses instead of
     * inflating its own.
     */
    public void setViews(FeedGridViews views) {
        this.views = views;
    }

    public void setListener(FeedItemListener listener) {
        this.listener = listener;
    }

    private void bindViews() {
        titleView = (TextView) container.findViewById(R.id.feed_grid_title);
        // The title wrapper is shown only for a non-empty title. The title text is treated as
        // HTML.
        if (!TextUtils.isEmpty(gridTitle)) {
            titleView.setText(TextFormats.fromHtml(gridTitle));
            views.titleWrapper.setVisibility(View.VISIBLE);
        } else {
            views.titleWrapper.setVisibility(View.GONE);
        }

        recyclerView = views.recyclerView;
        // The RecyclerView does not take part in nested scrolling with an enclosing scrolling
        // parent. Scrolling and paging are handled through onScrolled.
        recyclerView.setNestedScrollingEnabled(false);
        // With no item animator, added rows appear at once without animation.
        recyclerView.setItemAnimator(null);
        if (snapToPage) {
            PagerSnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        }
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        progressBar = views.progressBar;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupRecyclerView() {
        // spacing feeds the item decoration. found records whether the first item's type matched
        // one of the card adapters.
        int spacing = -1;
        boolean found = false;
        // Views reused from an earlier onCreateView still hold the decoration added then. It is
        // replaced below, not stacked.
        if (recyclerView.getItemDecorationCount() > 0) {
            // Only the decoration at index 0 is removed, and each branch below adds exactly one
            // decoration.
            recyclerView.removeItemDecorationAt(0);
        }
        // Card branch: there are preloaded items, and either there is no config or it has no path.
        // Example: a group of topics with config {} takes this branch. A config with a non-empty
        // path goes to the list branch even when items were preloaded; those items are not added
        // there, and rows come only from requests.
        if (contentItems != null && !contentItems.isEmpty() && (gridConfig == null || TextUtils.isEmpty(JsonHelper.getString(gridConfig, "path")))) {
            // Only the first item decides the adapter. The remaining items go to the same adapter
            // whatever their own type.
            String type = contentItems.get(0).contentType;
            if ("topic".equals(type)) {
                found = true;
                // Topic cards sit in a single list with no decoration gaps. Their side margins
                // come from TopicCardViewHolder.bindView.
                layoutManager = new LinearLayoutManager(context);

                TopicCardAdapter topicAdapter = new TopicCardAdapter(context);
                recyclerView.setAdapter(topicAdapter);
                recyclerView.setHasFixedSize(true);
                spacing = 0;

            } else if ("tag".equals(type)) {
                found = true;
                // Subject cards use a grid of two spans.
                layoutManager = new GridLayoutManager(context, 2);
                SubjectCardAdapter subjectAdapter;
                // The onboarding theme drops the gaps and uses the adapter mode in which
                // createSubjectCard sizes images to fill the screen height.
                if ("onboarding".equals(JsonHelper.getString(gridConfig, "theme"))) {
                    spacing = 0;
                    subjectAdapter = new SubjectCardAdapter(context, true);
                    // full-width rows for up to three items, two columns otherwise
                    ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // contentItems is read on every call. Three items give three
                            // full-width rows; four give two rows of two.
                            if (contentItems.size() <= 3) {
                                return 2;
                            }
                            return 1;
                        }
                    });
                } else {
                    subjectAdapter = new SubjectCardAdapter(context);
                    spacing = SPACING_MEDIUM;
                }
                recyclerView.setAdapter(subjectAdapter);
                recyclerView.setHasFixedSize(true);

            }
            // Decoration, transparent background and items are applied only when a card adapter
            // was chosen.
            if (found) {
                recyclerView.addItemDecoration(new SpacingDecoration(spacing));
                recyclerView.setBackgroundColor(Color.TRANSPARENT);
                // Items are added only after the adapter is attached, because addItems reaches it
                // through recyclerView.getAdapter().
                addItems(contentItems);
            }
        } else {
            // List branch: one column, filled from the config path, with the title restyled in
            // capitals and the theme's secondary text color.
            layoutManager = new GridLayoutManager(context, 1);
            adapter = new TagListAdapter(context);
            spacing = SPACING_HAIRLINE;
            // Only a one-pixel-scale gap below each row.
            recyclerView.addItemDecoration(new BottomSpacingDecoration(spacing));
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
            // The gray background shows through the hairline gaps between rows. The right margin
            // is cleared through a cast to LinearLayout.LayoutParams, so the RecyclerView must sit
            // inside a LinearLayout.
            recyclerView.setBackgroundColor(Color.GRAY);
            ((LinearLayout.LayoutParams) recyclerView.getLayoutParams()).rightMargin = 0;
            TypedValue typedValue = new TypedValue();
            // theme is inherited. The resolved color is taken from the TypedValue's data.
            theme.resolveAttribute(R.attr.themeTextSecondaryColor, typedValue, true);
            int color = typedValue.data;
            titleView.setTextColor(color);
            titleView.setAllCaps(true);
            // setLetterSpacing exists only from API 21, which is why the method carries the
            // TargetApi annotation and the call sits behind a version check.
            if (VersionUtils.isAboveKitKat()) {
                titleView.setLetterSpacing(0.1f);
            }
            // Any pending first-page load is removed before a new one is posted, so repeated
            // onCreateView calls do not queue two loads. The 500 ms delay lets the view attach
            // first.
            handler.removeCallbacks(loadMoreRunnable);
            handler.postDelayed(loadMoreRunnable, 500);
        }
        // layoutManager is whatever the chosen branch assigned, set after the adapter.
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * The offset is the number of rows already in the list adapter, so after one full page of 100
     * the next request asks for offset 100. It needs adapter, which only the list branch assigns.
     */
    private void loadMore() {
        loadPage(adapter.getItemCount());
    }

    /**
     * The method lock and the loading check-and-set together keep a second request from starting
     * while one is in flight. Calls made during a request, or with no config, return without doing
     * anything.
     */
    private synchronized void loadPage(final int offset) {
        if (loading.get() || gridConfig == null) {
            return;
        }
        loading.set(true);
        showProgress();
        // Every "/api_v3/" segment is removed from the configured path before it goes to the v3
        // service. For example, "/api_v3/search/tags" becomes "search/tags".
        final String path = JsonHelper.getString(gridConfig, "path").replace("/api_v3/", "");
        // order_by and fields come from a nested "params" object in the config.
        final String orderBy = JsonHelper.getString(gridConfig.getAsJsonObject("params"), "order_by");
        final String fields = JsonHelper.getString(gridConfig.getAsJsonObject("params"), "fields");
        // Page size, and also the threshold that decides endReached.
        final int limit = 100;

        // The request is started from the background executor. List changes from its result are
        // posted to handler.
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                CuriosityClient.getApiV3Service().getDynamicSearchFeed(path, fields, orderBy, offset, limit, new Callback<ContentGroupApi>() {
                    @Override
                    public void success(ContentGroupApi content, Response response) {
                        handleResponse(content, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Leaves endReached as it was, so a later downward scroll near the bottom
                        // can try again once the guard clears.
                        hideProgress();
                        handler.postDelayed(clearLoadingRunnable, 300);
                    }

                    public void handleResponse(ContentGroupApi content, Response response) {
                        if (content != null && content.contentItems != null) {
                            final int size = content.contentItems.size();
                            final List<ContentApi.ContentItem> contentItems = content.contentItems;
                            // A short page ends paging. Thirty-seven items against the limit of
                            // 100 sets endReached. Exactly 100 leaves it false and leads to one
                            // more request, which may come back empty and then sets it.
                            endReached = size < limit;

                            // Posted before the delayed clear below, so rows are added while
                            // loading is still set.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    addItems(contentItems);
                                }
                            });

                        }
                        // Runs whether or not the body held items, so an empty response also
                        // releases the guard after 300 ms.
                        handler.postDelayed(clearLoadingRunnable, 300);
                    }
                });
            }
        });
    }

    /**
     * Root view height, read on the first downward scroll and then cached. It stays -1 until that
     * first read.
     */
    private int viewportHeight = -1;

    /**
     * Loads the next page when the bottom of the visible area reaches this fragment's bottom edge
     * during a downward scroll. Once endReached is set, the fragment removes itself as listener
     * from the reporting view, which is cast to ObservableNestedScrollView.
     */
    @Override
    public void onScrolled(NestedScrollView view, int x, int y, int oldx, int oldy) {
        if (container != null && !endReached) {
            if (!loading.get() && y - oldy > 0) {
                if (viewportHeight <= 0) {
                    // A zero height means the root has not been laid out yet, so the read is
                    // repeated on later scrolls.
                    viewportHeight = container.getRootView().getHeight();
                }
                // Example: scroll y 1200, container top 400 and viewport 1800 give 3400. A
                // container bottom of 3300 triggers loadMore; a bottom of 3600 waits for further
                // scrolling.
                int viewBottom = y + container.getTop() + viewportHeight;
                int containerBottom = container.getBottom();
                if (viewBottom >= containerBottom) {
                    loadMore();
                }
            }

        } else if (endReached) {
            ((ObservableNestedScrollView) view).removeListener(this);
        }
    }

    /**
     * Plain list of tag labels for the paged branch. Each row opens the tag screen built by
     * TagManager.
     */
    class TagListAdapter extends BaseItemAdapter {

        public TagListAdapter(Context context) {
            super(context);
        }

        public Intent getTagIntent(TagApi tag) {
            return TagManager.getInstance().createTagIntent(context, tag);
        }

        public void bindViewHolder(SimpleItemViewHolder viewHolder, int position) {
            // The holder keeps the tag so that a click can hand it to toIntent.
            TagApi tag = (TagApi) getItem(position);
            viewHolder.setItem(tag);
            viewHolder.titleView.setText(tag.getLabel());
        }

        @Override
        public Intent toIntent(Object feedItem) {
            return getTagIntent((TagApi) feedItem);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindViewHolder((SimpleItemViewHolder) viewHolder, position);
        }

    }

    /**
     * Appendable item list with a single view type. Subclasses bind the rows and map an item to
     * the Intent started on click.
     */
    abstract class BaseItemAdapter<T> extends RecyclerView.Adapter implements FeedAdapter<T> {

        private final Context context;
        private final List<T> items;

        public BaseItemAdapter(Context context) {
            this.context = context;
            this.items = new ArrayList<>();
        }

        public SimpleItemViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity())
                    .inflate(R.layout.feed_simple_list_item, viewGroup, false);
            TextView titleView = (TextView) layout.findViewById(R.id.feed_simple_list_item_title);

            // A click turns the holder's bound item into an Intent through the subclass's toIntent
            // and starts it.
            ItemClickListener viewClickListener = new ItemClickListener<T>() {
                @Override
                public void onItemClick(T feedItem) {
                    Intent intent = toIntent(feedItem);
                    startActivity(intent);
                }
            };

            return new SimpleItemViewHolder(layout, titleView, viewClickListener);
        }

        /**
         * Fixed size is turned off while the insertion is announced, so the RecyclerView requests
         * a layout of itself and can grow to fit the new rows inside the scroll view. It is turned
         * back on afterwards.
         */
        public void addItems(List<T> newItems) {
            recyclerView.setHasFixedSize(false);
            int oldCount = items.size();
            items.addAll(newItems);
            // Example: with 100 rows present, adding 50 announces positions 100 to 149.
            notifyItemRangeInserted(oldCount, newItems.size());
            recyclerView.setHasFixedSize(true);
        }

        public T getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type, using a layout id as the int value.
            return R.id.feed_simple_list_item_layout;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemViewHolder(viewGroup, viewType);
        }

        public class SimpleItemViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            private LinearLayout layout;
            private TextView titleView;
            private T item;
            private ItemClickListener itemListener;

            public SimpleItemViewHolder(LinearLayout layout, TextView titleView,
                                        ItemClickListener itemListener) {
                super(layout);

                this.layout = layout;
                layout.setOnClickListener(this);

                this.titleView = titleView;
                this.itemListener = itemListener;
            }

            /**
             * Set on each bind. A click that comes before any bind passes null to the listener.
             */
            public void setItem(T item) {
                this.item = item;
            }

            @Override
            public void onClick(View view) {
                // A holder built without a listener ignores clicks.
                if (itemListener != null) {
                    itemListener.onItemClick(item);
                }
            }

        }

    }

    private interface ItemClickListener<T> {
        public void onItemClick(T item);
    }

    /**
     * Lets the fragment's addItems and the click handlers reach any of the adapters without
     * knowing their classes.
     */
    private interface FeedAdapter<T> {
        public void addItems(List<T> items);

        public Intent toIntent(T item);
    }

    /**
     * List of topic cards, each with image, title and like button. Like counts come from
     * recommendCounts when present and are otherwise requested card by card.
     */
    private class TopicCardAdapter extends RecyclerView.Adapter implements FeedAdapter<TopicApi> {
        private final Context context;
        private final List<TopicApi> topics;
        /**
         * Per-position like counts, read by getRecommendCount.
         */
        private final CopyOnWriteArrayList<ContentApi.RecommendCountItem> recommendCounts;

        public TopicCardAdapter(Context context) {
            this.context = context;
            this.topics = new ArrayList<>();
            this.recommendCounts = new CopyOnWriteArrayList<>();
        }


        /**
         * Toggles fixed size like BaseItemAdapter.addItems, and appends without checking for
         * duplicates.
         */
        @Override
        public void addItems(List<TopicApi> items) {
            recyclerView.setHasFixedSize(false);
            int oldCount = topics.size();
            topics.addAll(items);
            notifyItemRangeInserted(oldCount, items.size());
            recyclerView.setHasFixedSize(true);
        }

        public TopicApi getItem(int position) {
            return topics.get(position);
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
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createTopicCard(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindTopicCard((TopicCardViewHolder) viewHolder, position);
        }

        @Override
        public Intent toIntent(TopicApi feedItem) {
            // Builds the topic screen intent through ContentRepository with no extra argument and
            // 0.
            return ContentRepository.getInstance(context).buildTopicIntentForContent(feedItem, null, 0);
        }

        /**
         * Returns null past the end of the list. For example, with 2 stored counts, position 2
         * gets null and its card requests its own count.
         */
        public ContentApi.RecommendCountItem getRecommendCount(int position) {
            ContentApi.RecommendCountItem recommendCount = null;
            if (position < recommendCounts.size()) {
                recommendCount = recommendCounts.get(position);
            }
            return recommendCount;
        }

        /**
         * Binds the title, the like count and the image. Both the count and the image may arrive
         * after the bind returns.
         */
        public void bindTopicCard(final TopicCardViewHolder viewHolder, int position) {
            final TopicApi item = getItem(position);
            viewHolder.setTopic(item);
            viewHolder.titleView.setText(item.getTitle());
            viewHolder.titleView.postInvalidate();
            final String slug = item.slug;
            final String type = item.getType();

            ContentApi.RecommendCountItem recommendCount = getRecommendCount(position);
            if (recommendCount != null) {
                viewHolder.likeButton.setItem(recommendCount, slug, type);
            } else {
                ArrayList<String> ids = new ArrayList<>();
                ids.add(item.a9Id);
                // Requests the count for this topic's single id.
                LikesManager.getInstance().loadTopicCounts(ids, new LikesManager.LikeListenerAdapter<ContentApi>() {
                    @Override
                    public void onCountsLoaded(List<ContentApi.RecommendCountItem> items, boolean isNewItem) {
                        // A card rebound to another topic meanwhile keeps its own count.
                        if (items != null && !items.isEmpty() && viewHolder.topic == item) {
                            // The like button is made visible here, once a count has arrived.
                            viewHolder.likeButton.setVisibility(View.VISIBLE);
                            viewHolder.likeButton.setItem(items.get(0), slug, type);
                        }
                    }
                });
            }

            // The image view's tag holds the last LoadImageTask started for this holder. A task
            // with a different key is cancelled. A task with the same key keeps running and no new
            // load starts. The tag is cleared in both cases.
            String imageKey = ImageLoader.prefixedKey("topic-card", item.id);
            boolean shouldLoad = true;
            if (viewHolder.imageView.getTag() != null) {
                ImageLoader.LoadImageTask loader = (ImageLoader.LoadImageTask) viewHolder.imageView.getTag();
                if (loader.getUrl() == null || !loader.getUrl().equals(imageKey)) {
                    loader.cancel(true);
                } else {
                    shouldLoad = false;
                }
                viewHolder.imageView.setTag(null);
            }
            if (shouldLoad) {
                // INVISIBLE keeps the image's space, so the card does not change size when the
                // bitmap arrives and the listener shows it. With no URL the image stays hidden.
                viewHolder.imageView.setVisibility(View.INVISIBLE);
                String url = item.getPreferredCardImageUrl();
                if (url != null) {
                    ImageLoader.LoadImageTask loadImageTask = new ImageLoader.LoadImageTask(context,
                            viewHolder.imageView,
                            4);
                    loadImageTask.setMinDelay(1L);
                    loadImageTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
                        @Override
                        public void onBitmapLoaded(ImageView imageView, Bitmap bitmap) {
                            viewHolder.imageView.setVisibility(View.VISIBLE);
                        }
                    });
                    // The task receives the URL and the cache key, and is stored in the tag for
                    // the next bind to compare.
                    loadImageTask.execute(url, imageKey);
                    viewHolder.imageView.setTag(loadImageTask);
                }
            }

        }

        /**
         * card is captured by the click listener to check the like button when a tap arrives.
         */
        public TopicCardViewHolder createTopicCard(ViewGroup viewGroup, int viewType) {
            CardView card = (CardView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.topic_card, viewGroup, false);

            TopicClickListener topicListener = new TopicClickListener() {
                @Override
                public void onTopicClick(TopicApi topic) {
                    // A tap that lands while the like button is animating does not open the topic.
                    boolean isLiking = ((SmarterButton) card.findViewById(R.id.topic_card_smarter_button)).isAnimating();
                    if (!isLiking) {
                        Intent intent = toIntent(topic);
                        startActivity(intent);
                    }
                }
            };

            return new TopicCardViewHolder(card, topicListener);
        }

    }

    /**
     * Grid of subject cards for tags. In onboarding mode the image heights are sized so that all
     * rows fill the screen height.
     */
    private class SubjectCardAdapter extends RecyclerView.Adapter implements FeedAdapter<TagApi> {
        private final Context context;
        private final List<TagApi> tags;
        private final int imageHeight;
        private final boolean onboarding;

        public SubjectCardAdapter(Context context) {
            this(context, false);
        }

        public SubjectCardAdapter(Context context, boolean onboarding) {
            this.context = context;
            this.tags = new ArrayList<>();
            // One gap gives two columns. Example: screenShortSide 1080, leftMargin 16 and
            // SPACING_MEDIUM 16 give (1080 - 64) / 2 = 508. This reads the fragment's
            // recyclerView, so the adapter must be built after bindViews, and its layout params
            // must be LinearLayout.LayoutParams.
            int spaceCount = 1;
            imageHeight = (AppConfig.screenShortSide -
                    (((LinearLayout.LayoutParams) recyclerView.getLayoutParams()).leftMargin + SPACING_MEDIUM) * 2)
                    / (1 + spaceCount);
            this.onboarding = onboarding;
        }

        public TagApi getItem(int position) {
            return tags.get(position);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return R.id.subject_card_title;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createSubjectCard(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindSubjectCard((SubjectCardViewHolder) viewHolder, position);
        }

        @Override
        public Intent toIntent(TagApi feedItem) {
            return TagManager.getInstance().createTagIntent(context, feedItem);
        }

        /**
         * Fixes the image height when the card is created: imageHeight in normal mode, or a share
         * of the screen height in onboarding mode.
         */
        public SubjectCardViewHolder createSubjectCard(ViewGroup viewGroup, int viewType) {
            CardView card = (CardView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.subject_card, viewGroup, false);

            ImageView imageView = (ImageView) card.findViewById(R.id.subject_card_image);
            TextView titleView = (TextView) card.findViewById(R.id.subject_card_title);
            FollowButton followButton = (FollowButton) card.findViewById(R.id.subject_card_follow_button);
            if (!onboarding) {
                imageView.getLayoutParams().height = imageHeight;
                imageView.setMinimumHeight(imageHeight);
            } else {
                // Row count: one row per tag for up to three tags, matching the full-width spans,
                // and half the tag count beyond that, matching two columns. For example, four tags
                // give two rows. Holders are created only for existing positions, so size is at
                // least 1.
                int size = tags.size();
                if (size > 3) {
                    size = size / 2;
                }
                // share the height left by toolbar, title, bottom navigation and paddings among the rows
                Resources res = context.getResources();
                int basePadding = res.getDimensionPixelSize(R.dimen.padding_base_2x);
                int toolbarHeight = res.getDimensionPixelSize(R.dimen.feed_daily_toolbar_height);
                int titleHeight = FeedGridFragment.this.titleView.getMeasuredHeight();
                int bottomNavHeight = res.getDimensionPixelSize(R.dimen.bottom_navigation_height);
                // Example: screenLongSide 1920, toolbar 168, padding 32 with 3 rows (32 × 5 = 160),
                // bottom nav 168 and title 100 give (1920 - 596) / 3 = 441. The title height is 0
                // if it has not been measured yet.
                int h = (AppConfig.screenLongSide -
                        (toolbarHeight + (basePadding * (size + 2)) + bottomNavHeight + titleHeight))
                        / size;
                // Onboarding cards drop the card padding and give the image the computed row
                // height, capped in width by the short screen side.
                card.setPadding(0, 0, 0, 0);
                imageView.getLayoutParams().height = h;
                imageView.setMaxWidth(AppConfig.screenShortSide);

                imageView.setMinimumHeight(0);
            }


            // Opens the tag screen, then records a navigation click.
            ItemClickListener itemListener = new ItemClickListener<TagApi>() {
                @Override
                public void onItemClick(TagApi item) {
                    Intent intent = toIntent(item);
                    startActivity(intent);

                    // Example: namespace "topic" and name "space" give "topic_space_grid_member",
                    // tracked under "/" followed by gridRef.
                    String ref = item.namespace + "_" + item.name + "_grid_member";
                    CuriosityAnalytics.getInstance(context).trackNavigationClick("/" + gridRef, ref);
                }
            };

            return new SubjectCardViewHolder(card, imageView, titleView, followButton, itemListener);
        }

        public void bindSubjectCard(final SubjectCardViewHolder viewHolder, int position) {
            final TagApi item = getItem(position);
            String imageKey = ImageLoader.joinKey("tag", item.id);
            viewHolder.setTag(item);
            // A color chosen by position fills the image area until the bitmap arrives.
            viewHolder.imageView.setBackgroundColor(TextFormats.colorForIndex(position));
            boolean shouldLoad = true;
            // A running task for another key is cancelled and the tag is cleared. A finished task
            // for another key stays in the tag until it is replaced below. A matching key skips
            // the load.
            if (viewHolder.imageView.getTag() != null) {
                ImageLoader.LoadImageTask loader = (ImageLoader.LoadImageTask) viewHolder.imageView.getTag();
                if (loader.getUrl() == null || !loader.getUrl().equals(imageKey)) {
                    if (loader.getStatus() == AsyncTask.Status.RUNNING) {
                        loader.cancel(true);
                        viewHolder.imageView.setTag(null);
                    }
                } else {
                    shouldLoad = false;
                }
            }
            if (shouldLoad) {
                viewHolder.imageView.setImageBitmap(null);
                ImageLoader.LoadImageTask loadImageTask = new ImageLoader.LoadImageTask(context,
                        viewHolder.imageView,
                        4);
                loadImageTask.executeOnExecutor(BackgroundExecutor.getExecutor(), item.getThumbnailUrl(), imageKey);
                viewHolder.imageView.setTag(loadImageTask);
                // The label is set only on this path. When the load is skipped, the holder was
                // last bound to the same tag id, so it already shows that label.
                viewHolder.titleText.setText(item.getLabel());
            }
            // The follow button appears only when FollowManager has a cached following entry for
            // this tag, and shows that entry's state.
            ContentApi.FollowingItem followItem = FollowManager.getInstance().getFollowingItem(item.id);
            if (followItem != null) {
                viewHolder.followButton.setState(followItem);
                viewHolder.followButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.followButton.setVisibility(View.GONE);
            }
        }

        /**
         * Appends tags that are not already present and then asks FollowManager for follow states.
         * The insertion itself is announced later, from that callback.
         */
        @Override
        public void addItems(List<TagApi> items) {
            final int start = tags.size();

            final List<String> itemIds = new ArrayList<>();
            for (TagApi item : items) {
                itemIds.add(item.id);
                // Tags already present are skipped, compared with TagApi.equals, but their ids
                // still go into the follow request.
                if (!tags.contains(item)) {
                    tags.add(item);
                }
            }
            // Example: with 6 tags present and 8 incoming, 2 of them duplicates, count is 6 and
            // the announced range is positions 6 to 11.
            final int count = tags.size() - start;
            if (!itemIds.isEmpty()) {
                // The range is announced through handler only when the follow request reports new
                // data, so the cards bind with the follow states just cached.
                FollowManager.getInstance().fetchFollowingsExcludingCached(itemIds, true, new FollowManager.NoOpFollowCallback() {
                    @Override
                    public void onFollowingsLoaded(List<ContentApi.FollowingItem> items, boolean isNewData) {
                        if (isNewData) {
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
         * Built around the inflated CardView, passed in as the FrameLayout container.
         */
        public class SubjectCardViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            private FrameLayout container;
            private ImageView imageView;
            private TextView titleText;
            private ItemClickListener itemListener;
            private TagApi tag;
            private FollowButton followButton;

            public SubjectCardViewHolder(FrameLayout container, ImageView imageView, TextView titleText, FollowButton followButton, ItemClickListener itemListener) {
                super(container);
                this.container = container;
                container.setOnClickListener(this);
                this.imageView = imageView;
                this.titleText = titleText;
                this.followButton = followButton;
                // Follow changes are tracked with the tag bound at that moment and the grid's ref.
                this.followButton.setFollowButtonListener(new FollowButton.OnFollowListener() {
                    @Override
                    public void onFollowChanged(FollowButton button, boolean isFollowing) {
                        String ref = gridRef;
                        if (isFollowing) {
                            CuriosityAnalytics.getInstance(context).trackContentFollowed(tag, ref, null);
                        } else {
                            CuriosityAnalytics.getInstance(context).trackContentUnfollowed(tag, ref, null);
                        }
                    }
                });
                this.itemListener = itemListener;
            }

            /**
             * The holder's own field, separate from View.setTag. Clicks and follow tracking read
             * it.
             */
            public void setTag(TagApi tag) {
                this.tag = tag;
            }

            @Override
            public void onClick(View view) {
                if (itemListener != null) {
                    itemListener.onItemClick(tag);
                }
            }

        }

    }

    /**
     * Card holder for topics. It handles card taps, share taps and like changes for the topic last
     * bound.
     */
    private class TopicCardViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, SmarterButton.OnCountClickListener {

        private TopicApi topic;
        private TopicClickListener topicListener;
        private TextView titleView;
        private ImageView imageView;

        private SmarterButton likeButton;

        public TopicCardViewHolder(View view, TopicClickListener topicListener) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.topic_card_title);
            imageView = (ImageView) view.findViewById(R.id.topic_card_image);
            likeButton = (SmarterButton) view.findViewById(R.id.topic_card_smarter_button);
            likeButton.setOnSmarterButtonClickedListener(this);
            this.topicListener = topicListener;
            bindView();
        }

        /**
         * Sizes the image square and the card width from one dimension. Example: short side 1080
         * and size 840 give 60 on each side, so neighbouring cards end up 120 apart.
         */
        private void bindView() {
            int size = context.getResources().getDimensionPixelSize(R.dimen.topic_card_image_maxWidth);
            imageView.getLayoutParams().width = size;
            imageView.getLayoutParams().height = size;
            itemView.findViewById(R.id.btn_topic_card_share).setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.getLayoutParams().width = size;
            int px = (AppConfig.screenShortSide - size) / 4;

            ((RecyclerView.LayoutParams) itemView.getLayoutParams()).setMarginStart(px);
            ((RecyclerView.LayoutParams) itemView.getLayoutParams()).setMarginEnd(px);
            itemView.postInvalidate();
        }

        public void setTopic(TopicApi topic) {
            this.topic = topic;
        }

        @Override
        public void onClick(View view) {
            // Share taps need a bound topic. The card opens only when its root view's id is
            // topic_card_view.
            switch (view.getId()) {
                case R.id.btn_topic_card_share:
                    if (topic != null) {
                        onShareClicked();
                    }
                    break;
                case R.id.topic_card_view:
                    if (topicListener != null) {
                        topicListener.onTopicClick(topic);
                    }
                    break;
            }
        }


        /**
         * Records a like or unlike of the bound topic, passing gridRef as both ref arguments and
         * false.
         */
        @Override
        public void onLikeChanged(SmarterButton scoreButton, boolean isLiked) {
            String ref = gridRef;
            CuriosityAnalytics analytics = CuriosityAnalytics.getInstance(context);
            if (isLiked) {
                analytics.trackContentLiked(topic, ref, gridRef, false);
            } else {
                analytics.trackContentUnliked(topic, ref, gridRef, false);
            }
        }

        /**
         * Hands the topic, gridRef and the holder's current adapter position to the fragment's
         * listener. Nothing happens if no listener was set.
         */
        private void onShareClicked() {
            if (listener != null) {
                listener.onTopicSelected(topic, gridRef, getAdapterPosition());
            }
        }

    }

    private interface TopicClickListener {
        public void onTopicClick(TopicApi topic);
    }

    /**
     * Holds the views looked up once from the inflated root, so onCreateView can reuse them
     * without searching again.
     */
    public static class FeedGridViews {

        public ViewGroup root;
        public RecyclerView recyclerView;
        public ProgressBar progressBar;
        public FrameLayout titleWrapper;

        public FeedGridViews(ViewGroup root) {
            this.recyclerView = (RecyclerView) root.findViewById(R.id.feed_grid_recyclerview);
            this.progressBar = (ProgressBar) root.findViewById(R.id.feed_grid_progress_bar);
            this.titleWrapper = (FrameLayout) root.findViewById(R.id.feed_grid_title_wrapper);
            this.root = root;
        }

    }

    /**
     * Receives the topic chosen from a card's share button, with the grid's ref and the card
     * position.
     */
    public interface FeedItemListener {
        public void onTopicSelected(ContentApi item, String ref, int position);
    }

    /**
     * Half the spacing on the left, right and top, and the full spacing below. Example: 16 gives
     * 8, 8, 8 and 16, so two neighbouring cells sit 16 apart side by side.
     */
    private static class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = spacing;
            outRect.top = spacing / 2;
        }

    }

    /**
     * Adds only a gap below each row. Over the list branch's gray background these gaps appear as
     * divider lines.
     */
    private static class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public BottomSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = spacing;
            outRect.top = 0;
        }

    }

}
