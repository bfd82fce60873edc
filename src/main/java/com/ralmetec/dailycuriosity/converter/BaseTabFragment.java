/*
 * Base for profile tab screens that show one paged list of content in a RecyclerView, with a
 * spinner while the first page loads and a no-results layout with an optional quote. The first
 * load starts once the view exists and the tab is visible, or at once for contentType "topic";
 * later pages are requested by the scroll listener when the last rows come into view. loadFeed
 * guards against overlapping loads with the loading flag, then either serves saved topics offline
 * or hands the request to the subclass's requestRemoteFeed on a background executor, whose
 * response comes back through feedCallback. The adapter appends each page and advances offset,
 * showing a header row first and a progress footer row last until endReached is set.
 */
package com.ralmetec.dailycuriosity.converter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.FeedApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.TextFormats;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseTabFragment extends Fragment {
    public static final String TAG = "a";

    protected RecyclerView recyclerView;
    protected GridLayoutManager layoutManager;
    protected View progressView;
    protected ViewGroup noResultsView;
    protected SearchView searchView;
    /**
     * Inflated once in onCreateView; the subclass adapter hands these same view objects to its
     * header and footer holders.
     */
    protected View headerView;
    protected View progressItemView;
    /**
     * Set in loadFeed and cleared only by the offline branch or feedCallback. A request that
     * never reaches the callback blocks all later loads.
     */
    protected final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Total from the latest response's meta, shown in the header row; the offline branch sets it
     * to the number of saved topics instead.
     */
    protected int totalCount;
    protected Handler handler;
    protected Context context;
    /**
     * Latest successful response, or null after a failure; showEmpty reads its quote.
     */
    protected FeedApi feed;
    public String contentType;
    /**
     * Number of items loaded so far, used as the request offset for the next page. The adapter's
     * add methods advance it, and onPause sets it back to 0.
     */
    protected int offset;
    /**
     * True until the first fetch, so only one of setUserVisibleHint and onViewCreated starts it.
     */
    private boolean pendingInitialLoad = true;
    /**
     * Set when a page shorter than 25 items arrives, or once saved topics are shown offline. It
     * hides the footer row and makes the scroll listener detach.
     */
    private volatile boolean endReached;
    /**
     * Holds the attaching activity or context cast to ProfileHost; attaching to anything that does
     * not implement it throws ClassCastException.
     */
    protected ProfileHost host;


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility can change before onCreateView runs. While recyclerView is still null the
        // load waits for onViewCreated, which checks getUserVisibleHint itself.
        if (pendingInitialLoad && isVisibleToUser && recyclerView != null) {
            pendingInitialLoad = false;
            fetchFeed();
        }
    }


    protected void setupRecyclerView() {
        // One column with a divider between rows; a subclass may override this with its own grid.
        layoutManager = new GridLayoutManager(context, 1);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(context,
                R.drawable.search_suggested_row_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.base_profil_tab_fragment, container, false);
        searchView = (SearchView) rootView.findViewById(R.id.topic_search_view);
        searchView.setFocusable(false);
        searchView.setQuery("", false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.search_tab_results_recyclerview);
        // Later pages are requested from scrolling; see ScrollListener.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setItemAnimator(null);
        // Hidden with the spinner showing until showResults or showEmpty runs.
        recyclerView.setVisibility(View.GONE);
        setupRecyclerView();
        progressView = rootView.findViewById(R.id.search_tab_results_progress_bar);
        progressView.setVisibility(View.VISIBLE);
        noResultsView = (ViewGroup) rootView.findViewById(R.id.search_tab_no_results_layout);
        // Inflated against recyclerView for layout params but not attached to it.
        headerView = inflater.inflate(R.layout.profile_tab_results_header, recyclerView, false);
        progressItemView = inflater.inflate(R.layout.feed_progressbar_item, recyclerView, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Topic tabs load as soon as the view exists, visible or not. Other tabs load here only if
        // already visible; otherwise setUserVisibleHint starts them later.
        if ("topic".equals(contentType) || (pendingInitialLoad && getUserVisibleHint())) {
            pendingInitialLoad = false;
            fetchFeed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Application context rather than the activity; it outlives this fragment.
        context = getActivity().getApplicationContext();
        Bundle bundle = getArguments();
        if (bundle != null) {
            contentType = bundle.getString("contentType");
        }
        endReached = false;
        offset = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The next fetchFeed starts again at offset 0, which in loadFeed replaces the adapter and
        // shows the spinner, so the list reloads from its first page.
        offset = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener removes itself once endReached is set; resuming adds it back.
        recyclerView.addOnScrollListener(scrollListener);
    }

    protected void fetchFeed() {
        Log.d(TAG, "Fetching feed content");
        // Passes the field offset, the number of items loaded so far.
        loadFeed(offset);
    }

    protected void loadFeed(int offset) {
        // A call made while a load is in flight is dropped, not queued, so the scroll listener
        // must fire again for the next page.
        if (loading.get()) {
            return;
        }
        loading.set(true);
        // A first page starts from a fresh empty adapter. resetAdapter must install one, because
        // the following lines call recyclerView.getAdapter().
        if (offset == 0) {
            resetAdapter();
            noResultsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            recyclerView.getAdapter().notifyDataSetChanged();
            progressView.setVisibility(View.VISIBLE);
        }
        // Offline, topics are served from the locally saved ones
        if (!NetworkUtils.isNetworkAvailable(getContext()) && contentType.equals("topic")) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            List<ContentApi> savedTopics = ContentRepository.getSavedTopics();
            if (savedTopics.isEmpty()) {
                handler.post(showEmpty);
            } else {
                // A footer row is showing only when more pages were expected and the list is not
                // empty.
                boolean hadFooter = !endReached && adapter.getItemCount() > 0;
                // Saved topics are the whole list, so there are no more pages and no footer.
                endReached = true;
                totalCount = savedTopics.size();
                ((ContentListAdapter) adapter).addApis(savedTopics);
                if (hadFooter) {
                    // endReached is already true, so getItemCount leaves out the footer and equals
                    // the footer's shifted position. For example, 5 items with a footer is 7 rows
                    // with the footer at 6; adding 3 topics inserts rows 6 to 8, moves the footer
                    // to 9, and the count becomes 9.
                    adapter.notifyItemRemoved(adapter.getItemCount());
                }
                handler.post(showResults);
            }
            // Cleared here directly because this branch makes no request, so feedCallback never
            // runs.
            loading.set(false);
        } else {
            fetchFromNetwork(offset);
        }
    }

    private void fetchFromNetwork(int offset) {
        final int finalOffset = offset;
        // The request runs on the shared background executor, not on the calling thread.
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                requestRemoteFeed(finalOffset);
            }
        });
    }

    /**
     * Must set a new, empty adapter on recyclerView that implements ContentListAdapter; loadFeed
     * and feedCallback cast to that type.
     */
    protected abstract void resetAdapter();

    /**
     * Implementations should fetch the page at this offset and report to feedCallback, which
     * clears loading.
     */
    protected abstract void requestRemoteFeed(int offset);

    private void fetchTopic(final TopicApi topic) {
        // Topics already saved are not fetched again. A failed fetch saves nothing, so a later
        // page naming the same topic tries again.
        if (ContentRepository.hasTopic(topic.id)) {
            return;
        }
        ContentRepository.getInstance(context).fetchTopic(
                topic.slug, new Callback<TopicApi>() {
                    @Override
                    public void success(TopicApi newTopic, Response response) {
                        onTopicLoaded(newTopic, response);
                    }

                    public void onTopicLoaded(TopicApi result, Response response) {
                        Log.e(TAG, "result for topic " + topic.slug);
                        if (result != null) {
                            // The fetched topic takes the feed item's analytics before it is
                            // saved.
                            result.analytics = topic.analytics;
                            ContentRepository.saveTopic(result);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }
                }
        );
    }

    protected Callback<FeedApi> feedCallback = new Callback<FeedApi>() {
        @Override
        public void success(FeedApi feedApi, Response response) {
            onFeedLoaded(feedApi, response);
        }

        public void onFeedLoaded(FeedApi api, Response response) {
            feed = api;
            // A null response, or one without contentItems, counts as empty whatever is already
            // listed.
            if (api != null && api.contentItems != null) {
                int itemCount = api.contentItems.size();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The empty view appears only when nothing has been listed and this page adds
                // nothing. An empty later page falls through and ends paging.
                if (adapter.getItemCount() == 0 && itemCount == 0) {
                    handler.post(showEmpty);
                } else {
                    totalCount = api.meta.total;
                    // Measured before endReached changes, since getItemCount and isFooter depend
                    // on it.
                    boolean hadFooter = !endReached && adapter.getItemCount() > 0;
                    // A page shorter than the requested 25 items is the last one
                    endReached = api.contentItems.size() < 25;
                    for (ContentApi.ContentItem item : api.contentItems) {
                        // Topic items are also fetched in full and saved so they are available
                        // offline.
                        if (item.contentType.contains("topic")) {
                            fetchTopic((TopicApi) item.content);
                        }
                    }
                    ContentListAdapter listAdapter = (ContentListAdapter) adapter;
                    listAdapter.addItems(api.contentItems);
                    if (hadFooter && endReached) {
                        // The inserted rows went in after the header and pushed the footer down.
                        // Now that endReached is true, getItemCount excludes the footer, so the
                        // footer's position equals the new count. For example, 25 items is 27 rows
                        // with the footer at 26; adding 10 inserts rows 26 to 35, the footer moves
                        // to 36, and getItemCount is 36.
                        adapter.notifyItemRemoved(adapter.getItemCount());
                    }
                    handler.post(showResults);
                }
            } else {
                handler.post(showEmpty);
            }
            // Cleared last so the scroll listener cannot start the next page before this one has
            // been added.
            loading.set(false);
        }

        @Override
        public void failure(RetrofitError error) {
            // Clearing feed stops showEmpty from showing a quote from an earlier response.
            feed = null;
            loading.set(false);
            // A failed later page leaves the list as it is, and offset is unchanged, so the next
            // scroll requests the same page.
            if (recyclerView.getAdapter().getItemCount() == 0) {
                handler.post(showEmpty);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (ProfileHost) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (ProfileHost) context;
    }

    /**
     * Adapter with a header row at position 0, the loaded items at positions 1 to n, and a
     * progress footer at n+1 while more pages may come. Subclasses create and bind the holders;
     * view types are 1 for the header, 2 for the footer and 0 for items.
     */
    abstract class ContentAdapter extends RecyclerView.Adapter implements ContentListAdapter {
        protected final Context context;
        /**
         * Copy-on-write list: each addAll copies the array, so a reader never sees a half-appended
         * page.
         */
        protected CopyOnWriteArrayList<ContentApi> items;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ContentHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ContentAdapter(Context context) {
            this.context = context;
            items = new CopyOnWriteArrayList<>();
        }

        public abstract ContentHolder createHolder(ViewGroup parent, int viewType);

        public abstract void bindHolder(ContentHolder holder, int position);

        // The first row shows the results header once there are items
        protected boolean isHeader(int position) {
            return !items.isEmpty() && position == 0;
        }

        // The row after the items shows progress while more pages can be loaded
        protected boolean isFooter(int position) {
            int itemCount = items.size();
            return !endReached && itemCount > 0 && position >= itemCount + 1;
        }

        public ContentApi getItem(int position) {
            if (isHeader(position) || isFooter(position)) {
                return null;
            }
            // Shifted by one for the header row, so position 1 is items[0].
            return items.get(position - 1);
        }

        @Override
        public int getItemCount() {
            // For example, 25 items with more to come gives 27 rows (header, items, footer), and
            // 26 once endReached is set. With no items it gives 0 and neither extra row.
            int itemCount = items.size();
            int extra = 0;
            if (!endReached && itemCount > 0) {
                extra++;
            }
            if (!items.isEmpty()) {
                extra++;
            }
            return itemCount + extra;
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;
            if (isHeader(position)) {
                type = 1;
            } else if (isFooter(position)) {
                type = 2;
            }
            return type;
        }

        @Override
        public void addApis(List<ContentApi> contentApis) {
            int oldSize = items.size();
            int newSize = contentApis.size();
            if (newSize > 0) {
                items.addAll(contentApis);
                // New rows start after the header. With 25 items already listed, they are inserted
                // at positions 26 to 25+newSize.
                oldSize++;
                notifyItemRangeInserted(oldSize, newSize);
                // offset counts loaded items, so the next request continues after them.
                offset += newSize;
            }
        }

        @Override
        public void addItems(List<ContentApi.ContentItem> contentItemList) {
            int oldSize = items.size();
            int newSize = contentItemList.size();
            if (newSize > 0) {
                // Only each item's content object is kept; the wrapper and its contentType are
                // dropped.
                List<ContentApi> contentApis = new ArrayList<>();
                for (ContentApi.ContentItem contentItem : contentItemList) {
                    contentApis.add(contentItem.content);
                }
                items.addAll(contentApis);
                oldSize++;
                notifyItemRangeInserted(oldSize, newSize);
                offset += newSize;
            }
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids follow rows, not content.
            return position;
        }
    }

    /**
     * Posted through handler. It hides the spinner and shows the list, leaving the no-results
     * layout as it is; loadFeed hides that layout only at offset 0.
     */
    private Runnable showResults = new Runnable() {
        @Override
        public void run() {
            progressView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    };

    private Runnable showEmpty = new Runnable() {
        @Override
        public void run() {
            progressView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The quote comes only from the last successful response. With feed null, the quote
            // views keep whatever text they had before.
            if (feed != null && feed.meta.quote != null) {
                TextView quoteTextView = (TextView) noResultsView.findViewById(R.id.search_tab_no_results_quote);
                TextView sourceTextView = (TextView) noResultsView.findViewById(R.id.search_tab_no_results_source);
                quoteTextView.setText(TextFormats.fromHtml("\"" + feed.meta.quote.textHtml + "\""));
                sourceTextView.setText(TextFormats.fromHtml("— " + feed.meta.quote.source));
            }
            // The first child holds the empty-state content and is forced visible along with the
            // layout.
            View empty = noResultsView.getChildAt(0);
            empty.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Header and footer holders get no click listener, so taps on those rows do nothing.
     */
    protected class ProgressHolder extends ContentHolder {
        public ProgressHolder(View itemView) {
            super(itemView, null, null, null, null);
        }
    }

    protected class HeaderHolder extends ContentHolder {
        public HeaderHolder(View itemView, TextView titleView, TextView subtitleView) {
            super(itemView, null, titleView, subtitleView, null);
        }
    }

    public class ContentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ViewGroup container;
        protected TextView titleView;
        protected TextView subtitleView;
        protected ImageView thumbnailView;
        protected ContentApi content;
        protected int position;
        protected ItemClickListener itemClickListener;

        public ContentHolder(View card, ImageView imageView,
                             TextView titleTextView, TextView subtitleTextView,
                             ItemClickListener listener) {
            super(card);
            container = (ViewGroup) card;
            // The whole card is clickable; onClick forwards the content and position from the
            // latest bind.
            container.setOnClickListener(this);
            thumbnailView = imageView;
            titleView = titleTextView;
            subtitleView = subtitleTextView;
            itemClickListener = listener;
        }

        /**
         * Must run on every bind so that clicks report the row currently shown.
         */
        public void bind(ContentApi content, int position) {
            this.content = content;
            this.position = position;

        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onClick(content, position);
            }
        }
    }

    public interface ItemClickListener {
        void onClick(ContentApi content, int position);
    }

    public interface ContentListAdapter {
        void addApis(List<ContentApi> items);

        void addItems(List<ContentApi.ContentItem> items);
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface ProfileHost {
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            // Only downward scrolls can trigger a load.
            if (dy > 0) {
                int visibleItemCount = layoutManager.getChildCount();
                // Subtracting one leaves out the footer row, so a load starts when the last item
                // row comes into view. For example, 27 rows gives 26; with the first visible row
                // at 20 and 6 visible children, 26 is reached and the next page loads.
                int totalItemCount = layoutManager.getItemCount() - 1;
                if (endReached) {
                    // Past the last page the listener detaches itself; onResume adds it back.
                    recyclerView.removeOnScrollListener(scrollListener);
                } else if ((visibleItemCount + firstVisibleItemPosition >= totalItemCount)
                        && !loading.get()) {
                    fetchFeed();
                }
            }
        }
    }

    private final BaseTabFragment.ScrollListener scrollListener = new BaseTabFragment.ScrollListener();
}
