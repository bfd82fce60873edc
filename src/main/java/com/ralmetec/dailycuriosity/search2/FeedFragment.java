/*
 * Base for a paged, sortable content list in a RecyclerView; subclasses supply the adapter, the
 * recycler setup and the remote request itself. loadFeed sets the loading flag and runs
 * requestRemoteFeed on a background executor. The reply reaches feedCallback, which appends the
 * page through the adapter's ItemsAppender, records the total and whether the end was reached, and
 * posts view changes to the handler created in onCreate. The scroll listener calls loadMore near
 * the bottom, continuing from offset, which addItems advances by each page size. Picking a new
 * order in the sort dialog sets reloadPending, so a reply still in flight is discarded and the
 * list reloads from 0.
 */
package com.ralmetec.dailycuriosity.search2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.FeedApi;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.util.TextFormats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class FeedFragment extends Fragment {
    public static final String TAG = "a";

    protected Context context;
    protected Handler handler;
    protected RecyclerView recyclerView;
    protected GridLayoutManager layoutManager;
    protected View progressBar;
    /**
     * Guards the first automatic load, which can come from onViewCreated or from
     * setUserVisibleHint, so only one of them starts it.
     */
    private boolean firstLoad = true;
    protected ViewGroup noResultsView;
    protected View resultsHeader;
    protected View progressItem;
    /**
     * Last successful reply, read by showNoResults for its quote. It is cleared on failure.
     */
    protected FeedApi feed;
    /**
     * Next offset to request. addItems adds each page's size to it.
     */
    protected int offset;
    /**
     * Copied from the reply's meta.total whenever the reply is not an empty first page.
     */
    protected int total;
    protected String contentType;
    protected String tagId;
    protected String tagName;
    protected String tagNamespace;
    /**
     * volatile so a change made in the sort dialog is seen by other threads, including the
     * background executor.
     */
    protected volatile String orderBy;
    /**
     * Parallel arrays filled by loadSortOptions: sortNames[i] is shown in the dialog, and
     * sortValues[i] is the matching orderBy value.
     */
    protected String[] sortNames;
    protected String[] sortValues;
    protected FeedListener listener;
    /**
     * True from the moment loadFeed starts a request until feedCallback handles its reply. While
     * it is set, further loadFeed calls are ignored.
     */
    protected final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Set when a page returns fewer than 25 items. It removes the footer row and stops scroll
     * paging.
     */
    private volatile boolean endReached;

    /**
     * Set when the sort order changes, so a response for the previous order is dropped and the
     * feed reloads from 0.
     */
    private volatile boolean reloadPending;

    protected Callback<FeedApi> feedCallback = new Callback<FeedApi>() {
        @Override
        public void success(FeedApi feedApi, Response response) {
            handleSuccess(feedApi, response);
        }

        public void handleSuccess(FeedApi feedApi, Response response) {
            // A reply for the old sort order is dropped. loading is cleared first so that the
            // posted loadFeed(0) is not ignored by the in-flight guard.
            if (reloadPending) {
                loading.set(false);
                handler.post(reloadFeed);
                return;
            }
            feed = feedApi;
            // A missing reply or item list shows the no-results view, and so does an empty first
            // page. An empty later page still goes through the append branch and ends paging.
            if (feedApi != null && feedApi.contentItems != null) {
                int feedCount = feedApi.contentItems.size();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter.getItemCount() == 0 && feedCount == 0) {
                    handler.post(showNoResults);
                } else {
                    total = feedApi.meta.total;
                    // Read before endReached changes: a footer existed only if paging was still
                    // open and rows were already listed.
                    boolean hadFooter = !endReached && adapter.getItemCount() > 0;
                    // Example: a full page of 25 keeps paging open. A page of 10 sets endReached,
                    // so the adapter's count drops the footer row.
                    endReached = feedApi.contentItems.size() < 25;
                    ((ItemsAppender) adapter).addItems(feedApi.contentItems);
                    if (hadFooter && endReached) {
                        // With endReached now true, getItemCount no longer counts the footer, so
                        // it equals the footer's old position. Example: a header plus 35 items
                        // gives 36, the index the footer held.
                        adapter.notifyItemRemoved(adapter.getItemCount());
                    }
                    handler.post(showResults);
                }
            } else {
                handler.post(showNoResults);
            }
            loading.set(false);
        }

        @Override
        public void failure(RetrofitError error) {
            // Failure also clears loading. It then either reloads for a pending sort change or
            // shows no-results when nothing is listed; existing rows stay as they are.
            feed = null;
            loading.set(false);
            if (reloadPending) {
                handler.post(reloadFeed);
                return;
            }
            if (recyclerView.getAdapter().getItemCount() == 0) {
                handler.post(showNoResults);
            }
        }
    };

    private Runnable reloadFeed = new Runnable() {
        @Override
        public void run() {
            loadFeed(0);
        }
    };

    private Runnable showResults = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    };

    private Runnable showNoResults = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.GONE);
            // The list stays visible alongside the no-results view. Quote and source are filled
            // only when the last reply carried a quote; the quote is wrapped in quotation marks
            // and the source is prefixed with a dash before the HTML is rendered.
            recyclerView.setVisibility(View.VISIBLE);
            if (feed != null && feed.meta.quote != null) {
                TextView quoteTextView = (TextView) noResultsView.findViewById(R.id.search_tab_no_results_quote);
                TextView sourceTextView = (TextView) noResultsView.findViewById(R.id.search_tab_no_results_source);
                quoteTextView.setText(TextFormats.fromHtml("\"" + feed.meta.quote.textHtml + "\""));
                sourceTextView.setText(TextFormats.fromHtml("— " + feed.meta.quote.source));
            }
            noResultsView.getChildAt(0).setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.VISIBLE);
        }
    };

    private final PagingScrollListener scrollListener = new PagingScrollListener();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs the first load when the page becomes visible after its view exists. Before the view
        // exists, recyclerView is null and onViewCreated handles the first load instead.
        if (firstLoad && isVisibleToUser && recyclerView != null) {
            firstLoad = false;
            loadMore();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Keeps the application context rather than the activity, so holding it does not tie the
        // fragment to one activity instance.
        context = getActivity().getApplicationContext();
        Bundle args = getArguments();
        if (args != null) {
            contentType = args.getString("contentType");
            tagId = args.getString("tagId");
            tagName = args.getString("tagName");
            tagNamespace = args.getString("tagNamespace");
            // Sort order defaults to "recent". With no arguments at all, every one of these fields
            // stays null.
            orderBy = args.getString("orderBy", "recent");
        }
        endReached = false;
        offset = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_tab_results_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.search_tab_results_recyclerview);
        // The list starts hidden and without item animations; showResults or showNoResults makes
        // it visible.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setVisibility(View.GONE);
        // fetchFeed only installs the layout manager and the divider; no request is made here.
        fetchFeed();

        progressBar = view.findViewById(R.id.search_tab_results_progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        noResultsView = (ViewGroup) view.findViewById(R.id.search_tab_no_results_scrollview);
        View quote = noResultsView.findViewById(R.id.search_tab_no_results_quote);
        quote.setVisibility(View.GONE);

        // Header and progress rows are inflated once, with the list as parent for layout params,
        // but they are not attached.
        resultsHeader = inflater.inflate(R.layout.search_tab_results_header_row, recyclerView, false);
        progressItem = inflater.inflate(R.layout.feed_progressbar_item, recyclerView, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Topic feeds load as soon as the view exists. Other types load now only if already
        // visible; otherwise setUserVisibleHint starts them.
        if ("topic".equals(contentType) || (firstLoad && getUserVisibleHint())) {
            firstLoad = false;
            loadMore();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FeedListener, or the cast throws ClassCastException.
        listener = (FeedListener) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (FeedListener) activity;
    }

    protected void fetchFeed() {
        // One-column grid with vertical dividers drawn from the app's divider drawable.
        layoutManager = new GridLayoutManager(context, 1);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.search_suggested_row_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
    }

    // Parses "name:value|name:value" sort options from remote config, once
    protected void loadSortOptions(String options) {
        if (sortNames != null && sortValues != null) {
            return;
        }
        String sortString = RemoteConfigManager.getInstance().getRemoteConfig().getString(options);
        // Example: "Recent:recent|Popular:popular" gives names Recent and Popular and values
        // recent and popular. Every pair needs a colon, since the value is read from index 1; any
        // text after a second colon is ignored.
        String[] keyValuePairs = sortString.split("\\|");
        int nameCount = keyValuePairs.length;
        if (nameCount > 0) {
            sortNames = new String[nameCount];
            sortValues = new String[nameCount];
            for (int i = 0; i < nameCount; i++) {
                String[] keyValue = keyValuePairs[i].split("\\:");
                sortNames[i] = keyValue[0];
                sortValues[i] = keyValue[1];
            }
        }
    }

    protected void showSortDialog() {
        // Requires loadSortOptions to have filled the arrays first. An orderBy that is not in
        // sortValues gives -1, so no choice is pre-selected.
        int i = Arrays.asList(sortValues).indexOf(orderBy);
        AlertDialog.Builder sortDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle_Dark);
        sortDialogBuilder.setTitle(R.string.sort).setSingleChoiceItems(sortNames, i, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                String sort = orderBy;
                // The inner i is the tapped row. Choosing the current order only dismisses the
                // dialog.
                if (i < sortValues.length) {
                    sort = sortValues[i];
                }
                if (!sort.equals(orderBy)) {
                    orderBy = sort;
                    // Marks any reply in flight as stale before loadFeed runs. If a request is
                    // still pending, loadFeed returns early and the stale reply triggers the
                    // reload instead.
                    reloadPending = true;
                    // resetAdapter returns the display name, which is reported to the listener
                    // together with the new value.
                    String sortName = resetAdapter();
                    listener.onSortChanged(sortName, sort);
                    loadFeed(0);
                }
            }
        });
        sortDialogBuilder.show();
    }

    protected void loadMore() {
        // Continues from offset, the sum of the page sizes that addItems has appended.
        loadFeed(offset);
    }

    protected void loadFeed(final int offset) {
        // A call made while a request is in flight is dropped. A sort change reloads when it returns.
        if (loading.get()) {
            return;
        }
        loading.set(true);

        // A fresh load hides the current results and shows the progress bar
        if (offset == 0) {
            // Clearing reloadPending here means the reply to this fresh request is accepted.
            reloadPending = false;
            setupRecyclerView();

            noResultsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            recyclerView.getAdapter().notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
        }

        // The request runs on the background executor. Its reply reaches feedCallback, which
        // clears loading.
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                requestRemoteFeed(offset);
            }
        });
    }

    protected abstract String resetAdapter();

    protected abstract void setupRecyclerView();

    protected abstract void requestRemoteFeed(int offset);

    private class PagingScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls with more pages left can page. Example: 27 rows (header, 25
            // items, footer), first visible row 20 and 6 rows on screen: 26 >= 26, so the next
            // page is requested.
            if (!endReached && dy > 0) {
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                if ((firstVisibleItemPosition + layoutManager.getChildCount()) >= (layoutManager.getItemCount() - 1) && !loading.get()) {
                    loadMore();
                }
            }
            if (listener != null){
                // Scroll offsets and deltas go to the host on every scroll, whether or not a page
                // was requested.
                listener.onFeedScrolled(recyclerView.computeHorizontalScrollOffset(), recyclerView.computeVerticalScrollOffset(), dx, dy);
            }
        }
    }


    /**
     * Host callbacks: scroll positions from the list, and the new sort name and value after a sort
     * change.
     */
    public interface FeedListener {
        void onFeedScrolled(int scrollX, int scrollY, int scrollDeltaX, int scrollDeltaY);

        void onSortChanged(String sortName, String sortValue);
    }

    /**
     * Row layout: a header at 0 once items exist, then the items, then a progress footer while
     * more pages remain. Example: 25 items with paging open gives 27 rows: header at 0, items at 1
     * to 25, footer at 26.
     */
    abstract class FeedAdapter extends RecyclerView.Adapter implements ItemsAppender {
        protected final Context context;
        protected final CopyOnWriteArrayList<ContentApi> items;
        protected boolean showHeader;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItem(parent, viewType);
        }

        public FeedAdapter(Context context) {
            this.context = context;
            items = new CopyOnWriteArrayList<ContentApi>();
            showHeader = true;
        }

        /**
         * Matches the footer rule in getItemCount: the footer sits after the items plus the header
         * slot. No footer exists once the end is reached or while no items are loaded.
         */
        protected boolean isFooter(int position) {
            int count = items.size();
            return !endReached && count > 0 && position >= count + (showHeader ? 1 : 0);
        }

        protected boolean isHeader(int position) {
            // No header is shown for an empty list, so an empty feed has zero rows.
            return showHeader && !items.isEmpty() && position == 0;
        }

        public abstract ItemHolder createItem(ViewGroup parent, int viewType);

        public abstract void bindItem(ItemHolder holder, int position);

        public ContentApi getItem(int i) {
            if (isHeader(i) || isFooter(i)) {
                return null;
            }
            // Subtracts the header slot: when the header is shown, position 5 maps to
            // items.get(4).
            return items.get(i - (showHeader ? 1 : 0));
        }

        @Override
        public int getItemCount() {
            int count = items.size();
            // Counts the footer row while paging is open and there are items.
            if (!endReached && count > 0) {
                count++;
            }
            if (showHeader) {
                return count + (!items.isEmpty() ? 1 : 0);
            }
            return count;
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so it does not follow an item when rows move.
            return i;
        }

        // 1 = header, 2 = progress footer, 0 = content row
        @Override
        public int getItemViewType(int position) {
            if (isHeader(position)) {
                return 1;
            } else if (isFooter(position)) {
                return 2;
            }
            return 0;
        }

        @Override
        public void addItems(List<ContentApi.ContentItem> contentItems) {
            int start = items.size();
            int size = contentItems.size();
            if (size > 0) {
                List<ContentApi> contents = new ArrayList<ContentApi>();
                for (ContentApi.ContentItem item : contentItems) {
                    contents.add(item.content);
                }
                items.addAll(contents);
                // New rows start after the header and the existing items: with 25 items, a page of
                // 10 is inserted at positions 26 to 35. An empty page changes nothing, including
                // offset.
                notifyItemRangeInserted(start + 1, size);
                // Advances the fragment's paging offset, which loadMore sends with the next
                // request.
                offset += size;
            }
        }
    }

    public interface ItemsAppender {
        void addItems(List<ContentApi.ContentItem> contentItems);
    }

    /**
     * Holds a row's views along with its last bound content and position, and forwards clicks on
     * the whole row to the click listener.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ItemClickListener clickListener;
        protected ContentApi content;
        protected int position;
        protected ViewGroup container;
        protected ImageView image;
        protected TextView title;
        protected TextView stats;

        public ItemHolder(View parent, ImageView image, TextView title, TextView stats, ItemClickListener listener) {
            super(parent);
            // The row view must be a ViewGroup; it becomes the click target for the row.
            this.container = (ViewGroup) parent;
            this.container.setOnClickListener(this);
            this.image = image;
            this.title = title;
            this.stats = stats;
            this.clickListener = listener;
        }

        public void bind(ContentApi content, int position) {
            this.content = content;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Header and progress holders pass a null listener, so clicks on them do nothing.
            if (clickListener != null) {
                clickListener.onClick(content, position);
            }
        }
    }

    public interface ItemClickListener {
        void onClick(ContentApi content, int position);
    }

    protected class ProgressHolder extends ItemHolder {
        public ProgressHolder(View itemView) {
            // A progress footer has no image, text or click listener.
            super(itemView, null, null, null, null);
        }
    }

    protected class HeaderHolder extends ItemHolder {
        public HeaderHolder(View itemView, TextView title, TextView stats) {
            super(itemView, null, title, stats, null);
        }
    }
}
