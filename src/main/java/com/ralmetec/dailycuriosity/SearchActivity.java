/*
 * Shows results for the intent's query extra in three tabs (topics, videos, subjects) inside a
 * ViewPager, under an overlay search box and a three-item bottom bar. handleIntent installs a new
 * pager adapter only when the query is non-empty, and onNewIntent reruns it when this instance is
 * reused. Submitting or picking a query starts another SearchActivity that carries the new query.
 * The filters map holds the sort chosen for each result type and is read each time the adapter
 * creates a fragment. The resetSearchView runnable, posted 50 ms later on the pager, re-enables
 * the search box and clears its focus.
 */
package com.ralmetec.dailycuriosity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.search.SubjectSearchFragment;
import com.ralmetec.dailycuriosity.search.SearchResultsFragment;
import com.ralmetec.dailycuriosity.search.TopicResultsFragment;
import com.ralmetec.dailycuriosity.search.VideoResultsFragment;
import com.ralmetec.dailycuriosity.search.view.OverlaySearchView;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.view.BottomNavigation;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Implements SortChangeListener so the result fragments can report sort changes to onSortChanged.
 */
public class SearchActivity extends AppCompatActivity implements SearchResultsFragment.SortChangeListener {

    public static final String TAG = SearchActivity.class.getSimpleName();
    private Context appContext;
    private boolean darkTheme;
    /**
     * Reassigned from each handled intent, and read by the adapter when it builds fragments.
     */
    private volatile String query;
    private volatile int selectedTab;
    private View noResultsView;
    /**
     * Uses the keys topic, video and subject, each set to relevance in setupTabs.
     */
    private final HashMap<String, String> filters = new HashMap<>();
    private OverlaySearchView searchView;
    private TabLayout tabLayout;
    private BottomNavigation bottomNav;
    private ViewPager viewPager;
    /**
     * Holds the searchRef extra. When it equals refDiscover, the discover button goes back instead
     * of starting DiscoverFeedActivity.
     */
    private String referrer;
    private final String[] tabNames = {
            "topics",
            "videos",
            "subjects"
    };

    /**
     * Runs after a delay rather than inline. onResume and handleIntent remove any pending copy
     * before posting a new one.
     */
    private final Runnable resetSearchView = new Runnable() {
        @Override
        public void run() {
            searchView.setEnabled(true);
            searchView.clearFocus();
        }
    };

    /**
     * Positions are 0 for daily, 1 for discover and 2 for profile. This screen is position 1, and
     * that case alone returns false.
     */
    private final BottomNavigation.OnTabSelectedListener navListener = new BottomNavigation.OnTabSelectedListener() {

        @Override
        public boolean onTabSelected(int index, boolean reselected) {

            switch (index) {
                case 0:
                    // switch to content activity and clear stack
                    Intent dailyIntent = new Intent(SearchActivity.this, DailyFeedActivity.class);
                    dailyIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(dailyIntent);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/discover/search", "daily_page_icon");
                    break;
                case 1:
                    // With the refDiscover referrer, the discover button pops back to the previous
                    // screen instead of stacking another DiscoverFeedActivity, and no navigation
                    // click is tracked.
                    if ("refDiscover".equals(referrer)) {
                        onBackPressed();
                    } else {
                        Intent discoverIntent = new Intent(SearchActivity.this, DiscoverFeedActivity.class);
                        discoverIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(discoverIntent);
                        CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/discover/search", "discover_page_icon");

                    }
                    return false;
                case 2:
                    // switch to profile
                    Intent meIntent = new Intent(SearchActivity.this, ProfileActivity.class);
                    meIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(meIntent);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/discover/search", "me_page_icon");
                    break;
            }

            return true;

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is fixed to dark, and it must be set before super.onCreate inflates the
        // layout.
        darkTheme = true;
        if (darkTheme) {
            setTheme(R.style.SearchAppTheme_Dark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        appContext = getApplicationContext();

        referrer = getIntent().getStringExtra("searchRef");

        // setupSearchView and setupTabs must run first: handleIntent reads
        // tabLayout.getTabCount(), and resetSearchView uses searchView.
        setupSearchView();
        setupTabs();
        setupBottomNav();

        noResultsView = findViewById(R.id.no_results_layout);

        viewPager = (ViewPager) findViewById(R.id.search_results_pager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // A limit of 2 keeps all three result pages alive.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount() - 1);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = tab.getPosition();
                viewPager.setCurrentItem(index);
                // Logs the previous tab's path: going from videos to subjects gives
                // /discover/search/videos with the label subjects_tab.
                CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/discover/search/" + tabNames[selectedTab], tabNames[index] + "_tab");
                selectedTab = index;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The starting intent goes through the same path as onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (searchView != null) {
            // Removing first leaves a single pending reset when resume and handleIntent both post
            // one.
            viewPager.removeCallbacks(resetSearchView);
            viewPager.postDelayed(resetSearchView, 50);
        }
        if (bottomNav != null) {
            // Reselects discover on every resume, since other screens reorder this instance to the
            // front.
            bottomNav.selectTab(1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces what getIntent returns later; handleIntent then reads the new query
        // and rebuilds the pager.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // While the overlay is open, back closes it and the event is not passed on to super, so
        // the activity stays.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && searchView != null) {
            if (searchView.isSearchVisible()) {
                searchView.closeSearch();
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void setupSearchView() {
        // The box is prefilled with the incoming query, which may be null.
        query = getIntent().getStringExtra("query");
        searchView = (OverlaySearchView) findViewById(R.id.search_searchview);
        searchView.setQuery(query);
        searchView.setOverlaySearchViewListener(new OverlaySearchView.SearchListener() {
            @Override
            public void onSearchFocused() {
                CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/discover/search", "search_bar");
            }

            @Override
            public void onQuerySelected(String queryString, boolean isRecent) {
                launchSearch(queryString);
                // A recent pick is logged as recent_search_term and any other pick as
                // suggested_term, under the current tab's path.
                CuriosityAnalytics.getInstance(appContext).trackSearchClicked("/discover/search/" + tabNames[selectedTab], isRecent ? "recent_search_term" : "suggested_term", queryString);
            }

            @Override
            public void onSearchSubmitted(String query) {

                launchSearch(query);
                CuriosityAnalytics.getInstance(appContext).trackSearchSubmitted("/discover/search/" + tabNames[selectedTab], query);
            }
        });
    }

    /**
     * Each search opens a new SearchActivity with the query extra, and the overlay on this one is
     * closed.
     */
    private void launchSearch(String query) {
        Intent search = new Intent(SearchActivity.this, SearchActivity.class);
        search.putExtra("query", query);
        startActivity(search);
        searchView.closeSearch();
    }

    private void setupTabs() {

        // TABS
        tabLayout = (TabLayout) findViewById(R.id.search_tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.articles));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.videos));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.subjects));

        try {
            applyTabFont();
        } catch (Exception e) {
            // the default tab font stays in place
        }

        // Every result type starts sorted by relevance; onSortChanged overwrites entries by key.
        filters.put("topic", "relevance");
        filters.put("video", "relevance");
        filters.put("subject", "relevance");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyTabFont() {
        // Child 0 of the TabLayout is the tab strip. Each TextView inside each tab gets the bold
        // font, plus letter spacing past the version check.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        Typeface typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/MerriweatherSans-Bold.ttf");
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface);
                    if (VersionUtils.isAboveKitKat()) {
                        ((TextView) tabViewChild).setLetterSpacing(0.1f);
                    }
                }
            }
        }
    }

    private void setupBottomNav() {
        BottomNavigation.NavItem daily = new BottomNavigation.NavItem(getString(R.string.daily), R.drawable.logo_mark_off);
        BottomNavigation.NavItem explore = new BottomNavigation.NavItem(getString(R.string.discover), R.drawable.ic_search_black_36dp);
        BottomNavigation.NavItem me = new BottomNavigation.NavItem(getString(R.string.me), R.drawable.ic_atom);

        bottomNav = new BottomNavigation.Builder(getApplicationContext())
                .setContainer((ViewGroup) findViewById(R.id.bottom_navigation_layout))
                .setItems(Arrays.asList(daily, explore, me))
                .setListener(navListener)
                .setSelectedIndex(1)
                .setDarkTheme(darkTheme)
                .build();
    }

    private void handleIntent(Intent intent) {
        query = intent.getStringExtra("query");
        // TextUtils.isEmpty covers both null and empty. Only a real query gets a new adapter,
        // which replaces the old pages.
        if (!TextUtils.isEmpty(query)) {
            viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
            viewPager.removeCallbacks(resetSearchView);
            viewPager.postDelayed(resetSearchView, 50);
        } else {
            // Without a query the pager keeps whatever adapter it had, and the search box is reset
            // at once instead of after the delay.
            if (searchView != null) {
                searchView.setEnabled(true);
                searchView.clearFocus();
            }
        }
    }

    @Override
    public void onSortChanged(String filter, String sort) {
        // The new sort is only stored here; it takes effect when the adapter next creates that
        // tab's fragment.
        filters.put(filter, sort);
        viewPager.postDelayed(resetSearchView, 50);
    }

    private class SearchPagerAdapter extends FragmentStatePagerAdapter {
        private int pageCount;

        private SearchPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each fragment receives the current query and that type's sort from filters
                    // at creation time.
                    return TopicResultsFragment.newInstance(query, filters.get("topic"));
                case 1:
                    return VideoResultsFragment.newInstance(query, filters.get("video"));
                case 2:
                    return SubjectSearchFragment.newInstance(query, filters.get("subject"));
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page count as changed on notifyDataSetChanged, so getItem
            // rebuilds the pages with the current query and filters.
            return POSITION_NONE;
        }
    }
}
