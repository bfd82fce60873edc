/*
 * Pages a content feed into a single-column RecyclerView that has a header row, content rows and a
 * loading footer. The first fetch runs once the view exists and the tab is visible, or at once for
 * the "topic" type. After that, the scroll listener asks for the next page when the last rows come
 * into view. Each fetch either runs the subclass's getRemoteFeedData on a shared executor, with
 * results handled by mContentResultsCallback, or, for "topic" with no network, reads saved
 * articles. The fetch paths share mFeedOffset, endReached and mTaskRunning, and visibility changes
 * are posted through mHandler.
 */
package com.ralmetec.dailycuriosity.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.ContentUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseProfileTabFragment extends Fragment {
	
	/**
	 * Page size: a response with fewer items than this marks the end of the feed, so the footer
	 * goes away and no further pages are requested.
	 */
	public static final int QUERY_LIMIT = 25;

	public static final String TAG = "BaseProfileTabFragment";
	
	public static final String ARG_CONTENT_TYPE = "contentType";

	public interface ContentTabFragmentListener {
	}

	public interface OnFeedContentItemClickListener {
		void onClick(ContentApi content, int position);
	}

	public interface ContentResultsAdapter {
		void addAllContent(List<ContentApi> items);
		void addAll(List<ContentApi.ContentItem> items);
		ContentApi getItem(int position);
	}

	/**
	 * Created in onCreate, so posted runnables run on the looper of the thread that ran onCreate.
	 */
	protected Handler mHandler;

	public String mContentType;

	/**
	 * Offset for the next page request; the adapters add each appended batch to it, so after two
	 * full pages it is 50.
	 */
	protected int mFeedOffset;
	/**
	 * Total from the feed's meta, or the count of saved articles when they are loaded offline.
	 */
	protected int mFeedResultsTotal;

	/**
	 * Last feed response; showNoResultsRunnable reads its quote, and failure clears it so that no
	 * quote is shown.
	 */
	protected FeedApi mFeedApi;

	protected View mProgressBar;

	protected View mFeedHeaderItem;
	protected View mFeedProgressBarItem;

	protected ContentTabFragmentListener mCallback;

	protected SearchView mSearchView;
	protected RecyclerView mRecyclerView;
	protected ViewGroup mNoResultsView;

	protected GridLayoutManager mLayoutManager;

	protected Context mContext;

	/**
	 * Set while a fetch is in flight and cleared by the callback or the offline branch;
	 * fetchFeedContent returns early while it is set.
	 */
	protected final AtomicBoolean mTaskRunning = new AtomicBoolean(false);

	/**
	 * Stays true until either setUserVisibleHint or onViewCreated starts the first fetch, so the
	 * initial load happens once.
	 */
	private boolean pendingInitialFetch = true;
	/**
	 * Set when a page comes back short or saved articles are loaded; the adapter uses it to drop
	 * the footer row, and the scroll listener uses it to detach.
	 */
	private volatile boolean endReached;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// This may be called before onCreateView, while mRecyclerView is still null. The fetch
		// then runs from onViewCreated.
		if (pendingInitialFetch && isVisibleToUser && mRecyclerView != null) {
			pendingInitialFetch = false;
			fetchFeedContent();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		// Application context, so the layout manager, divider and adapters built from it hold no
		// reference to the activity.
		mContext = getActivity().getApplicationContext();

		Bundle args = getArguments();
		if (args != null) {
			mContentType = args.getString(ARG_CONTENT_TYPE);
		}

		// Each new instance starts at the first page with paging enabled.
		endReached = false;
		mFeedOffset = 0;
	}

	@Override
	public void onPause() {
		super.onPause();
		mFeedOffset = 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The scroll listener removes itself at the end of the feed, so it is attached again on
		// resume.
		mRecyclerView.addOnScrollListener(scrollListener);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.base_profil_tab_fragment, container, false);

		mSearchView = (SearchView) fragmentView.findViewById(R.id.topic_search_view);
		mSearchView.setFocusable(false);
		mSearchView.setQuery("", false);

		mRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.search_tab_results_recyclerview);
		mRecyclerView.addOnScrollListener(scrollListener);
		mRecyclerView.setNestedScrollingEnabled(true);
		// With no animator, inserted and removed rows change without animation.
		mRecyclerView.setItemAnimator(null);
		// Stays hidden until showResultsRunnable or showNoResultsRunnable makes it visible.
		mRecyclerView.setVisibility(View.GONE);

		setupLayoutManager();

		mProgressBar = fragmentView.findViewById(R.id.search_tab_results_progress_bar);
		mProgressBar.setVisibility(View.VISIBLE);

		mNoResultsView = (ViewGroup) fragmentView.findViewById(R.id.search_tab_no_results_layout);
		
		mFeedHeaderItem = inflater.inflate(R.layout.profile_tab_results_header, mRecyclerView, false);
		mFeedProgressBarItem = inflater.inflate(R.layout.feed_progressbar_item, mRecyclerView, false);

		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The "topic" tab loads as soon as its view exists, even when not visible; other tabs wait
		// for visibility here or in setUserVisibleHint.
		if("topic".equals(mContentType) || (pendingInitialFetch && getUserVisibleHint())) {
			pendingInitialFetch = false;
			fetchFeedContent();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement ContentTabFragmentListener; otherwise this cast throws
		// ClassCastException.
		mCallback = (ContentTabFragmentListener) context;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (ContentTabFragmentListener) activity;
	}

	protected void setupLayoutManager() {
		// A span count of 1 makes the grid a single column, with a divider drawn between rows.
		mLayoutManager = new GridLayoutManager(mContext, 1);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.search_suggested_row_divider));
		mRecyclerView.addItemDecoration(dividerItemDecoration);
		mRecyclerView.setLayoutManager(mLayoutManager);
	}

	protected abstract String getContentType();

	public abstract boolean onBackPressed();

	abstract protected void setupAdapter();

	protected void fetchFeedContent() {
		Log.d(TAG, "Fetching feed content");
		fetchFeedContent(mFeedOffset);
	}
	
	protected void fetchFeedContent(final int offset) {
		if(mTaskRunning.get()) {
			return;
		}

		mTaskRunning.set(true);

		if (offset == 0) {
			// setupAdapter must install an adapter on mRecyclerView, because the lines that follow
			// call getAdapter() on it.
			setupAdapter();

			mNoResultsView.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.GONE);
			mRecyclerView.getAdapter().notifyDataSetChanged();

			mProgressBar.setVisibility(View.VISIBLE);
		}

		// Goes to the remote feed unless the tab is "topic" and there is no network.
		if (NetworkUtils.isNetworkAvailable(getContext()) || !mContentType.equals("topic")) {
			loadFeedPage(offset);
		} else {
			// load saved articles from realm
			RecyclerView.Adapter eventsAdapter = mRecyclerView.getAdapter();
			List<ContentApi> articles = ContentUtils.retrieveArticlesFromRealm();
			if (articles.isEmpty()) {
				mHandler.post(showNoResultsRunnable);
			} else {
				// The footer is showing only while not at the end and the list is non-empty; this
				// is read before endReached changes, because getItemCount depends on it.
				boolean hadFooter = !endReached && eventsAdapter.getItemCount() > 0;
				endReached = true;
				mFeedResultsTotal = articles.size();
				((ContentResultsAdapter) eventsAdapter).addAllContent(articles);
				if (hadFooter) {
					// Once endReached is true, getItemCount no longer counts the footer, so it
					// equals the footer's old position: with 25 rows and 10 saved articles added,
					// the footer moves from 26 to 36, and the count becomes 1 + 35 = 36.
					eventsAdapter.notifyItemRemoved(eventsAdapter.getItemCount());
				}
				mHandler.post(showResultsRunnable);
			}
			// This branch finishes synchronously, so the flag is cleared here rather than in a
			// callback.
			mTaskRunning.set(false);
		}
	}

	private void loadFeedPage(final int offset) {
		// Runs the subclass request on the ThreadUtils executor instead of on the calling thread.
		ThreadUtils.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				getRemoteFeedData(offset);
			}
		});
	}

	abstract protected void getRemoteFeedData(final int offset);

	protected Callback<FeedApi> mContentResultsCallback = new Callback<FeedApi>() {
		@Override
		public void success(FeedApi result, Response response) {
			handleFeedResponse(result, response);
		}

		private void handleFeedResponse(final FeedApi result, Response response) {
			mFeedApi = result;
			if (result != null && result.contentItems != null) {
				int newItems = result.contentItems.size();
				RecyclerView.Adapter eventsAdapter = mRecyclerView.getAdapter();
				// No rows are shown yet and none came back, so the empty state is shown. When
				// earlier pages exist, an empty page takes the else branch and only sets
				// endReached (0 < 25).
				if (eventsAdapter.getItemCount() == 0 && newItems == 0) {
					mHandler.post(showNoResultsRunnable);
				} else {
					mFeedResultsTotal = result.meta.total;
					boolean hadFooter = !endReached && eventsAdapter.getItemCount() > 0;
					// For example, a page of 12 items is below 25, so it ends the feed.
					endReached = result.contentItems.size() < QUERY_LIMIT;
					for (ContentApi.ContentItem contentItem : result.contentItems) {
						// Topic entries are stored through cacheTopic as they pass through, before
						// the adapter receives them.
						if(contentItem.contentType.contains("topic")) {
							TopicApi topic = (TopicApi) contentItem.content;
							cacheTopic(topic);
						}
					}
					((ContentResultsAdapter) eventsAdapter).addAll(result.contentItems);
					// The footer is removed only when it was showing and this page ended the feed;
					// otherwise it stays for the next page.
					if (hadFooter && endReached) {
						eventsAdapter.notifyItemRemoved(eventsAdapter.getItemCount());
					}
					mHandler.post(showResultsRunnable);
				}
			} else {
				mHandler.post(showNoResultsRunnable);
			}

			// Cleared after the adapter is updated, so the scroll listener can request the next
			// page.
			mTaskRunning.set(false);
		}

		@Override
		public void failure(RetrofitError error) {
			mFeedApi = null;
			mTaskRunning.set(false);
			// When a later page fails, the rows already loaded stay in place; the empty state
			// appears only when the list has nothing.
			if (mRecyclerView.getAdapter().getItemCount() == 0) {
				mHandler.post(showNoResultsRunnable);
			}
		}
	};

	private void cacheTopic(final TopicApi topic) {
		// Fetches by slug only the topics that are not already stored.
		if (!ContentUtils.isTopicExist(topic.id)) {
			ContentUtils.getInstance(mContext).getTopicBySlug(topic.slug, new Callback<TopicApi>() {
				@Override
				public void success(TopicApi result, Response response) {
					Log.e(TAG, "result for topic " + topic.slug);
					handleTopicResponse(result, response);
				}

				private void handleTopicResponse(final TopicApi result, Response response) {
					if (result != null) {
						// Keeps the feed entry's analytics on the topic that gets stored.
						result.analytics = topic.analytics;
						ContentUtils.storeTopicResults(result);
					}
				}

				@Override
				public void failure(RetrofitError error) {

				}
			});
		}
	}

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
			mRecyclerView.setVisibility(View.VISIBLE);
			// A quote is filled in only when the last response carried one; after a failure
			// mFeedApi is null, so none is shown.
			if (mFeedApi != null && mFeedApi.meta.quote != null) {
				TextView quoteView = (TextView) mNoResultsView.findViewById(R.id.search_tab_no_results_quote);
				TextView sourceView = (TextView) mNoResultsView.findViewById(R.id.search_tab_no_results_source);
				quoteView.setText(FormatUtils.fromHtml("\"" + mFeedApi.meta.quote.textHtml + "\""));
				sourceView.setText(FormatUtils.fromHtml("\u2014 " + mFeedApi.meta.quote.source));
			}
			// The first child of the no-results layout is shown along with the layout itself.
			mNoResultsView.getChildAt(0).setVisibility(View.VISIBLE);
			mNoResultsView.setVisibility(View.VISIBLE);
		}
	};

	private final ScrollLoadListener scrollListener = new ScrollLoadListener();

	private class ScrollLoadListener extends RecyclerView.OnScrollListener {

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
			// Only downward scrolls can trigger a load.
			if (dy > 0) {
				// Recycle view scrolling downwards...
				int visibleItemCount = mLayoutManager.getChildCount();
				int totalItemCount = mLayoutManager.getItemCount();

				if (endReached) {
					// At the end of the feed the listener detaches itself; onResume attaches it
					// again.
					recyclerView.removeOnScrollListener(scrollListener);
				} else {
					// Leaves out the footer row. For example, header + 25 rows + footer = 27
					// becomes 26, and with the first visible row at 20 and 6 children on screen,
					// 26 ≥ 26 fetches the page at offset 25.
					totalItemCount = --totalItemCount;

					if (firstVisibleItemPosition + visibleItemCount >= totalItemCount) {
						if (!mTaskRunning.get()) {
							fetchFeedContent();
						}
					}
				}
			}
		}
	}

	abstract class BaseContentAdapter extends RecyclerView.Adapter implements ContentResultsAdapter {

		protected final Context context;
		/**
		 * Holds content rows only; each row's adapter position is its index + 1 because of the
		 * header.
		 */
		protected CopyOnWriteArrayList<ContentApi> items;

		public BaseContentAdapter(Context context) {
			this.context = context;
			items = new CopyOnWriteArrayList<>();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return createContentViewHolder(viewGroup, viewType);
		}

		protected boolean isHeaderPosition(int position) {
			// A header exists only when there are items, and then it is always at position 0.
			return (!items.isEmpty() && position == 0);
		}

		protected boolean isFooterPosition(int position) {
			int eventsCount = items.size();
			// The footer sits right after the last content row, and only while more pages may
			// come.
			return (!endReached && eventsCount > 0 && position >= eventsCount + 1);
		}

		@Override
		public ContentApi getItem(int position) {
			if(isHeaderPosition(position) || isFooterPosition(position)) {
				return null;
			} else {
				// Shifts past the header, so position 1 maps to the first item.
				return items.get(position - 1);
			}
		}

		@Override
		public int getItemCount() {
			int eventsCount = items.size();
			// For example, 25 items before the end gives 1 + 25 + 1 = 27; an empty list gives 0,
			// with no header or footer.
			int loaderCount = (!endReached && eventsCount > 0) ? 1 : 0;
			int headerCount = (!items.isEmpty()) ? 1 : 0;

			return  headerCount + eventsCount + loaderCount;
		}

		@Override
		public int getItemViewType(int position) {
			if(isHeaderPosition(position)) {
				// View types: 1 is the header, 2 is the footer and 0 is a content row.
				return 1;
			} else if(isFooterPosition(position)) {
				return 2;
			} else {
				return 0;
			}
		}

		@Override
		public void addAllContent(List<ContentApi> result) {
			int eventsCount = items.size();
			int changeSize = result.size();
			if (changeSize > 0) {
				items.addAll(result);
				// The first new row's position is the old size + 1 because of the header: with 25
				// rows, adding 10 inserts at 26 through 35.
				notifyItemRangeInserted(++eventsCount, changeSize);
				// The offset for the next fetch advances by the number of items added here.
				mFeedOffset += changeSize;
			}
		}

		@Override
		public void addAll(List<ContentApi.ContentItem> result) {
			int eventsCount = items.size();
			int changeSize = result.size();
			if (changeSize > 0) {
				List<ContentApi> input = new ArrayList<>();
				for (ContentApi.ContentItem contentItem : result) {
					// Unwraps each feed entry to its content before storing it.
					input.add(contentItem.content);
				}
				items.addAll(input);
				notifyItemRangeInserted(++eventsCount, changeSize);
				mFeedOffset += changeSize;
			}
		}

		public abstract ViewHolder createContentViewHolder(ViewGroup viewGroup, int viewType);
		public abstract void bindViewHolder(ViewHolder viewHolder, int position);

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int position) {
			ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;
			// Subclasses must create ViewHolder instances, because of this cast.
			bindViewHolder(viewHolder, position);
		}

		@Override
		public long getItemId(int position) {
			// Each row's id is its position.
			return position;
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		protected ViewGroup itemView;

		protected ImageView imageView;
		protected TextView titleView;
		protected TextView subtitleView;

		protected ContentApi content;
		protected int position;

		/**
		 * May be null, as with the header and progress holders; onClick then does nothing.
		 */
		protected OnFeedContentItemClickListener onClickListener;

		public ViewHolder(View itemView, ImageView imageView, TextView titleView, TextView subtitleView, OnFeedContentItemClickListener onClickListener) {
			super(itemView);
			this.itemView = (ViewGroup) itemView;
			this.itemView.setOnClickListener(this);
			this.imageView = imageView;
			this.titleView = titleView;
			this.subtitleView = subtitleView;
			this.onClickListener = onClickListener;
		}

		/**
		 * Must be called on bind, so that a click reports the row's current content and position.
		 */
		public void setData(ContentApi content, int position) {
			this.content = content;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			if (onClickListener != null) {
				onClickListener.onClick(content, position);
			}
		}
	}

	protected class HeaderViewHolder extends ViewHolder {

		public HeaderViewHolder(View itemView, TextView titleView, TextView subtitleView) {
			// Has no image and no click listener, so clicks on the header report nothing.
			super(itemView, null, titleView, subtitleView, null);
		}

		public void show() {
			itemView.setVisibility(View.VISIBLE);
		}

		public void hide() {
			itemView.setVisibility(View.GONE);
		}
	}

	protected class ProgressBarViewHolder extends ViewHolder {

		public ProgressBarViewHolder(View itemView) {
			super(itemView, null, null, null, null);
		}

		/**
		 * Shows or hides the whole footer row by its visibility.
		 */
		public void show() {
			itemView.setVisibility(View.VISIBLE);
		}

		public void hide() {
			itemView.setVisibility(View.GONE);
		}
	}
}
