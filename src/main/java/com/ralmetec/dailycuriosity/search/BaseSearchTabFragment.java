/*
 * Shows one tab of search results. It requests pages of QUERY_LIMIT items from the search feed
 * service on a background executor and passes them to an adapter that a subclass supplies. It
 * switches between a progress bar, the result list and a no-results panel. The first page loads
 * once the view exists and the tab is visible, or at once for "topic"; later pages load from the
 * scroll listener. mTaskRunning keeps to one request at a time, addAll advances mSearchOffset, and
 * offset 0 resets everything. A sort change tells the host activity and restarts from offset 0.
 */
package com.ralmetec.dailycuriosity.search;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityClient;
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

public abstract class BaseSearchTabFragment extends Fragment {
    public static final String ARG_QUERY = "query";
    public static final String ARG_CONTENT_TYPE = "contentType";
    public static final String ARG_SORT = "orderBy";
    public static final String DEFAULT_SORT = "relevance";
    /**
     * Page size. A response with fewer items than this is treated as the last page.
     */
    public static final int QUERY_LIMIT = 25;

    public interface SearchResultsAdapter {
        void addAll(List<ContentApi.ContentItem> items);

        ContentApi getItem(int position);
    }

    public interface OnSearchContentItemClickListener {
        void onClick(final ContentApi item, int position);
    }

    /**
     * Wraps the single header view inflated in onCreateView. It passes no click listener, so
     * tapping the header row does nothing.
     */
    protected class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View rowView, TextView titleView, TextView subtitleView) {
            super(rowView, null, titleView, subtitleView, null);
        }

        public void show() {
            this.itemView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            this.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the single footer spinner view inflated in onCreateView. Like the header, it has no
     * click listener.
     */
    protected class ProgressBarViewHolder extends ViewHolder {
        public ProgressBarViewHolder(View builtView) {
            super(builtView, null, null, null, null);
        }

        public void show() {
            this.itemView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            this.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views of one row and the item and position last given by setData, so that a click
     * can report them to the listener passed in.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ViewGroup itemView;

        protected ImageView imageView;

        protected TextView titleView;

        protected TextView subtitleView;

        protected OnSearchContentItemClickListener onClickListener;

        protected ContentApi content;

        protected int position;

        public ViewHolder(View view, ImageView imageView, TextView titleView, TextView subtitleView, OnSearchContentItemClickListener onClickListener) {
            super(view);
            this.itemView = (ViewGroup) view;
            this.itemView.setOnClickListener(this);
            this.imageView = imageView;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.onClickListener = onClickListener;
        }

        public void setData(final ContentApi content, int position) {
            this.content = content;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (onClickListener != null) {
                onClickListener.onClick(content, position);
            }
        }
    }

    public interface SearchTabFragmentListener {
        void onSortChanged(String contentType, String searchSort);
    }

    protected SearchTabFragmentListener mCallback;

    protected Context mContext;

    protected RecyclerView mRecyclerView;

    protected ViewGroup mNoResultsView;

    protected View mProgressBar;

    protected View mFeedHeaderItem;

    protected View mFeedProgressBarItem;

    protected String[] mSearchSortTypes;

    protected String[] mSearchSortValues;

    protected String mSearchQuery;

    protected String mSearchContentType;

    /**
     * Volatile because the network callback thread reads it to detect a sort change made on the UI
     * thread while a request was in flight.
     */
    protected volatile String mSearchSort;

    /**
     * Number of results already added. addAll advances it and fetchSearchFeedContent(0) resets it;
     * the next page is requested from this offset.
     */
    protected int mSearchOffset;

    /**
     * Total match count from the last response's metadata. Subclasses show it in the header.
     */
    protected int mSearchResultsTotal;

    protected LinearLayoutManager mLinearLayoutManager;

    protected Handler mHandler;

    /**
     * Set once a page comes back short. It removes the progress footer from the item count and
     * makes the scroll listener detach itself.
     */
    private volatile boolean endOfResults;

    private final EndlessScrollListener scrollListener = new EndlessScrollListener();

    /**
     * Makes sure only one of setUserVisibleHint and onViewCreated starts the first load.
     */
    private boolean firstFetchPending = true;

    /**
     * True while a request is in flight. fetchSearchFeedContent returns early while it is set, and
     * each callback clears it.
     */
    protected final AtomicBoolean mTaskRunning = new AtomicBoolean(false);

    protected FeedApi mFeedApi;

    public BaseSearchTabFragment() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView. In that case mRecyclerView is still null, the
        // flag stays set, and onViewCreated starts the load instead.
        if (firstFetchPending && isVisibleToUser) {
            if (mRecyclerView != null) {
                firstFetchPending = false;
                fetchSearchFeedContent();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // The application context is used for the layout manager, the divider and the adapters.
        mContext = getActivity().getApplicationContext();
        Bundle args = getArguments();

        if (args != null) {
            mSearchQuery = getArguments().getString(ARG_QUERY);
            mSearchContentType = getArguments().getString(ARG_CONTENT_TYPE);
            // Falls back to DEFAULT_SORT when no sort argument was given. Without arguments, the
            // query, content type and sort all stay null.
            mSearchSort = getArguments().getString(ARG_SORT, DEFAULT_SORT);
        }
        endOfResults = false;
        mSearchOffset = 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_tab_results_fragment, container, false);
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, mLinearLayoutManager.getOrientation());
        ((DividerItemDecoration) dividerItemDecoration).setDrawable(ContextCompat.getDrawable(mContext, R.drawable.search_suggested_row_divider));
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.search_tab_results_recyclerview);
        // The listener is attached here and detached at end of results. Each load from offset 0
        // removes it and adds it back, so it is attached exactly once.
        mRecyclerView.addOnScrollListener(scrollListener);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setItemAnimator(null);
        // The list stays hidden behind the progress bar until showResultsRunnable runs after the
        // first page arrives.
        mRecyclerView.setVisibility(View.GONE);

        mProgressBar = rootView.findViewById(R.id.search_tab_results_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);

        mNoResultsView = (ViewGroup) rootView.findViewById(R.id.search_tab_no_results_scrollview);

        // Header and footer are inflated once and reused. The subclass adapter wraps them in view
        // holders instead of inflating per row.
        mFeedHeaderItem = inflater.inflate(R.layout.search_tab_results_header_row, mRecyclerView, false);
        mFeedProgressBarItem = inflater.inflate(R.layout.feed_progressbar_item, mRecyclerView, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if ("topic".equals(mSearchContentType) || (firstFetchPending && getUserVisibleHint())) {
            // topic results load right away, without waiting for the tab to become visible
            firstFetchPending = false;
            fetchSearchFeedContent();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SearchTabFragmentListener. Otherwise this cast throws
        // ClassCastException while attaching.
        mCallback = (SearchTabFragmentListener) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (SearchTabFragmentListener) activity;
    }

    /**
     * Parses a remote config string shaped as label:value pairs joined by "|" into parallel
     * arrays. Index i of mSearchSortTypes is the display label for mSearchSortValues[i]. It runs
     * only while either array is still null, so options are read once per fragment.
     */
    protected void populateSortOptions(String sortParamKey) {
        if (mSearchSortTypes == null || mSearchSortValues == null) {
            String[] pairs = RemoteConfigManager.getInstance().getRemoteConfig().getString(sortParamKey).split("\\|");
            int optionsSize = pairs.length;
            if (optionsSize > 0) {
                mSearchSortTypes = new String[optionsSize];
                mSearchSortValues = new String[optionsSize];
                String[] sortPair;
                for (int i = 0; i < optionsSize; i++) {
                    sortPair = pairs[i].split("\\:");
                    mSearchSortTypes[i] = sortPair[0];
                    mSearchSortValues[i] = sortPair[1];
                }
            }
        }
    }

    protected void onSortClicked() {
        // -1 when the current sort is not among the options, so no item is checked
        List list = Arrays.asList(mSearchSortValues);
        int selected = list.indexOf(mSearchSort);

        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle_Dark)
                .setTitle(R.string.sort)
                .setSingleChoiceItems(mSearchSortTypes, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String sort = mSearchSort;
                        // Guards the value lookup. An out-of-range choice keeps the current sort,
                        // and the comparison below then treats it as no change.
                        if (which < mSearchSortValues.length) {
                            sort = mSearchSortValues[which];
                        }
                        if (!sort.equals(mSearchSort)) {
                            mSearchSort = sort;
                            mCallback.onSortChanged(BaseSearchTabFragment.this.getContentType(), sort);
                            // Offset 0 replaces the adapter. If a page request is still running,
                            // this call is dropped and that request reloads from 0 when it returns.
                            fetchSearchFeedContent(0);
                        }
                    }
                })
                .show();
    }

    private class EndlessScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            // Reacts only to downward scrolls. Example: 10 visible children, first visible
            // position 16 and 27 items give a total of 26. Since 16 + 10 >= 26, the next page is
            // fetched, unless a request is already running.
            int lastFirstVisible = mLinearLayoutManager.findFirstVisibleItemPosition();

            if (dy > 0) {
                int visibleItemCount = mLinearLayoutManager.getChildCount();
                int totalItemCount = mLinearLayoutManager.getItemCount() - 1; // subtract one for the progress footer

                if (endOfResults) {
                    // Once every page is loaded the listener detaches itself. A later fetch from
                    // offset 0 attaches it again.
                    recyclerView.removeOnScrollListener(scrollListener);
                } else if ((visibleItemCount + lastFirstVisible) >= totalItemCount && !mTaskRunning.get()) {
                    fetchSearchFeedContent();
                }
            }
        }
    }

    protected abstract String getContentType();

    /**
     * Lays results out as a header at position 0, items at positions 1 to size, and a progress
     * footer at size + 1 until endOfResults. An empty list shows no header and no footer. items is
     * a CopyOnWriteArrayList because addAll is called from the network callback.
     */
    abstract class BaseSearchResultsAdapter extends RecyclerView.Adapter implements SearchResultsAdapter {
        protected final Context context;
        protected final CopyOnWriteArrayList<ContentApi> items;

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((ViewHolder) holder, position);
        }

        public abstract void bindItemViewHolder(final ViewHolder holder, int position);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }
        public abstract ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

        public BaseSearchResultsAdapter(Context context) {
            this.context = context;
            this.items = new CopyOnWriteArrayList<ContentApi>();
        }

        protected boolean isHeaderPosition(int position) {
            return !items.isEmpty() && position == 0;
        }

        protected boolean isProgressPosition(int position) {
            int size = items.size();
            // Example: with 25 items the footer sits at position 26, because the header shifts
            // every item down by one.
            return !endOfResults && size > 0 && position >= (size + 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void addAll(List<ContentApi.ContentItem> contentItems) {
            // start + 1 converts the list index to the adapter position past the header. The
            // offset grows by the number of items actually received, not by QUERY_LIMIT.
            int start = items.size();
            int count = contentItems.size();
            if (count > 0) {
                List<ContentApi> contentItemList = new ArrayList();
                for (ContentApi.ContentItem contentItem : contentItems) {
                    contentItemList.add(contentItem.content);
                }
                items.addAll(contentItemList);
                notifyItemRangeInserted(start + 1, count);
                mSearchOffset += count;
            }
        }

        @Override
        public ContentApi getItem(int position) {
            if (!isHeaderPosition(position) && !isProgressPosition(position)) {
                // Subtracts one for the header. Header and footer positions return null.
                return items.get(position - 1);
            } else return null;
        }

        @Override
        public int getItemCount() {
            int size = items.size();
            // Example: 25 items not at end gives 25 + 1 footer + 1 header = 27. At end it gives
            // 26. Empty gives 0.
            return (!endOfResults && size > 0 ? size + 1 : size) + (!items.isEmpty() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // 1 = header, 2 = progress footer, 0 = result row
            if (isHeaderPosition(position)) {
                return 1;
            } else if (isProgressPosition(position)) {
                return 2;
            }
            else return 0;
        }
    }

    protected abstract void setupSearchAdapter();

    protected void fetchSearchFeedContent() {
        fetchSearchFeedContent(mSearchOffset);
    }

    /**
     * Starts one page request at the given offset. Offset 0 first rebuilds the adapter and shows
     * the progress bar. A call made while another request is running is dropped.
     */
    protected void fetchSearchFeedContent(final int offset) {
        if (mTaskRunning.get()) {
            return;
        }

        mTaskRunning.set(true);
        if (offset == 0) {
            endOfResults = false;
            mSearchOffset = 0;
            // Removing before adding keeps a single listener instance attached, whether or not it
            // had detached itself at end of results.
            mRecyclerView.removeOnScrollListener(scrollListener);
            mRecyclerView.addOnScrollListener(scrollListener);
            // The subclass installs a fresh empty adapter, which discards any earlier results.
            setupSearchAdapter();
            mNoResultsView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mRecyclerView.getAdapter().notifyDataSetChanged();
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // Captures the sort the request was made with. The callbacks compare it with the current
        // sort to detect a change made mid-request.
        final String requestSort = mSearchSort;
        ThreadUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                CuriosityClient.getApiV3Service().getContentSearchFeed(mSearchContentType, mSearchQuery, requestSort, offset, QUERY_LIMIT, new Callback<FeedApi>() {
                    @Override
                    public void success(FeedApi feedApi, Response response) {
                        // The sort changed while this page was loading. The response is dropped,
                        // the flag is released first so the restart is not rejected as a running
                        // task, and loading begins again from offset 0.
                        if (!TextUtils.equals(requestSort, mSearchSort)) {
                            mTaskRunning.set(false);
                            fetchSearchFeedContent(0);
                            return;
                        }
                        mFeedApi = feedApi;
                        if (feedApi != null && feedApi.contentItems != null) {
                            int contentCount = feedApi.contentItems.size();
                            // An empty first page shows the no-results panel. An empty later page
                            // goes through the branch below and marks the end.
                            if (offset == 0 && contentCount == 0) {
                                mHandler.post(showNoResultsRunnable);
                            } else {
                                mSearchResultsTotal = feedApi.meta.total;
                                // Example: a request at offset 25 that returns 12 items means no
                                // more pages.
                                boolean lastPage = feedApi.contentItems.size() < QUERY_LIMIT;
                                ((SearchResultsAdapter) mRecyclerView.getAdapter()).addAll(feedApi.contentItems);
                                if (lastPage) {
                                    endOfResults = true;
                                    // After addAll and the flag change, getItemCount equals the
                                    // footer's old position. Example: 37 items put the footer at
                                    // 38, and the count at end is 38.
                                    mRecyclerView.getAdapter().notifyItemRemoved(mRecyclerView.getAdapter().getItemCount());
                                }
                                mHandler.post(showResultsRunnable);
                            }
                        } else {
                            mHandler.post(showNoResultsRunnable);
                        }
                        mTaskRunning.set(false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mFeedApi = null;
                        mTaskRunning.set(false);
                        // The flag is already cleared here, so a restart after a sort change goes
                        // ahead. A failed later page leaves the list as it is, and the next
                        // qualifying scroll retries from the same offset.
                        if (!TextUtils.equals(requestSort, mSearchSort)) {
                            fetchSearchFeedContent(0);
                            return;
                        }
                        if (offset == 0) {
                            mHandler.post(showNoResultsRunnable);
                        }
                    }

                });
            }
        });
    }

    /**
     * Posted to mHandler, which was created in onCreate, so visibility changes run on the thread
     * that created the fragment rather than on the callback thread.
     */
    private Runnable showResultsRunnable = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    };

    private Runnable showNoResultsRunnable = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            // The quote is filled only when a response was received. After a failure mFeedApi is
            // null, so the quote views keep their current text.
            if (mFeedApi != null) {
                TextView quoteTextView = (TextView) mNoResultsView.findViewById(R.id.search_tab_no_results_quote);
                TextView sourceTextView = (TextView) mNoResultsView.findViewById(R.id.search_tab_no_results_source);
                quoteTextView.setText(FormatUtils.fromHtml("\"" + mFeedApi.meta.quote.textHtml + "\""));
                sourceTextView.setText(FormatUtils.fromHtml("\u2014 " + mFeedApi.meta.quote.source));
            }
            mNoResultsView.getChildAt(0).setVisibility(View.VISIBLE);
            mNoResultsView.setVisibility(View.VISIBLE);
        }
    };
}
