/*
 * Shows the feed for one tag. onCreate reads the tag name and namespace from the launching intent,
 * then loadTag fetches the tag through the API service, starting the request from the background
 * executor. On success the tag goes into tagInfo and refreshTask is posted to the main handler,
 * where initViews builds the hero fragment, tabs, pager, follow buttons and bottom navigation
 * once. A failed fetch, or a tag without contentItems, shows the no-results layout, and tapping
 * that layout calls loadTag again. The loading flag stops a second fetch from starting while one
 * is still in flight.
 */
package com.ralmetec.dailycuriosity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetec.dailycuriosity.feed.HeroFragment;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.preferences.PreferencesActivity;
import com.ralmetec.dailycuriosity.search2.FeedFragment;
import com.ralmetec.dailycuriosity.search2.SubjectFragment;
import com.ralmetec.dailycuriosity.search2.TopicFragment;
import com.ralmetec.dailycuriosity.search2.VideoFragment;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.FollowManager;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.ShareUtils;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.view.BottomNavigation;
import com.ralmetec.dailycuriosity.view.FollowButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives taps through OnClickListener, used only for the retry on the no-results layout.
 * Receives sort changes and scroll events from the feed fragments through FeedListener.
 */
public class TagFeedActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, FeedFragment.FeedListener{

    public static final String TAG = "TagFeedActivity";

    /**
     * Created in onCreate, so it posts to the main thread's looper; callbacks use it to hand view
     * work back to the UI thread.
     */
    private Handler handler;
    private Context appContext;

    private String tagName;
    private String tagNamespace;
    /**
     * Stays null until a fetch returns a tag with a non-null contentItems list. refreshTask, the
     * listeners and the pager adapter read it after that.
     */
    private TagApi tagInfo;
    /**
     * In initViews the two buttons register each other as siblings and share one follow listener.
     * Their alpha values are cross-faded as the app bar collapses.
     */
    private FollowButton followButton, heroFollowButton;

    private boolean darkTheme;
    private com.facebook.CallbackManager callbackManager;

    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    /**
     * Holds the tab that was selected before the current click, so analytics can report the tab
     * the user came from. It starts at 0, so the first switch reports "topics" as the origin.
     */
    private volatile int selectedTab;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private ViewGroup noResultsLayout;
    private BottomNavigation bottomNavBar;
    private HeroFragment heroFragment;

    /**
     * Indexed by tab position for analytics labels, so the order must match the pager adapter's
     * positions: topic, video, subject fragments.
     */
    private final String[] tabNames = new String[]{"topics", "videos", "subjects"};
    /**
     * Sort key/value pairs reported by the feed fragments. A later report for the same key
     * replaces the earlier value.
     */
    private final HashMap<String, String> extras = new HashMap<>();
    /**
     * True while a tag fetch is in flight. loadTag sets it, and both callback paths clear it.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Posted to the main handler once the tag has loaded. The views are built only when the
     * activity is neither finishing nor destroyed and has a tag; in every other case the
     * no-results view is shown.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed() && tagInfo != null) {
                initViews();
            } else {
                showNoResults();
            }
        }
    };
    /**
     * Maps bottom bar positions 0 to 3 to activities, starts the chosen one and finishes this
     * screen, so the tag feed does not stay behind it. Positions 1 to 3 use REORDER_TO_FRONT so an
     * existing instance is brought forward. Position 2 sends no analytics event. Any other
     * position starts nothing, and the method always returns true.
     */
    public final BottomNavigation.OnTabSelectedListener navigationListener = new BottomNavigation.OnTabSelectedListener() {
        @Override
        public boolean onTabSelected(int position, boolean reselect) {
            Intent intent = null;

            switch (position) {
                case 0:
                    intent = new Intent(TagFeedActivity.this, DailyFeedActivity.class);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/tags/subjects/" + tagName,
                            "daily_page_icon");
                    break;
                case 1:
                    intent = new Intent(TagFeedActivity.this, DiscoverFeedActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/tags/subjects/" + tagName,
                            "discover_page_icon");
                    break;
                case 2:
                    intent = new Intent(TagFeedActivity.this, ProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    break;
                case 3:
                    intent = new Intent(TagFeedActivity.this, PreferencesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/tags/subjects/" + tagName,
                            "me_page_icon");
                    break;
            }

            if (intent != null) {
                startActivity(intent);
                finish();
            }

            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PreferenceManager.getDefaultSharedPreferences(this);
        darkTheme = true;

        // setTheme has to run before super.onCreate and setContentView to affect the inflated
        // views. darkTheme is fixed to true just above, so the dark theme is always used.
        if (darkTheme) {
            setTheme(R.style.TagFeedAppTheme_Dark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_feed_activity);

        Intent intent = getIntent();
        tagName = intent.getStringExtra("tagName");
        tagNamespace = intent.getStringExtra("tagNamespace");
        // A launch without a namespace is treated as a subject tag. For example, tagName "space"
        // alone gives the path tags/subject/space.
        if (tagNamespace == null) {
            tagNamespace = "subject";
        }

        handler = new Handler();
        appContext = getApplicationContext();
        // Created before any share can start, so the default branch of onActivityResult always has
        // a manager to forward results to.
        callbackManager = com.facebook.CallbackManager.Factory.create();
        noResultsLayout = (ViewGroup) findViewById(R.id.no_results_layout);
        // Hidden at start; showNoResults reveals it when there is no tag name or the fetch fails.
        noResultsLayout.setVisibility(View.GONE);

        // A missing or empty tag name skips the network and shows the no-results layout at once.
        if (!TextUtils.isEmpty(tagName)) {
            String tagPath = "tags/" + tagNamespace + "/" + tagName;
            CuriosityAnalytics.CleverTapTracker.trackViewedPath("/" + tagPath);
            loadTag();
        } else {
            showNoResults();
        }

        // tagInfo is set only by the fetch callback, so this call changes the layout only if that
        // callback has already run. The callback calls it again after storing the tag.
        applyCampaignLayout();
    }

    /**
     * Re-selects the discover item (index 1), the same index given to the builder. bottomNavBar is
     * null until initViews has run.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (bottomNavBar != null) {
            bottomNavBar.selectTab(1);
        }
    }

    /**
     * Request codes 100 to 102 are returns from share targets and are only tracked, each under its
     * own network label. Every other code goes to the callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100:
                shareToApp(resultCode, "messenger");
                break;
            case 101:
                shareToApp(resultCode, "whatsapp");
                break;
            case 102:
                shareToApp(resultCode, "twitter");
                break;
            default:
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Records a completed share only when the target reported RESULT_OK and a tag is loaded. A
     * cancelled share records nothing.
     */
    private void shareToApp(int resultCode, String networkLabel) {
        if (resultCode == RESULT_OK && tagInfo != null) {
            // track retroactively that share was a success
            CuriosityAnalytics.getInstance(appContext).trackShareCompleted(tagInfo, networkLabel, "tags", "/tags", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * coordinatorLayout is assigned only inside initViews, so null means the views have not been
     * built yet. initViews uses this check to run its setup once.
     */
    private boolean isLayoutMissing() {
        return coordinatorLayout == null;
    }

    /**
     * The click listener is attached only while the layout is visible, so a tap on it retries the
     * fetch through onClick.
     */
    private void showNoResults() {
        noResultsLayout.setVisibility(View.VISIBLE);
        noResultsLayout.setOnClickListener(this);
    }

    /**
     * Removing the listener stops taps from starting another fetch while one is running.
     */
    private void hideNoResults() {
        noResultsLayout.setVisibility(View.GONE);
        noResultsLayout.setOnClickListener(null);
    }

    /**
     * For a campaign tag, removes tabs and hides the follower-count label; for ordinary tags, or
     * before the tag loads, it does nothing. Tab removal is skipped while tabLayout is still null,
     * as it is before initViews runs.
     */
    private void applyCampaignLayout() {
        if (tagInfo != null && tagInfo.campaign != null) {
            if (tabLayout != null) {
                tabLayout.removeTabAt(1);
                tabLayout.removeTabAt(2);
            }

            // hide the num of followers label
            TextView followersLabel = (TextView) findViewById(R.id.feed_hero_stats);
            followersLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Returns at once if a fetch is already running. Otherwise it hides the no-results layout and
     * requests the tag by namespace and name. Success with a usable tag stores it and posts
     * refreshTask. Failure, or a null tag or contentItems, shows the no-results layout. Both paths
     * clear the flag.
     */
    private synchronized void loadTag() {
        if (loading.get()) return;
        
        loading.set(true);
        hideNoResults();

        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                CuriosityClient.getApiV3Service().getTag(tagNamespace, tagName, new Callback<TagApi>() {
                    @Override
                    public void success(TagApi tagApi, Response response) {
                        handleTagResponse(tagApi, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loading.set(false);
                        showNoResults();
                    }

                    public void handleTagResponse(TagApi tag, Response response) {
                        if (tag != null && tag.contentItems != null) {
                            tagInfo = tag;
                            applyCampaignLayout();
                            // View building is posted to the main handler instead of running
                            // inside the callback.
                            handler.post(refreshTask);
                        } else {
                            showNoResults();
                        }
                        // Cleared only after the result is handled, so a retry during handling
                        // returns early from loadTag.
                        loading.set(false);
                    }
                });
            }
        });
    }

    /**
     * Runs its body once per activity. setupTabs has to come before the pager code below, because
     * the adapter count, the offscreen limit and the page-change listener all read tabLayout.
     * setupHeroFragment has to come before any updateFollowerCount call, which writes into
     * heroFragment.
     */
    private void initViews() {
        if (isLayoutMissing()) {
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.tag_feed_layout);
            progressBar = (ProgressBar) findViewById(R.id.tag_feed_progress_bar);
            progressBar.setVisibility(View.GONE);

            setupHeroFragment();
            setupTabs();
            adjustHeroText();
            setupBottomNavigation();

            appBarLayout = (AppBarLayout) findViewById(R.id.tag_feed_hero_fragment);
            toolbar = (Toolbar) findViewById(R.id.feed_hero_toolbar);
            followButton = (FollowButton) findViewById(R.id.tag_feed_follow_button);
            heroFollowButton = (FollowButton) findViewById(R.id.feed_hero_follow_btn);
            followButton.addSibling(heroFollowButton);
            heroFollowButton.addSibling(followButton);

            viewPager = (ViewPager) findViewById(R.id.tag_feed_results_pager);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            viewPager.setAdapter(new TagPagerAdapter(getSupportFragmentManager(),
                    tabLayout.getTabCount()));
            // Keeps every other tab's page loaded; three tabs give a limit of 2.
            viewPager.setOffscreenPageLimit(tabLayout.getTabCount() - 1);

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int currentTab = tab.getPosition();
                    viewPager.setCurrentItem(currentTab);
                    // The path uses the previous tab and the label uses the new one before
                    // selectedTab is updated. Moving from topics to videos on tag "space" reports
                    // "/tags/subject/space/topics" with "videos_tab".
                    CuriosityAnalytics.getInstance(appContext)
                            .trackNavigationClick("/tags/" + tagNamespace + "/" + tagName + "/" +
                                            tabNames[selectedTab],
                                    tabNames[currentTab] + "_tab");
                    selectedTab = currentTab;
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            if (tagInfo != null) {
                // Only tags whose namespace is "subject", in any letter case, can be followed.
                // Other namespaces hide both buttons, and a null namespace would throw here.
                if (!("subject".equals(tagInfo.namespace.toLowerCase()))) {
                    followButton.setVisibility(View.GONE);
                    heroFollowButton.setVisibility(View.GONE);
                } else {
                    FollowButton.OnFollowListener followBtnListener = new FollowButton.OnFollowListener() {
                        @Override
                        public void onFollowChanged(FollowButton btn, boolean followed) {
                            // The count is adjusted on the cached following item rather than
                            // fetched again. If the follow manager has no item for this tag,
                            // nothing is updated or tracked.
                            ContentApi.FollowingItem item = FollowManager.getInstance().getFollowingItem(tagInfo.id);

                            if (item != null) {
                                // For example, a count of 41 becomes 42 on follow and 40 on
                                // unfollow.
                                item.totalCount += (followed ? 1 : -1);
                                updateFollowerCount(item.totalCount);

                                String rootPath = "/tags/" + tagNamespace + "/" + tagName;

                                if (followed) {
                                    CuriosityAnalytics.getInstance(appContext).trackContentFollowed(tagInfo, rootPath, null);
                                } else {
                                    CuriosityAnalytics.getInstance(appContext).trackContentUnfollowed(tagInfo, rootPath, null);
                                }
                            }
                        }
                    };

                    followButton.setFollowButtonListener(followBtnListener);
                    heroFollowButton.setFollowButtonListener(followBtnListener);

                    appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                        // The collapsible range is the app bar height minus the toolbar and tab
                        // heights. It is measured on the first offset callback, once the views
                        // have been laid out, and then reused.
                        private int cachedHeight = -1;
                        @Override
                        public void onOffsetChanged(AppBarLayout appBarLayout, int offsetInPx) {
                            if (cachedHeight == -1) {
                                cachedHeight = TagFeedActivity.this.appBarLayout.getMeasuredHeight() -
                                        toolbar.getMeasuredHeight() - tabLayout.getMeasuredHeight();
                            }

                            // amount is the collapsed fraction. With cachedHeight 400, denominator
                            // is 4 and an offset of -200 gives -50 / -100 = 0.5, so both buttons
                            // show at half alpha. Offset 0 gives followButton alpha 1 and
                            // heroFollowButton alpha 0; offset -400 gives the reverse.
                            float denominator = cachedHeight / 100.0F;
                            float amount = (offsetInPx / denominator) / -100.0F;
                            followButton.setAlpha(1 - amount);
                            heroFollowButton.setAlpha(amount);
                        }
                    });
                }

                // Loads the follow state for this tag. Only the first returned item is used, and
                // it is applied on the main handler. A failed or empty result leaves both buttons
                // and the count unchanged.
                FollowManager.getInstance().fetchFollowingForId(tagInfo.id, new FollowManager.NoOpFollowCallback() {
                    @Override
                    public void onFollowingsLoaded(final List<ContentApi.FollowingItem> followings, boolean success) {
                        if (success && followings.size() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ContentApi.FollowingItem itemStatus = followings.get(0);
                                    followButton.setState(itemStatus);
                                    heroFollowButton.setState(itemStatus);
                                    updateFollowerCount(itemStatus.totalCount);
                                }
                            });
                        }
                    }
                });

                // track the view
                String path = "tags/" + tagNamespace + "/" + tagName;

                // A local Bundle for the screen event, separate from the extras map field.
                Bundle extras = new Bundle();
                extras.putString("contentId", tagInfo.getId());
                extras.putString("contentType", "tag");

                CuriosityAnalytics.getInstance(appContext).trackScreen(path, extras);
            }
        }
    }

    /**
     * Writes the formatted count followed by the localized "followers" word into the hero stats
     * field. heroFragment must already be set by setupHeroFragment.
     */
    private void updateFollowerCount(int numOfFollowers) {
        String followers = TextFormats.formatCount(numOfFollowers) + " " +
                appContext.getString(R.string.followers);
        heroFragment.setHeroField("heroStats", followers);
    }


    /**
     * Gives the hero fragment the loaded tag and routes its back and share taps to this activity.
     */
    private void setupHeroFragment() {
        heroFragment = (HeroFragment) getSupportFragmentManager().findFragmentById(R.id.tag_feed_hero_fragment);
        heroFragment.setContent(tagInfo);

        heroFragment.setListener(new HeroFragment.HeroListener() {
            @Override
            public void onBackClick() {
                TagFeedActivity.this.onBackPressed();
            }

            @Override
            public void onShareClick() {
                // Sharing is offered only when a network is available; offline, a toast is shown
                // instead. The chooser is tied to callbackManager so its results return through
                // onActivityResult. The share event is tracked when the chooser opens, and
                // completion is tracked separately in shareToApp.
                if (NetworkUtils.isNetworkAvailable(appContext)) {
                    String imageUrl = ImageLoader.keyFor("hero", tagInfo);
                    String rootPath = "/tags/" + tagNamespace + "/" + tagName;
                    UserApi userApi = UserManager.getInstance().getCurrentUser();
                    ShareUtils.showShareChooser(getSupportFragmentManager(), tagInfo, imageUrl, userApi, rootPath, "tags", 0)
                            .setCallback(callbackManager);
                    CuriosityAnalytics.getInstance(appContext).trackContentShared(tagInfo, "tags", 0);
                } else {
                    Toast.makeText(appContext, R.string.not_allowed_while_offline, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Campaign tags get a larger title and a smaller subtitle; setTextSize with a plain float uses
     * sp units.
     */
    private void adjustHeroText() {
        if (tagInfo != null && tagInfo.campaign != null) {
            TextView secondLine = (TextView) findViewById(R.id.feed_hero_subtitle);
            TextView title = (TextView) findViewById(R.id.feed_hero_title);
            title.setTextSize(34);
            secondLine.setTextSize(12);
        }
    }

    /**
     * The articles tab is always added. Videos and related are added only when a tag is loaded and
     * it is not a campaign with an id. The resulting tab count becomes the pager's page count, so
     * positions 0 to count-1 map to the first fragments of the adapter.
     */
    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.feed_hero_tab_layout);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.articles));

        if (tagInfo == null || (tagInfo.campaign != null && tagInfo.campaign.id != null)) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        } else {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.videos));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.related));
        }

        try {
            applyTabFont();
        } catch (Exception ex) {
            // tab label styling failures are ignored
        }
    }

    /**
     * Builds four items with index 1 preselected, matching onResume. Taps go to navigationListener
     * by position.
     */
    private void setupBottomNavigation() {
        // Setup bottom navigation
        BottomNavigation.NavItem dailyItem = new BottomNavigation.NavItem(getString(R.string.daily), R.drawable.logo_mark_off);
        BottomNavigation.NavItem discoverItem = new BottomNavigation.NavItem(getString(R.string.discover), R.drawable.ic_search_black_36dp);
        BottomNavigation.NavItem savedItem = new BottomNavigation.NavItem("Saved", R.drawable.ic_atom);
        BottomNavigation.NavItem profileItem = new BottomNavigation.NavItem("Profile", R.drawable.ic_settings_black_36dp);

        bottomNavBar = new BottomNavigation.Builder(getApplicationContext())
                .setContainer((ViewGroup) findViewById(R.id.bottom_navigation_layout))
                .setItems(Arrays.asList(dailyItem, discoverItem, savedItem, profileItem))
                .setListener(navigationListener)
                .setSelectedIndex(1)
                .setDarkTheme(darkTheme)
                .build();
    }

    /**
     * Walks the TabLayout's first child, the strip of tab views, and each tab view's children,
     * setting the bundled font on every TextView. Letter spacing needs API 21, hence the
     * annotation; that call is guarded by VersionUtils.isAboveKitKat. A view that is not the
     * expected ViewGroup throws, and setupTabs catches it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyTabFont() {
        Typeface fontType = Typeface.createFromAsset(appContext.getAssets(), "fonts/MerriweatherSans-Bold.ttf");
        ViewGroup root = (ViewGroup) tabLayout.getChildAt(0);
        int tabCount = root.getChildCount();

        for (int i = 0; i < tabCount; i++) {
            ViewGroup viewHolder = (ViewGroup) root.getChildAt(i);
            int count = viewHolder.getChildCount();

            for (int j = 0; j < count; j++) {
                View view = viewHolder.getChildAt(j);

                if (view instanceof TextView) {
                    TextView tabLabel = (TextView) view;
                    tabLabel.setTypeface(fontType);

                    if (VersionUtils.isAboveKitKat()) {
                        // apply extra spacing on newer versions only
                        tabLabel.setLetterSpacing(0.1f);
                    }
                }
            }
        }
    }

    @Override
    public void onSortChanged(String key, String value) {
        extras.put(key, value);
    }

    @Override
    public void onFeedScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount, int dy) {
        // Expands the app bar only when the first item is visible and the scroll goes upward by
        // more than 20 px. For example, dy -25 expands it and dy -15 does not.
        if (firstVisibleItem == 0 && dy < 0 && Math.abs(dy) > 20) {
            appBarLayout.setExpanded(true);
        }
    }

    @Override
    public void onClick(View view) {
        // Only taps on the no-results layout are handled, and each one retries the fetch.
        if (view.getId() == R.id.no_results_layout) {
            loadTag();
        }
    }

    /**
     * Position 0 is topics, 1 is videos and 2 is subject, matching tabNames. getItem reads
     * tagInfo, which initViews guarantees is set before the adapter exists. The page count is
     * fixed when the adapter is created.
     */
    private class TagPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        private int tabCount;

        private TagPagerAdapter(android.support.v4.app.FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return TopicFragment.newInstance(tagInfo.id);
                case 1:
                    return VideoFragment.newInstance(tagInfo.id);
                case 2:
                    return SubjectFragment.newInstance(tagInfo.id, tagInfo.name, tagInfo.namespace);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page when the data set changes instead
            // of keeping existing fragments.
            return POSITION_NONE;
        }
    }
}
