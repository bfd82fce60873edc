/*
 * Shows the discover feed. onCreate requests the first page on a background executor. Each
 * successful response appends items to feedItems and posts initViews to the handler. initViews
 * binds the scroll view, search bar and bottom navigation, then rebuilds one fragment per usable
 * feed item. The loading flag lets only one request run at a time. A failed or empty response
 * shows the no-results layout, and tapping it calls reloadFeed. scrollY carries the scroll
 * position across pause, resume and saved state, and each rebuild moves the subjects footer to the
 * end of contentLayout.
 */
package com.ralmetec.dailycuriosity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetec.dailycuriosity.feed.BaseFeedFragment;
import com.ralmetec.dailycuriosity.feed.CarouselFragment;
import com.ralmetec.dailycuriosity.feed.EmbeddedAdFragment;
import com.ralmetec.dailycuriosity.feed.FeedGridFragment;
import com.ralmetec.dailycuriosity.feed.FeedSliderFragment;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentGroupApi;
import com.ralmetec.dailycuriosity.model.client.EmbeddedAdApi;
import com.ralmetec.dailycuriosity.model.client.FeedApi;
import com.ralmetec.dailycuriosity.preferences.PreferencesActivity;
import com.ralmetec.dailycuriosity.search.view.OverlaySearchView;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.ShareUtils;
import com.ralmetec.dailycuriosity.view.BottomNavigation;
import com.ralmetec.dailycuriosity.view.ObservableNestedScrollView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DiscoverFeedActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = DiscoverFeedActivity.class.getSimpleName();

    private Handler handler;
    private Context appContext;
    private OverlaySearchView searchView;
    private BottomNavigation bottomNavigation;
    private ObservableNestedScrollView scrollView;
    private LinearLayout contentLayout;
    private ViewGroup noResultsLayout;
    private ProgressBar progressBar;
    /**
     * Last vertical offset of the scroll view. It is captured in onPause, stored under the
     * "scrollY" key in saved state, and reapplied 100 ms after onResume.
     */
    private int scrollY;

    /**
     * Set to true in onCreate before anything reads it. It selects the dark activity theme and is
     * passed to the bottom navigation builder.
     */
    private boolean darkTheme;
    /**
     * Items from every page loaded so far, in response order. The request callback appends to it
     * and setupContentFragments iterates it. It is cleared when page 0 is requested and on
     * destroy.
     */
    private final CopyOnWriteArrayList<ContentApi.ContentItem> feedItems = new CopyOnWriteArrayList<>();
    /**
     * True while a feed request is in flight. loadFeed returns at once while it is set, and both
     * the success and the failure path reset it.
     */
    private final AtomicBoolean loading = new AtomicBoolean();

    /**
     * Re-enables the search view and drops its focus. onResume posts it so that coming back to the
     * screen does not leave the search bar focused.
     */
    private final Runnable clearSearchFocus = new Runnable() {
        @Override
        public void run() {
            searchView.setEnabled(true);
            searchView.clearFocus();
        }
    };

    /**
     * Posted after each successful page, so the screen is rebuilt on the handler's thread and not
     * inside the network callback.
     */
    private final Runnable initViewsRunnable = new Runnable() {
        @Override
        public void run() {
            initViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick up its attributes. darkTheme is fixed to true here, so the dark theme is
        // always applied.
        darkTheme = true;

        if (darkTheme) {
            setTheme(R.style.DiscoverFeedAppTheme_Dark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.discover_feed_activity);
        handler = new Handler();
        appContext = getApplicationContext();
        noResultsLayout = findViewById(R.id.no_results_layout);
        // Stays hidden until a request fails or returns no items.
        noResultsLayout.setVisibility(View.GONE);
        CuriosityAnalytics.getInstance(appContext).trackScreen("feeds/discover");
        CuriosityAnalytics.ScreenLog.log("/feeds/discover");
        // Page 0 clears any stored items before the first request.
        loadFeed(0);
    }

    /**
     * Closes the overlay if it has been built, then opens SearchActivity with the query and a
     * "refDiscover" source extra. Both a picked suggestion and a typed submission call it.
     */
    private void startSearch(String query) {
        if (searchView != null) {
            searchView.closeSearch();
        }
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("query", query);
        intent.putExtra("searchRef", "refDiscover");
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only when the overlay is closed. Removing the callback before posting leaves a
        // single pending focus-clear, which runs 50 ms later.
        if (searchView != null && !searchView.isSearchVisible()) {
            handler.removeCallbacks(clearSearchFocus);
            handler.postDelayed(clearSearchFocus, 50);
        }

        if (bottomNavigation != null) {
            // Index 1 is this screen's tab, so it is reselected when the user returns from another
            // tab's activity.
            bottomNavigation.selectTab(1);
        }

        if (scrollView != null) {
            // Restores the offset saved in onPause or onRestoreInstanceState, applied 100 ms after
            // resume instead of during onResume.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            }, 100);
        }
    }

    @Override
    protected void onPause() {
        if (scrollView != null) {
            // Captured before super so that onSaveInstanceState and the next onResume both see the
            // current offset.
            scrollY = scrollView.getScrollY();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        feedItems.clear();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes an open search overlay instead of reaching the activity. Any other key, or
        // back while the overlay is closed or not yet built, goes through the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && searchView != null && searchView.isSearchVisible()) {
            searchView.closeSearch();
            return false; // Prevent any other backpress handling
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before super so the value is already set when onResume scrolls to it.
        scrollY = savedInstanceState.getInt("scrollY");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("scrollY", scrollY);
        super.onSaveInstanceState(outState);
    }

    /**
     * Passes the number of items already held as the page argument, so the list is cleared only
     * when it is empty. Tapping the no-results layout calls this.
     */
    private void reloadFeed() {
        loadFeed(feedItems.size());
    }

    private void loadFeed(int page) {
        // A second call while a request is pending is dropped, not queued.
        if (loading.get()) {
            return;
        }

        if (page == 0) {
            feedItems.clear();
        }

        loading.set(true);
        noResultsLayout.setVisibility(View.GONE);
        // The listener is detached so taps on the hidden layout cannot start another load. Only a
        // failed or empty response attaches it again.
        noResultsLayout.setOnClickListener(null);

        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Requests 20 items for the given page. The call is issued from a background
                // executor thread.
                CuriosityClient.getApiV3Service().getDiscoverFeed(page, 20, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        handleFeed((FeedApi) o, response);
                    }

                    public void handleFeed(FeedApi model, Response response) {
                        // A null body or a missing item list counts as no results, handled the
                        // same way as a failure.
                        if (model != null && model.contentItems != null) {
                            feedItems.addAll(model.contentItems);
                            // initViews rebuilds every fragment from the full list, not only from
                            // the new page.
                            handler.post(initViewsRunnable);
                        } else {
                            noResultsLayout.setVisibility(View.VISIBLE);
                            noResultsLayout.setOnClickListener(DiscoverFeedActivity.this);
                        }
                        // Cleared only after the items are appended, so a later loadFeed sees the
                        // updated count.
                        loading.set(false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        noResultsLayout.setVisibility(View.VISIBLE);
                        noResultsLayout.setOnClickListener(DiscoverFeedActivity.this);
                        loading.set(false);
                    }
                });
            }
        });
    }

    private void initViews() {
        // These views are looked up here, not in onCreate, so they stay null until the first
        // successful load. onResume, dispatchKeyEvent and the nav listener check for that null.
        scrollView = findViewById(R.id.discover_feed_fragments_wrapper);
        scrollView.setNestedScrollingEnabled(false);
        scrollView.setSlowFling(true);

        // The scroll view's first child is the layout that addSubjectsFooter searches for the
        // footer and appends it back to.
        contentLayout = (LinearLayout) scrollView.getChildAt(0);
        progressBar = findViewById(R.id.discover_feed_progress_bar);
        // The progress bar is hidden only once feed data has arrived.
        progressBar.setVisibility(View.GONE);

        initSearchView();
        initBottomNavigation();
        // Fragment setup runs last because it reads contentLayout, which was assigned just above.
        setupContentFragments();
    }

    private void initSearchView() {
        searchView = findViewById(R.id.discover_feed_searchview);
        // Keeps the overlay open after a submit; startSearch closes it explicitly.
        searchView.setHideOnSubmit(false);

        searchView.setOverlaySearchViewListener(new OverlaySearchView.SearchListener() {
            @Override
            public void onSearchFocused() {
                CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/discover", "search_bar");
            }

            @Override
            public void onQuerySelected(String query, boolean isRecent) {
                startSearch(query);
                CuriosityAnalytics.getInstance(appContext).trackSearchClicked("/discover", isRecent ? "recent_search_term":"suggested_term", query);
            }

            @Override
            public void onSearchSubmitted(String query) {
                startSearch(query);
                CuriosityAnalytics.getInstance(appContext).trackSearchSubmitted("/discover", query);
            }
        });
    }

    /**
     * Builds four tabs in this order: Daily, Discover, Saved, Profile. Discover (index 1) starts
     * selected, and each position matches a case in bottomNavListener.
     */
    private void initBottomNavigation() {
        final BottomNavigation.NavItem tabDaily = new BottomNavigation.NavItem(getString(R.string.daily), R.drawable.logo_mark_off);
        final BottomNavigation.NavItem tabDiscover = new BottomNavigation.NavItem(getString(R.string.discover), R.drawable.ic_search_black_36dp);
        final BottomNavigation.NavItem tabSaved = new BottomNavigation.NavItem("Saved", R.drawable.ic_atom);
        final BottomNavigation.NavItem tabProfile = new BottomNavigation.NavItem("Profile", R.drawable.ic_settings_black_36dp);

        bottomNavigation =  new BottomNavigation.Builder(getApplicationContext())
                .setContainer((ViewGroup) findViewById(R.id.bottom_navigation_layout))
                .setItems(Arrays.asList(tabDaily, tabDiscover, tabSaved, tabProfile))
                .setListener(bottomNavListener)
                .setSelectedIndex(1)
                .setDarkTheme(darkTheme)
                .build();
    }

    /**
     * Maps tab positions to screens: 0 brings DailyFeedActivity forward, 1 scrolls this feed to
     * the top, 2 brings ProfileActivity forward, and 3 opens PreferencesActivity. Position 1
     * returns false before initViews has run. Every other path returns true, including positions
     * outside 0 to 3.
     */
    private final BottomNavigation.OnTabSelectedListener bottomNavListener = new BottomNavigation.OnTabSelectedListener() {
        @Override
        public boolean onTabSelected(int position, boolean wasSelected) {
            Intent intent;

            switch (position) {
                case 0:
                    intent = new Intent(DiscoverFeedActivity.this, DailyFeedActivity.class);
                    // Reorder-to-front brings an existing instance forward instead of stacking a
                    // new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/discover", "daily_page_icon");
                    break;
                case 1:
                    if (scrollView != null) {
                        scrollView.smoothScrollTo(0, 0);
                    } else {
                        return false;
                    }
                    break;
                case 2:
                    intent = new Intent(DiscoverFeedActivity.this, ProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/discover", "me_page_icon");
                    break;
                case 3:
                    intent = new Intent(DiscoverFeedActivity.this, PreferencesActivity.class);
                    startActivity(intent);
                    break;
            }

            return true;
        }
    };

    /**
     * Shares a grid's topic card, as the daily feed shares its cards: offline only a toast shows.
     */
    private final FeedGridFragment.FeedItemListener gridShareListener = new FeedGridFragment.FeedItemListener() {
        @Override
        public void onTopicSelected(ContentApi item, String ref, int position) {
            if (NetworkUtils.isNetworkAvailable(appContext)) {
                ShareUtils.showShareChooser(getSupportFragmentManager(), item, ImageLoader.prefixedKeyFor("topic-card", item),
                        UserManager.getInstance().getCurrentUser(), ref, "discover", position);
                CuriosityAnalytics.getInstance(appContext).trackContentShared(item, "discover", position);
            } else {
                Toast.makeText(appContext, R.string.not_allowed_while_offline, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Rebuilds the feed fragments from feedItems in one transaction. If contentLayout already has
     * children, every fragment the manager holds is first removed in a separate transaction, and
     * any exception there is swallowed.
     */
    private void setupContentFragments() {
        if (contentLayout.getChildCount() > 0) {
            try {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments != null) {
                    FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                    for (Fragment fragment : fragments) {
                        t.remove(fragment);
                    }
                    t.commitAllowingStateLoss();
                }
            } catch (Exception ignored) {
            }
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Counts only fragments actually added, so skipped items leave no gaps in the tags. For
        // example, items dfp_ad, grid group, group with an unknown layout, carousel group get the
        // tags "dfp_ad:0", "content_group:1" and "content_group:2".
        int contentFragmentsIndex = 0;

        for (ContentApi.ContentItem item : feedItems) {
            BaseFeedFragment fragment = null;

            switch (item.contentType) {
                // Ad items are added directly here, so fragment stays null and the common add
                // below is skipped. A null ad payload drops the item.
                case "dfp_ad":
                    EmbeddedAdApi api = (EmbeddedAdApi) item.content;
                    if (api != null) {
                        addFragment(fragmentTransaction, EmbeddedAdFragment.newInstance(api, item.getTitle(), item.getSubTitle(), contentFragmentsIndex), item.contentType, contentFragmentsIndex);
                        contentFragmentsIndex++;
                    }
                    break;
                case "content_group":
                    ContentGroupApi groupApi = (ContentGroupApi) item.content;
                    // A layout other than carousel, grid or slider leaves fragment null, and the
                    // item is not shown. Content types other than these two cases are skipped the
                    // same way.
                    String layout = groupApi.groupConfig.layout;

                    if ("carousel".equals(layout)) {
                        fragment = CarouselFragment.newInstance(groupApi.contentItems, groupApi.title, groupApi.titleUrl, groupApi.groupConfig.size);
                    } else if ("grid".equals(layout)) {
                        fragment = FeedGridFragment.newInstance(groupApi, "/discover");
                        ((FeedGridFragment) fragment).setListener(gridShareListener);
                    } else if ("slider".equals(layout)) {
                        fragment = FeedSliderFragment.newInstance(groupApi.title, groupApi.titleUrl, "/discover", groupApi.contentItems);
                    }

                    break;
            }

            if (fragment != null) {
                addFragment(fragmentTransaction, fragment, item.contentType, contentFragmentsIndex);
                contentFragmentsIndex++;
            }
        }

        try {
            // Skipped once the activity is destroyed. executePendingTransactions applies the adds
            // synchronously before the footer is moved. Exceptions here are logged, not rethrown.
            if (!isDestroyed()) {
                fragmentTransaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
        } catch (Exception e) {
            Log.e(TAG, "setupContentFragments", e);
        }

        addSubjectsFooter();
    }

    private void addFragment(FragmentTransaction fragmentTransaction, Fragment fragment, String contentType, int index) {
        // The tag is contentType + ":" + index, for example "content_group:3".
        fragmentTransaction.add(R.id.discover_feed_fragments, fragment, contentType + ":" + index);
    }

    /**
     * Takes the subjects footer out of contentLayout, makes its second child wrap its content
     * height and doubles that child's top and bottom padding. 500 ms later it sets the all-caps
     * title text and the click target, then appends the footer as the last child of contentLayout.
     */
    private void addSubjectsFooter() {
        View footer = contentLayout.findViewById(R.id.discover_feed_subjects_wrapper);
        // Requires the footer to be a ViewGroup with at least two children.
        View footerTextView = ((ViewGroup) footer).getChildAt(1);
        footerTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Each call doubles the current vertical padding; for example, 8 px at the top becomes 16
        // px.
        footerTextView.setPadding(footerTextView.getPaddingLeft(), footerTextView.getPaddingTop() * 2, footerTextView.getPaddingRight(), footerTextView.getPaddingBottom() * 2);
        // Removed now and re-added after the delay, so the footer ends up after any views added in
        // between.
        contentLayout.removeView(footer);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TextView footerText = footer.findViewById(R.id.feed_simple_list_item_title);
                footerText.setAllCaps(true);
                footerText.setText(R.string.view_all_subjects);
                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/discover","subjects");
                        startActivity(new Intent(DiscoverFeedActivity.this, SubjectsActivity.class));
                    }
                });
                contentLayout.addView(footer);
                footer.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        // Only the no-results layout registers this activity as its click listener, and only after
        // a failed or empty load.
        if (v.getId() == R.id.no_results_layout) {
            reloadFeed();
        }
    }

}
