/*
 * Base fragment for one tab of tagged content that loads a paged feed into a RecyclerView and
 * switches between a progress bar, the results list and a no-results view. The first fetch starts
 * from onViewCreated, or from setUserVisibleHint once the tab becomes visible. fetchFeedContent
 * locks mTaskRunning, resets the list at offset 0, and runs the subclass's getRemoteFeedData on a
 * background executor. mContentResultsCallback handles a page response: it appends items through
 * the adapter's addAll, which advances mFeedOffset, and then unlocks the task. Scrolling near the
 * end requests further pages until a short page marks the feed exhausted, and a sort change from
 * the dialog reloads from offset 0.
 */
package com.ralmetec.dailycuriosity.tag;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Subclasses supply the content type, the adapter and the remote request; the host activity must
 * implement ContentTabFragmentListener, because onAttach casts to it.
 */
public abstract class BaseTagTabFragment extends Fragment {
    public static final String TAG = "BaseTagTabFragment";

    protected ContentTabFragmentListener mCallback;

    public static final String ARG_CONTENT_TYPE = "contentType";
    public static final String ARG_TAG_ID = "tagId";
    public static final String ARG_TAG_NAME = "tagName";
    public static final String ARG_TAG_NAMESPACE = "tagNamespace";
    public static final String ARG_SORT = "orderBy";
    public static final String DEFAULT_SORT = "recent";

    /**
     * Page-size threshold: a response with fewer than 25 items marks the feed exhausted, which
     * stops further page requests and removes the footer row.
     */
    public static final int QUERY_LIMIT = 25;

    protected FeedApi mFeedApi;
    protected ViewGroup mNoResultsView;
    protected View mProgressBar;
    protected RecyclerView mRecyclerView;
    protected GridLayoutManager mLayoutManager;

    protected View mFeedHeaderItem;
    protected View mFeedProgressBarItem;

    /**
     * Number of items received so far, advanced by the adapter's addAll; fetchFeedContent() passes
     * it as the offset of the next page.
     */
    protected int mFeedOffset;
    private volatile boolean feedExhausted;
    /**
     * Set when the sort changes, so a response for the previous sort is dropped and the feed
     * reloads from 0.
     */
    private volatile boolean reloadPending;
    /**
     * Held from the start of a fetch until its response or failure is handled, so only one request
     * runs at a time and calls made in between are dropped.
     */
    protected final AtomicBoolean mTaskRunning = new AtomicBoolean(false);

    protected Handler mHandler;
    protected Context mContext;
    /**
     * Makes the first fetch happen once, whichever of onViewCreated and setUserVisibleHint gets
     * there first.
     */
    private boolean initialFetchPending = true;
    protected int mFeedResultsTotal;
    protected volatile String mFeedSort;
    /**
     * Parallel arrays filled by populateSortOptions: the labels shown in the sort dialog and the
     * sort values they map to, matched by index.
     */
    protected String[] mFeedSortTypes;
    protected String[] mFeedSortValues;
    protected String mContentType;
    protected String mTagId;
    protected String mTagName;
    protected String mTagNamespace;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can arrive before the view exists; the flag then stays set and
        // onViewCreated makes the first fetch instead.
        if (initialFetchPending && isVisibleToUser) {
            // Fragment is now visible and initial feed fetch has not yet been attempted, lets load some content!
            // If mRecyclerView is null, then fragment is not currently being displayed
            if (mRecyclerView != null) {
                initialFetchPending = false;
                fetchFeedContent();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mContext = getActivity().getApplicationContext();
        Bundle args = getArguments();
        if (args != null) {
            mContentType = args.getString(ARG_CONTENT_TYPE);
            mTagId = args.getString(ARG_TAG_ID);
            mTagName = args.getString(ARG_TAG_NAME);
            mTagNamespace = args.getString(ARG_TAG_NAMESPACE);
            // Without arguments the sort stays null and the tag fields stay unset.
            mFeedSort = args.getString(ARG_SORT, DEFAULT_SORT);
        }
        feedExhausted = false;
        mFeedOffset = 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_tab_results_fragment, container, false);
        mRecyclerView = ((RecyclerView) v.findViewById(R.id.search_tab_results_recyclerview));
        // This listener drives pagination and forwards scroll offsets to the host.
        mRecyclerView.addOnScrollListener(scrollListener);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setItemAnimator(null);
        // Default visibility for the rv is GONE, it will be shown with content has been fetched
        mRecyclerView.setVisibility(View.GONE);

        setupLayoutManager();

        mProgressBar = v.findViewById(R.id.search_tab_results_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);

        mNoResultsView = (ViewGroup) v.findViewById(R.id.search_tab_no_results_scrollview);
        mNoResultsView.findViewById(R.id.search_tab_no_results_quote).setVisibility(View.GONE);

        // Inflated against the RecyclerView to get its layout params, but not attached to it.
        mFeedHeaderItem = inflater.inflate(R.layout.search_tab_results_header_row, mRecyclerView, false);
        mFeedProgressBarItem = inflater.inflate(R.layout.feed_progressbar_item, mRecyclerView, false);

        return v;
    }

    /**
     * Clearing initialFetchPending in this method keeps a later setUserVisibleHint(true) from
     * starting a second initial fetch.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Topic tabs load on view creation whatever their visibility; other types load here only
        // if already visible, and otherwise wait for setUserVisibleHint.
        if ("topic".equals(mContentType) || (initialFetchPending && getUserVisibleHint())) {
            // Topic content fragments should fetch content straight away
            initialFetchPending = false;
            fetchFeedContent();
        }
    }

    /**
     * Both overloads cast the host to ContentTabFragmentListener, so a host that doesn't implement
     * it throws ClassCastException on attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (ContentTabFragmentListener)context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (ContentTabFragmentListener)activity;
    }

    /**
     * Sets up a single-column grid with a divider between rows; it reads mContext, so it must run
     * after onCreate, and subclasses may override it.
     */
    protected void setupLayoutManager() {
        mLayoutManager = new GridLayoutManager(mContext, 1);
        DividerItemDecoration decoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.search_suggested_row_divider));
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Parses the remote-config string once; later calls do nothing while both arrays are set.
     * Entries are separated by "|" and each entry is "label:value", e.g.
     * "Newest:recent|Top:popular" gives types [Newest, Top] and values [recent, popular].
     */
    protected void populateSortOptions(String configSortOptionsKey) {
        if (mFeedSortTypes == null || mFeedSortValues == null) {
            final String[] sortOpts = RemoteConfigManager.getInstance().getRemoteConfig()
                    .getString(configSortOptionsKey)
                    .split("\\|");
            int max = sortOpts.length;
            if (max > 0) {
                mFeedSortTypes = new String[max];
                mFeedSortValues = new String[max];
                String[] splitSetting;
                for (int i = 0; i < max; i++) {
                    splitSetting = sortOpts[i].split("\\:");
                    mFeedSortTypes[i] = splitSetting[0];
                    mFeedSortValues[i] = splitSetting[1];
                }
            }
        }
    }

    protected void onSortClicked() {
        // Attempt to show current selection
        int index = Arrays.asList(mFeedSortValues).indexOf(mFeedSort);

        // indexOf gives -1 when the current sort isn't among the values, and the dialog then opens
        // with no item checked; mFeedSortValues must already be filled by populateSortOptions.
        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle_Dark)
            .setTitle(R.string.sort)
            .setSingleChoiceItems(mFeedSortTypes, index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Get the selected option
                    String selectedOption = mFeedSort;
                    // The bounds check keeps the current sort if the tapped index has no matching
                    // value.
                    if (which < mFeedSortValues.length) {
                        selectedOption = mFeedSortValues[which];
                    }

                    // Check if option has changed
                    if (!selectedOption.equals(mFeedSort)) {
                        // Update member variable with new option
                        mFeedSort = selectedOption;
                        // If a fetch is still running, the lock drops the fetchFeedContent(0) call
                        // below; this flag makes that running fetch's response be discarded and a
                        // reload from 0 posted instead. If no fetch is running, the new fetch
                        // clears the flag itself.
                        reloadPending = true;
                        // Notify parent of change
                        mCallback.onTabSortChanged(getContentType(), selectedOption);
                        // Reload data from the start
                        fetchFeedContent(0);
                    }
                }
            })
            .show();
    }

    protected abstract String getContentType();

    /**
     * Called at offset 0 to install a fresh, empty adapter on mRecyclerView; fetchFeedContent then
     * calls notifyDataSetChanged on it, so the method must set one.
     */
    protected abstract void setupAdapter();

    /**
     * Continues the feed from the number of items already received.
     */
    protected void fetchFeedContent() {
        fetchFeedContent(mFeedOffset);
    }

    /**
     * Must run on the UI thread because offset 0 touches views. Offset 0 installs a fresh adapter
     * and shows the progress bar before the request starts. A call made while a fetch is running
     * is dropped; after a sort change that fetch reloads from 0 when it returns.
     */
    protected void fetchFeedContent(final int offset) {
        if (mTaskRunning.get()) {

            return;
        }

        // Lock task
        mTaskRunning.set(true);

        // Clearing reloadPending here lets this fresh request's response be accepted.
        if (offset == 0) {
            reloadPending = false;
            setupAdapter();
            mNoResultsView.setVisibility(View.GONE);

            mRecyclerView.setVisibility(View.GONE);
            mRecyclerView.getAdapter().notifyDataSetChanged();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // The request runs off the UI thread, and getRemoteFeedData receives the same offset.
        ThreadUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                getRemoteFeedData(offset);
            }
        });
    }

    protected abstract void getRemoteFeedData(final int offset);

    /**
     * A response or failure for a superseded sort triggers a reload from 0; otherwise items are
     * appended or the empty state is shown. Both success and failure release mTaskRunning.
     */
    protected Callback<FeedApi> mContentResultsCallback = new Callback<FeedApi>() {
        @Override
        public void success(FeedApi feedApi, Response response) {
            handleFeedResponse(feedApi, response);
        }

        public void handleFeedResponse(FeedApi feed, Response response) {
            // A page requested under the previous sort is discarded; the lock is released before
            // posting so the reload's fetchFeedContent(0) isn't dropped.
            if (reloadPending) {
                mTaskRunning.set(false);
                mHandler.post(reloadRunnable);
                return;
            }
            mFeedApi = feed;
            if (feed != null && feed.contentItems != null) {
                int size = feed.contentItems.size();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                // The empty view appears only when nothing is shown yet and this page is empty. An
                // empty later page takes the else branch, e.g. 25 items shown and then 0 received
                // marks the feed exhausted and removes the footer.
                if (adapter.getItemCount() == 0 && size == 0) {
                    // Nothing to show
                    mHandler.post(showEmptyRunnable);
                } else {
                    mFeedResultsTotal = feed.meta.total;
                    // Read before feedExhausted changes: a footer row was showing if the feed was
                    // open and the list had rows.
                    boolean hadFooter = !feedExhausted && adapter.getItemCount() > 0;
                    // Set before addAll, because getItemCount, used by addAll's first-page
                    // notification, counts a footer only while the feed is open.
                    feedExhausted = feed.contentItems.size() < QUERY_LIMIT;
                    ((ContentResultsAdapter) adapter).addAll(feed.contentItems);
                    if (hadFooter && feedExhausted) {
                        // After the append the count no longer includes the footer, so the
                        // footer's current index equals the new count. For example, with a header,
                        // 25 items and a footer, 10 more items push the footer to 36, the count
                        // becomes 36, and row 36 is removed.
                        adapter.notifyItemRemoved(adapter.getItemCount());
                    }
                    mHandler.post(showResultsRunnable);
                }
            } else {
                // Nothing to show
                mHandler.post(showEmptyRunnable);
            }

            // Unlock task
            mTaskRunning.set(false);
        }

        @Override
        public void failure(RetrofitError error) {
            // With mFeedApi null, the empty view skips filling in the quote.
            mFeedApi = null;
            // Unlock task
            mTaskRunning.set(false);

            if (reloadPending) {
                mHandler.post(reloadRunnable);
                return;
            }
            // A failed later page leaves the loaded items in place; only an empty list switches to
            // the no-results view.
            if (mRecyclerView.getAdapter().getItemCount() == 0) {
                mHandler.post(showEmptyRunnable);
            }
        }
    };

    /**
     * Restarts the feed at offset 0 under the current sort; it is posted only after the lock has
     * been released.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            fetchFeedContent(0);
        }
    };



    private class PaginationScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int totalItemCount;
            int visibleItemCount;
            int firstVisibleItem;

            // Only downward scrolls on an open feed can request more items.
            if (!feedExhausted && dy > 0) { //check for scroll down

                totalItemCount = mLayoutManager.getItemCount();
                visibleItemCount = mLayoutManager.getChildCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // Fires when the visible rows reach the last or next-to-last position, e.g. 27
                // rows with 8 visible starting at row 18 gives 26 >= 26.
                if ((visibleItemCount + firstVisibleItem) >= totalItemCount - 1) {
                    // We are at the end of the list; dy > 0 and first visible item + visible item
                    if (!mTaskRunning.get()) {
                        fetchFeedContent();
                    }
                }
            }

            // Update fragment header / toolbar behavior
            if (mCallback != null) {
                // Offsets and deltas go to the host on every scroll, whether or not a page is
                // requested.
                mCallback.onTabScroll(recyclerView.computeHorizontalScrollOffset(),
                        recyclerView.computeVerticalScrollOffset(),
                        dx,
                        dy);
            }
        }
    }

    private final PaginationScrollListener scrollListener = new PaginationScrollListener();

    /**
     * Swaps the progress bar for the list once a page with items has been appended.
     */
    private Runnable showResultsRunnable = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    };

    private Runnable showEmptyRunnable = new Runnable() {
        @Override
        public void run() {
            // Hide progress bar and show recyclerview
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // Show no results view
            if (mFeedApi != null && mFeedApi.meta.quote != null) {
                // Filled from the last response's meta; after a failure mFeedApi is null and this
                // step is skipped.
                TextView quoteView = (TextView) mNoResultsView.findViewById(R.id.search_tab_no_results_quote);
                TextView sourceView = (TextView) mNoResultsView.findViewById(R.id.search_tab_no_results_source);
                quoteView.setText(FormatUtils.fromHtml("\"" + mFeedApi.meta.quote.textHtml + "\""));
                sourceView.setText(FormatUtils.fromHtml("\u2014 " + mFeedApi.meta.quote.source));
            }
            mNoResultsView.getChildAt(0).setVisibility(View.VISIBLE);
            mNoResultsView.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Row order is an optional header at 0, then the items, then a progress footer while the feed
     * is open; the header and footer appear only once items exist. Subclasses create and bind the
     * views for each view type.
     */
    abstract class TagContentAdapter extends RecyclerView.Adapter<ViewHolder> implements ContentResultsAdapter {

        protected final Context context;
        /**
         * Copy-on-write list: each append copies the backing array, and readers see a consistent
         * snapshot while pages are added.
         */
        protected final CopyOnWriteArrayList<ContentApi> items;
        protected boolean hasHeader;

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindContentViewHolder(holder, position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createContentViewHolder(parent, viewType);
        }

        public TagContentAdapter(Context context) {
            this.context = context;
            this.items = new CopyOnWriteArrayList<>();
            // Default => has header
            this.hasHeader = true;
        }

        protected boolean isFooterPosition(int position) {
            int size = items.size();
            // The footer is any position past the header and items; with a header and 25 items
            // that is position 26.
            return !feedExhausted && size > 0 && position >= (size + (hasHeader ? 1 : 0));
        }

        protected boolean isHeaderPosition(int position) {
            return hasHeader && !items.isEmpty() && position == 0;
        }

        @Override
        public ContentApi getItem(int position) {
            if (isHeaderPosition(position) || isFooterPosition(position)) {
                return null;
            }
            // Shifts past the header, so position 1 maps to items[0] when a header is present.
            return this.items.get(position - (hasHeader ? 1 : 0));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // For example, 25 items with a header on an open feed give 25 + 1 footer + 1 header =
            // 27 rows; once the feed is exhausted, 26.
            int size = this.items.size();
            if (!feedExhausted && size > 0) {
                size++;
            }
            return hasHeader ? size + (!items.isEmpty() ? 1 : 0) : size;
        }

        // View types: 1 = header, 2 = footer, 0 = content
        @Override
        public int getItemViewType(int position) {
            // The header is checked first, and both header and footer need a non-empty list.
            if (isHeaderPosition(position)) {
                return 1;
            } else if (isFooterPosition(position)) {
                return 2;
            }
            return 0;
        }

        @Override
        public void addAll(List<ContentApi.ContentItem> data) {
            int size = items.size();
            int count = data.size();
            // An empty page changes nothing, not even the offset.
            if (count > 0) {

                List<ContentApi> extractedData = new ArrayList<>();
                for (ContentApi.ContentItem item : data) {
                    extractedData.add(item.content);
                }
                // Only each item's content is kept, not the wrapping item.
                this.items.addAll(extractedData);
                // Add an offset depending on header present/absent
                if (size == 0) {
                    // First page: header, items and footer rows all appear at once
                    notifyItemRangeInserted(0, getItemCount());
                } else {
                    // Later pages go right after the existing items, e.g. with a header and 25
                    // items, 10 new rows occupy positions 26 to 35 and push the footer down.
                    notifyItemRangeInserted(size + (hasHeader ? 1 : 0), count);
                }
                // Keeps mFeedOffset equal to the total items received, which the next page request
                // uses as its offset.
                mFeedOffset += count;
            }
        }

        public abstract ViewHolder createContentViewHolder(ViewGroup parent, int viewType);

        public abstract void bindContentViewHolder(ViewHolder holder, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ContentApi content;
        /**
         * Set by setData at bind time and not updated when rows move, so a click reports the
         * position the row was bound with.
         */
        protected int position;
        protected ViewGroup itemView;
        protected ImageView imageView;
        protected TextView titleView;
        protected TextView subtitleView;
        protected OnTagContentItemClickListener onClickListener;

        public ViewHolder(View itemView, ImageView imageView, TextView titleView, TextView subtitleView, OnTagContentItemClickListener listener) {
            super(itemView);
            // The row view must be a ViewGroup; this field hides RecyclerView.ViewHolder's
            // itemView with the cast view.
            this.itemView = ((ViewGroup) itemView);
            this.itemView.setOnClickListener(this);
            this.imageView = imageView;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.onClickListener = listener;
        }

        public void setData(ContentApi content, int position) {
            this.content = content;
            this.position = position;
        }

        /**
         * Header and progress holders pass no listener, so clicks on them do nothing.
         */
        @Override
        public void onClick(View v) {
            if (onClickListener != null) {
                onClickListener.onClick(content, position);
            }
        }
    }

    /**
     * Header row holder with no image and no click listener; show and hide toggle the row's
     * visibility.
     */
    protected class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView, TextView titleView, TextView subtitleView) {
            super(itemView, null, titleView, subtitleView, null);
        }

        public void show() {
            itemView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for the footer progress row, with no content views and no click listener.
     */
    protected class ProgressBarViewHolder extends ViewHolder {
        public ProgressBarViewHolder(View itemView) {
            super(itemView, null, null, null, null);
        }

        public void show() {
            itemView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            itemView.setVisibility(View.GONE);
        }
    }



    public interface OnTagContentItemClickListener {
        void onClick(ContentApi data, int position);
    }

    /**
     * handleFeedResponse casts mRecyclerView's adapter to this type to append pages, so every
     * adapter installed by setupAdapter must implement it.
     */
    public interface ContentResultsAdapter {
        ContentApi getItem(int index);
        void addAll(List<ContentApi.ContentItem> data);
    }

    /**
     * Host callbacks: the scroll offsets and deltas on every scroll, and the new sort value when
     * the user picks a different one.
     */
    public interface ContentTabFragmentListener {
        void onTabScroll(int scrollX, int scrollY, int scrollXBy, int scrollYBy);
        void onTabSortChanged(String contentType, String newSortOption);
    }
}
