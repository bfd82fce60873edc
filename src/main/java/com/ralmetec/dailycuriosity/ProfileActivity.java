/*
 * Shows the user's profile: a header with a circular avatar and name, three tabs (topics, videos,
 * subjects) backed by a ViewPager, and a four-item bottom bar that starts other activities.
 * onCreate runs setupHeader, setupTabs and setupBottomNav before wiring the pager, because the
 * pager's page count and its page-change sync both come from tabLayout. Anonymous users get a
 * login prompt instead, and the pager is never set up, so viewPager stays null. The first tab's
 * fragment is kept in feedFragment so onBackPressed can offer it the back press before the
 * activity closes.
 */
package com.ralmetec.dailycuriosity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.converter.BaseTabFragment;
import com.ralmetec.dailycuriosity.converter.SubjectTabFragment;
import com.ralmetec.dailycuriosity.converter.TopicLikesFragment;
import com.ralmetec.dailycuriosity.converter.VideoLikesFragment;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.preferences.PreferencesActivity;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.LogoutUtils;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.view.BottomNavigation;

import java.util.Arrays;

/**
 * Implements ProfileHost for its tab fragments; onClick reacts only to the no-results button.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener, BaseTabFragment.ProfileHost {

    public static final String TAG = ProfileActivity.class.getSimpleName();
    private Context appContext;
    private boolean darkTheme;
    private AppBarLayout appBar;
    private ImageView avatar;
    private TextView username;
    private TabLayout tabLayout;
    private BottomNavigation bottomNav;
    private ViewPager viewPager;
    private TopicLikesFragment feedFragment;
    /**
     * Index into tabNames of the last shown tab, starting at 0; the tab listener reads it as the
     * page the user came from before overwriting it.
     */
    private volatile int selectedTab;
    /**
     * Analytics names in the same order as the tabs added in setupTabs, so a tab position indexes
     * straight into this array.
     */
    private final String[] tabNames = {
            "topics",
            "videos",
            "subjects"
    };

    /**
     * Maps bottom-bar positions to screens: 0 is the daily feed, 1 is discover and 3 is
     * preferences. Position 2 is this screen and just falls through to return true. Case 1 is the
     * only one that returns false.
     */
    private final BottomNavigation.OnTabSelectedListener navListener = new BottomNavigation.OnTabSelectedListener() {

        @Override
        public boolean onTabSelected(int index, boolean reselected) {

            switch (index) {
                case 0:

                    // switch to content activity and clear stack
                    Intent dailyIntent = new Intent(ProfileActivity.this, DailyFeedActivity.class);
                    // REORDER_TO_FRONT brings an existing daily feed instance forward instead of
                    // stacking a new one.
                    dailyIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(dailyIntent);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/profile", "daily_page_icon");
                    break;
                case 1:
                    // switch to explore activity
                    Intent discIntent = new Intent(ProfileActivity.this, DiscoverFeedActivity.class);
                    discIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(discIntent);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/profile", "discover_page_icon");
                    return false;
                case 3:
                    Intent loginIntent = new Intent(ProfileActivity.this, PreferencesActivity.class);
                    startActivity(loginIntent);
                    break;
            }

            return true;

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is fixed to dark, and the flag is also passed to the bottom bar builder.
        // setTheme has to come before super.onCreate and setContentView so the layout is inflated
        // with it.
        darkTheme = true;
        if (darkTheme) {
            setTheme(R.style.ProfileAppTheme_Dark);
        }
        Log.d(TAG, "in oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);

        appContext = getApplicationContext();

        // The tabs must exist before the pager below reads tabLayout.getTabCount().
        setupHeader();
        setupTabs();
        setupBottomNav();

        // Anonymous users never get a pager adapter or a tab listener, so viewPager stays null for
        // them.
        if(UserManager.getInstance().getCurrentUser().isAnonymous()) {
            showLoginPrompt();
        } else {
            viewPager = (ViewPager) findViewById(R.id.profile_content_pager);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            viewPager.setAdapter(new ProfilePagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
            // With three tabs the limit is 2, so every page stays alive and getItem runs once per
            // page rather than on each swipe.
            viewPager.setOffscreenPageLimit(tabLayout.getTabCount() - 1);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int index = tab.getPosition();
                    viewPager.setCurrentItem(index);
                    // selectedTab still holds the previous tab here. Moving from topics to videos
                    // logs the path /profile/topics with the label videos_tab; the field is
                    // updated only after logging.
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/profile/" + tabNames[selectedTab], tabNames[index] + "_tab");
                    selectedTab = index;
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }

    }

    private void showLoginPrompt() {
        // The pager is hidden, not removed, and the skip-login view is shown only after its button
        // is wired.
        findViewById(R.id.profile_content_pager).setVisibility(View.INVISIBLE);
        View loginView = findViewById(R.id.skip_login_profile_view);
        Button signInBtn = ((Button) loginView.findViewById(R.id.profile_skip_login_btn));
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button runs LogoutUtils.logout with this activity rather than opening a
                // login screen directly.
                LogoutUtils.logout(ProfileActivity.this);
            }
        });
        loginView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning through REORDER_TO_FRONT reuses this instance, so the bar is reselected to
        // position 2 on every resume.
        if (bottomNav != null) {
            bottomNav.selectTab(2);
        }
    }

    private void setupHeader() {

        appBar = (AppBarLayout) findViewById(R.id.profile_appbar);

        avatar = (ImageView) appBar.findViewById(R.id.profile_header_avatar);
        username = (TextView) appBar.findViewById(R.id.profile_header_username);

        UserApi user = UserManager.getInstance().getCurrentUser();
        // A null user falls back to the label User, and no avatar load is started.
        if(user != null) {
            // The task is given no target view; the avatar is set only in the listener, which
            // crops the bitmap into a circle.
            ImageLoader.LoadImageTask loadImageTask = new ImageLoader.LoadImageTask(appContext, null, 4);
            loadImageTask.setMinDelay(100L);
            loadImageTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(ImageView view, Bitmap bitmap) {
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    drawable.setCircular(true);
                    avatar.setImageDrawable(drawable);
                }
            });
            // The photo URL and the user_avatar key are the task's inputs. The name is set right
            // away, without waiting for the image.
            loadImageTask.execute(user.getPhotoUrl(), "user_avatar");
            if(user.isAnonymous()) {
                username.setText("Anonymous");
            } else {
                username.setText(user.getFullName());
            }
        } else {
            username.setText("User");
        }
    }

    private void setupTabs() {
        // TABS
        tabLayout = (TabLayout) findViewById(R.id.profile_tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.articles));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.videos));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.subjects));

        // applyTabFont walks the TabLayout's internal views with unchecked casts; any exception
        // there leaves the stock font in place.
        try {
            applyTabFont();
        } catch (Exception e) {
            // the default tab font stays in place
        }
    }

    private void setupBottomNav() {

        BottomNavigation.NavItem daily = new BottomNavigation.NavItem(getString(R.string.daily), R.drawable.logo_mark_off);
        BottomNavigation.NavItem explore = new BottomNavigation.NavItem("Discover", R.drawable.ic_search_black_36dp);
        BottomNavigation.NavItem me = new BottomNavigation.NavItem("Saved", R.drawable.ic_atom);
        BottomNavigation.NavItem settings = new BottomNavigation.NavItem("Profile", R.drawable.ic_settings_black_36dp);

        bottomNav = new BottomNavigation.Builder(getApplicationContext())
                .setContainer((ViewGroup) findViewById(R.id.bottom_navigation_layout))
                .setItems(Arrays.asList(daily, explore, me, settings))
                .setListener(navListener)
                .setSelectedIndex(2)
                .setDarkTheme(darkTheme)
                .build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyTabFont() {
        // Child 0 of the TabLayout is the strip that holds one ViewGroup per tab. Each TextView
        // found inside a tab gets the bold asset font.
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
                    // setLetterSpacing exists only from API 21, which the TargetApi annotation
                    // declares; the version check keeps the call off older devices.
                    if (VersionUtils.isAboveKitKat()) {
                        ((TextView) tabViewChild).setLetterSpacing(0.1f);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the no-results tap button is handled, and it acts like a back press.
        if (v.getId() == R.id.btn_no_results_tap) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {

        boolean exit = true;
        // On the first tab the feed fragment is asked first: if loadMore returns true, the press
        // is consumed and the activity stays. On any other tab, or when no fragment has been
        // stored, back proceeds normally.
        if (tabLayout.getSelectedTabPosition() == 0 && feedFragment != null && feedFragment.loadMore()) {
            exit = false;
        }

        if (exit) {
            super.onBackPressed();
        }
    }

    /**
     * Builds a fresh fragment for each position. Positions outside 0-2 return null, so pageCount
     * must not exceed the three cases.
     */
    private class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        private int pageCount;

        private ProfilePagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "In item");
            switch (position) {
                case 0:
                    Log.d(TAG, "In case 0");
                    // The fragment is kept in feedFragment so onBackPressed can reach the topics
                    // page.
                    feedFragment = TopicLikesFragment.showSortDialog();
                    return feedFragment;
                case 1:
                    return VideoLikesFragment.showSortDialog();
                case 2:
                    return SubjectTabFragment.newInstance();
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
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so pages are rebuilt through getItem.
            return POSITION_NONE;
        }
    }


}
