/*
 * Base for one search results tab; it pages through a content search feed 25 items at a time and
 * shows them in a list with a header row and a loading footer. Loads run on a background executor,
 * and isLoading lets only one request run at a time. The adapter's appendItems advances offset,
 * while endReached decides whether the footer and scroll paging remain. Subclasses supply the
 * content type and the adapter. Picking a new sort in the dialog restarts from offset 0, and a
 * response whose sort order no longer matches is dropped and reloaded.
 */
package com.ralmetec.dailycuriosity.search;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.FeedApi;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class SearchResultsFragment extends Fragment {
    /**
     * Set while a page request is in flight; loadPage returns early while it is set, and each
     * callback clears it before any restart.
     */
    protected final AtomicBoolean isLoading = new AtomicBoolean(false);

    protected String query;
    protected String contentType;
    /**
     * Volatile because the request callback compares it against the order the request was sent
     * with.
     */
    protected volatile String orderBy;
    /**
     * Start position of the next page request; it is reset to 0 for a fresh load and advanced by
     * the number of items each page appends.
     */
    protected int offset;
    protected int totalResults;

    protected ViewGroup noResultsView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected View headerView;
    protected View loadingRowView;

    protected View progressView;
    protected Handler handler;

    protected Context appContext;
    protected FeedApi feedApi;
    protected SortChangeListener listener;
    protected String[] sortLabels;
    protected String[] sortValues;

    /**
     * True until the first page has been requested, whether onViewCreated or the tab becoming
     * visible triggers it, so the first load happens only once.
     */
    private boolean pendingInitialLoad = true;

    /**
     * Set when a page returns fewer than 25 items; it hides the footer row and stops scroll
     * paging.
     */
    private volatile boolean endReached;

    /**
     * Posted to the handler built in onCreate, so these view changes run on that thread's looper.
     */
    private Runnable showResultsTask = new Runnable() {
        @Override
        public void run() {
            progressView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shows the no-results panel; when the last response had a feed, its quote text and source
     * fill the panel, wrapped in quote marks and prefixed with a dash.
     */
    private Runnable showEmptyTask = new Runnable() {
        @Override
        public void run() {
            progressView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            if (feedApi != null) {
                TextView noResultsQuote =
                        (TextView) noResultsView.findViewById(R.id.search_tab_no_results_quote);
                TextView noResultsSource =
                        (TextView) noResultsView.findViewById(R.id.search_tab_no_results_source);

                CharSequence textHtml = TextFormats.fromHtml("\""+feedApi.meta.quote.textHtml+"\"");
                noResultsQuote.setText(textHtml);
                CharSequence sourceHtml = TextFormats.fromHtml("— "+feedApi.meta.quote.source);
                noResultsSource.setText(sourceHtml);
            }
            noResultsView.getChildAt(0).setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.VISIBLE);
        }
    };

    private final PaginationScrollListener scrollListener =
            new PaginationScrollListener();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Needs the recycler view to exist, so a hint that arrives before onCreateView leaves the
        // first load to onViewCreated.
        if (pendingInitialLoad && isVisibleToUser && recyclerView != null) {
            pendingInitialLoad = false;
            loadNextPage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        appContext = getActivity().getApplicationContext();
        Bundle bundle = getArguments();
        if (bundle != null) {
            query = bundle.getString("query");
            contentType = bundle.getString("contentType");
            // The order defaults to "relevance" when that argument is missing; with no arguments
            // at all, query, contentType and orderBy stay null.
            orderBy = bundle.getString("orderBy", "relevance");
        }
        endReached = false;
        offset = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.search_tab_results_fragment, container, false);
        layoutManager = new LinearLayoutManager(appContext);
        DividerItemDecoration divider =
                new DividerItemDecoration(appContext, layoutManager.getOrientation());
        divider.setDrawable(ContextCompat.getDrawable(appContext, R.drawable.search_suggested_row_divider));

        recyclerView = (RecyclerView) root.findViewById(R.id.search_tab_results_recyclerview);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(divider);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setVisibility(View.GONE);
        progressView = root.findViewById(R.id.search_tab_results_progress_bar);
        progressView.setVisibility(View.VISIBLE);
        noResultsView = (ViewGroup) root.findViewById(R.id.search_tab_no_results_scrollview);
        // The header and loading rows are inflated once against the list for layout params but are
        // not attached; the adapter hands these same views to its header and footer holders.
        headerView = inflater.inflate(R.layout.search_tab_results_header_row, recyclerView, false);
        loadingRowView = inflater.inflate(R.layout.feed_progressbar_item, recyclerView, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Topic results load as soon as the view exists; other types load here only if the tab is
        // already visible, otherwise setUserVisibleHint starts them.
        if ("topic".equals(contentType) || (pendingInitialLoad && getUserVisibleHint())) {
            pendingInitialLoad = false;
            loadNextPage();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SortChangeListener, or this cast throws.
        listener = (SortChangeListener) context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity overload assigns the same listener, so the host needs the interface either
        // way.
        listener = (SortChangeListener) activity;
    }

    /**
     * Parses a remote config string of the form label:value|label:value into parallel arrays, e.g.
     * "A:x|B:y" gives labels {A,B} and values {x,y}. It runs only while either array is still
     * null, and every entry needs a colon, since index 1 is read.
     */
    protected void parseSortOptions(String key) {
        if (sortLabels == null || sortValues == null) {
            FirebaseRemoteConfig remoteConfig = RemoteConfigManager.getInstance().getRemoteConfig();
            String configValue = remoteConfig.getString(key);
            String[] sortOptions = configValue.split("\\|");
            int sortOptionsSize = sortOptions.length;
            if (sortOptionsSize > 0) {
                sortLabels = new String[sortOptionsSize];
                sortValues = new String[sortOptionsSize];
                for (int i = 0; i < sortOptionsSize; i++) {
                    final String[] labelValue = sortOptions[i].split("\\:");
                    sortLabels[i] = labelValue[0];
                    sortValues[i] = labelValue[1];
                }
            }
        }
    }

    protected void showSortDialog() {
        // indexOf gives -1 when the current order is not among the values, and the dialog then
        // opens with no item checked.
        int pos = Arrays.asList(sortValues).indexOf(orderBy);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity(), R.style.AppCompatAlertDialogStyle_Dark)
                .setTitle(R.string.sort)
                .setSingleChoiceItems(sortLabels, pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String newOrderBy = orderBy;
                        if (which < sortValues.length) {
                            newOrderBy = sortValues[which];
                        }
                        // Choosing the order already in use only closes the dialog.
                        if (!newOrderBy.equals(orderBy)) {
                            orderBy = newOrderBy;
                            listener.onSortChanged(getContentType(), newOrderBy);
                            // If a request is still in flight, this reload is skipped and that
                            // request reloads from the start when it returns.
                            loadPage(0);
                        }
                    }
                });
        builder.show();
    }

    protected abstract String getContentType();

    protected void loadNextPage() {
        loadPage(offset);
    }

    /**
     * start is the item offset sent with the request; start 0 replaces the adapter and resets the
     * views before fetching.
     */
    protected void loadPage(final int start) {
        if (isLoading.get()) {
            return;
        }
        isLoading.set(true);
        if (start == 0) {
            // Setup the RecyclerView adapter
            setupAdapter();
            offset = 0;
            // Removing before adding keeps the listener from being registered twice; it has to be
            // re-added because it detaches itself once the end is reached.
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.addOnScrollListener(scrollListener);
            // Reset view visibility
            noResultsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            recyclerView.getAdapter().notifyDataSetChanged();
            progressView.setVisibility(View.VISIBLE);
        }
        // Captures the order this request uses, so the callback can tell whether the sort changed
        // meanwhile.
        final String requestOrderBy = orderBy;
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                CuriosityClient.getApiV3Service().getContentSearchFeed(contentType, query, requestOrderBy, start, 25, new Callback<FeedApi>() {
                    @Override
                    public void success(FeedApi feed, Response response) {
                        // The sort changed while this request ran, so its data is discarded and a
                        // fresh first page is requested; isLoading must be cleared first or
                        // loadPage would return at once.
                        if (!TextUtils.equals(requestOrderBy, orderBy)) {
                            isLoading.set(false);
                            loadPage(0);
                            return;
                        }
                        feedApi = feed;
                        if (feed == null || feed.contentItems == null) {
                            handler.post(showEmptyTask);
                        } else {
                            int contentCount = feed.contentItems.size();
                            // An empty later page does not count as no results; it falls through,
                            // sets endReached and removes the footer.
                            if (start == 0 && contentCount == 0) {
                                handler.post(showEmptyTask);
                            } else {
                                totalResults = feed.meta.total;
                                // The footer existed before this page if more pages were expected
                                // and the list already had rows.
                                boolean hadFooter = !endReached && recyclerView.getAdapter().getItemCount() > 0;
                                endReached = feed.contentItems.size() < 25;
                                ((ItemAppender) recyclerView.getAdapter()).appendItems(feed.contentItems);
                                // Removes the footer when this page is the last. With 25 items
                                // there are 27 rows and the footer is at 26. Appending 10 inserts
                                // them at 26 and pushes the footer to 36. With endReached set, the
                                // count becomes 36, so removal at getItemCount() hits that footer.
                                if (hadFooter && endReached) {
                                    recyclerView.getAdapter().notifyItemRemoved(recyclerView.getAdapter().getItemCount());
                                }
                                handler.post(showResultsTask);
                            }
                        }
                        isLoading.set(false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (!TextUtils.equals(requestOrderBy, orderBy)) {
                            isLoading.set(false);
                            loadPage(0);
                            return;
                        }
                        feedApi = null;
                        isLoading.set(false);
                        // A failed later page leaves the list as it is; since isLoading is
                        // cleared, further scrolling can request the same offset again.
                        if (start == 0) {
                            handler.post(showEmptyTask);
                        }
                    }
                });
            }
        });
    }

    protected abstract void setupAdapter();

    public interface SortChangeListener {
        void onSortChanged(String contentType, String sortOrder);
    }

    public interface ItemAppender {
        void appendItems(List<ContentApi.ContentItem> content);
    }

    public interface OnItemClickListener {
        void onClick(ContentApi content, int position);
    }

    /**
     * Lays out rows as a header at 0 when there are items, items at 1 to n, and a loading footer
     * at n+1 while endReached is false; it reads and updates the fragment's endReached and offset.
     */
    abstract class ResultsAdapter extends RecyclerView.Adapter
            implements ItemAppender {

        protected final Context context;
        protected final CopyOnWriteArrayList<ContentApi> items;

        public ResultsAdapter(Context context) {
            this.context = context;
            this.items = new CopyOnWriteArrayList<>();
        }

        protected boolean isHeaderPosition(int position) {
            return !items.isEmpty() && position == 0;
        }

        protected boolean isFooterPosition(int position) {
            int size = this.items.size();
            return !endReached && size > 0 && position >= (size + 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns null for header and footer rows; item rows map to the item at position minus
         * one.
         */
        public ContentApi getItem(int position) {
            ContentApi item = null;
            if (!isHeaderPosition(position) && !isFooterPosition(position)) {
                item = items.get(position - 1);
            }
            return item;
        }

        @Override
        public int getItemCount() {
            // Example: 25 items with more to come give 25 plus footer plus header, 27 rows; no
            // items give 0, so neither header nor footer shows.
            int itemCount = items.size();
            if (!endReached && itemCount > 0) {
                itemCount++;
            }
            if (!items.isEmpty()) {
                itemCount++;
            }
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // 1 marks the header, 2 the footer and 0 an item; subclasses build their holders by
            // these codes.
            int viewType = 0;
            if (isHeaderPosition(position)) {
                viewType = 1;
            } else if (isFooterPosition(position)) {
                viewType = 2;
            }
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Every holder must extend ContentViewHolder because of this cast.
            bindItemViewHolder((ContentViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public abstract ContentViewHolder createItemViewHolder(ViewGroup parent, int viewType);

        public abstract void bindItemViewHolder(ContentViewHolder viewHolder, int position);

        @Override
        public void appendItems(List<ContentApi.ContentItem> content) {
            // Converts each item to its content and inserts the batch after the header, at size +
            // 1. offset advances by the count, so the next request starts after these items; an
            // empty page changes nothing.
            int preInsertSize = items.size();
            int insertSize = content.size();
            if (insertSize > 0) {
                List<ContentApi> newItems = new ArrayList<>();
                for (ContentApi.ContentItem item : content) {
                    newItems.add(item.content);
                }
                items.addAll(newItems);
                notifyItemRangeInserted(preInsertSize + 1, insertSize);
                offset += insertSize;
            }
        }
    }

    /**
     * Header and loading holders get no click listener, so taps on them do nothing.
     */
    protected class HeaderViewHolder extends ContentViewHolder {

        public HeaderViewHolder(View view, TextView title, TextView subtitle) {
            super(view, null, title, subtitle, null);
        }
    }

    protected class LoadingViewHolder extends ContentViewHolder {

        public LoadingViewHolder(View view) {
            super(view, null, null, null, null);
        }
    }

    /**
     * Holder used for every row type; it registers itself as the row's click listener and passes
     * the bound content and position to clickListener when one was given.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        protected ViewGroup container;
        protected ImageView imageView;
        protected TextView titleView;
        protected TextView subtitleView;
        protected OnItemClickListener clickListener;
        protected ContentApi content;
        protected int position;

        public ContentViewHolder(View itemView,
                                 ImageView imageView,
                                 TextView titleView,
                                 TextView subtitleView,
                                 OnItemClickListener clickListener) {
            super(itemView);
            this.container = (ViewGroup) itemView;
            this.container.setOnClickListener(this);
            this.imageView = imageView;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.clickListener = clickListener;
        }

        public void bind(ContentApi content, int position) {
            this.content = content;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (this.clickListener != null) {
                this.clickListener.onClick(this.content, this.position);
            }
        }
    }

    /**
     * On a downward scroll, requests the next page once the last visible row reaches the last
     * content row; it detaches itself after the end is reached.
     */
    private class PaginationScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            if (dy > 0) {
                int visibleItemCount = layoutManager.getChildCount();
                // One less than the row count; with 27 rows, 8 visible from position 18 gives 26
                // >= 26, so the next page loads.
                int totalItemCount = layoutManager.getItemCount() - 1;
                if (endReached) {
                    recyclerView.removeOnScrollListener(scrollListener);
                } else if (visibleItemCount + firstVisibleItemPosition >= totalItemCount &&
                        !isLoading.get()) {
                    loadNextPage();
                }
            }
        }
    }
}
