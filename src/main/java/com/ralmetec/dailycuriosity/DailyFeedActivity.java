/*
 * Shows the daily digest as a vertical RecyclerView feed that fetches a chosen day's content in
 * pages of ten, loads more near the bottom, and prepends earlier days when the user scrolls back
 * to the top. Every request goes through loadFeed, which runs ContentRepository on a background
 * executor. The first successful response posts setupRecyclerRunnable, which builds the recycler,
 * toolbar and bottom navigation, so those view fields stay null until then. One main-thread
 * Handler carries UI work as WHAT_* messages: reloads, title changes, scroll-to-top and the
 * animated back-to-today button. FeedAdapter flattens response items, adds a progress footer while
 * more can load, and attaches section and ad fragments that FeedScrollListener feeds with
 * on-screen frames; deep links and the date picker both switch days through deepLinkToDigest.
 */
package com.ralmetec.dailycuriosity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.NestedPagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetec.dailycuriosity.feed.BaseFeedFragment;
import com.ralmetec.dailycuriosity.feed.EmbeddedAdFragment;
import com.ralmetec.dailycuriosity.feed.FeedGridFragment;
import com.ralmetec.dailycuriosity.feed.FeedSectionTitleFragment;
import com.ralmetec.dailycuriosity.feed.MemeCardHolder;
import com.ralmetec.dailycuriosity.feed.NativoFeedFragment;
import com.ralmetec.dailycuriosity.feed.TopicFeedFragment;
import com.ralmetec.dailycuriosity.feed.ZergnetFeedFragment;
import com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentGroupApi;
import com.ralmetec.dailycuriosity.model.client.EmbeddedAdApi;
import com.ralmetec.dailycuriosity.model.client.FeedApi;
import com.ralmetec.dailycuriosity.model.client.NativoAdApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.model.client.ZergnetAdApi;
import com.ralmetec.dailycuriosity.notifications.NotificationPermissionActivity;
import com.ralmetec.dailycuriosity.preferences.PreferencesActivity;
import com.ralmetec.dailycuriosity.util.AdFreePopupHelper;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.ArrayUtils;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.BillingManager;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.DeepLinks;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.LikesManager;
import com.ralmetec.dailycuriosity.util.NativoUtils;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.ShareUtils;
import com.ralmetec.dailycuriosity.util.TagManager;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.view.BottomNavigation;
import com.ralmetec.dailycuriosity.view.FlingLimitedRecyclerView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DailyFeedActivity extends android.support.v7.app.AppCompatActivity
        implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    public static final String TAG = "DailyFeedActivity";
    /**
     * Main-thread handler created in onCreate; every WHAT_* message and most delayed runnables go
     * through it, so removeMessages can cancel a pending update of one kind and onDestroy can drop
     * them all.
     */
    private Handler handler;
    private Context appContext;

    /**
     * Guards loadFeed so only one fetch runs at a time; it is set before the background task
     * starts and cleared at the end of both the success and the failure callback.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Day offset from the last response's meta; canFetchPreviousDay needs it above zero, and
     * loadPreviousDayRunnable uses it to size the prepend. It is reset to zero when a load fails
     * or returns nothing.
     */
    private volatile int daysOffset;
    /**
     * Running count of items the server returned for the selected date, used as the offset of the
     * next page; clearFeed and resetToToday reset it to zero. It counts raw response items, before
     * invisible ones are dropped or digest groups expanded, so it can differ from the adapter
     * size.
     */
    private volatile int loadedItemCount;
    private boolean useContentTheme;
    /**
     * Vertical scroll offset captured 250 ms after the recycler is set up; the scroll listener
     * treats a return to exactly this offset as being back at the top of the feed.
     */
    private int scrollOffset;
    /**
     * Kept in this field rather than in the saved Bundle, so it is restored only when the same
     * activity instance gets onRestoreInstanceState.
     */
    private Parcelable layoutManagerState;
    private boolean useFastScroll;
    private AppBarLayout appBar;
    private LinearLayout progressItemView;
    private com.facebook.CallbackManager callbackManager;
    /**
     * Day currently shown. selectedDateKey holds it in the default date format, and
     * deepLinkToDigest compares against that key to skip reloading the same day.
     */
    private Date selectedDate;
    private Date selectedDateBoundary;
    private String selectedDateKey;
    private TextView offlineSavedButton;
    /**
     * Set once a page returns fewer items than requested; it removes the adapter's progress footer
     * and stops load-more in onScrolled.
     */
    private volatile boolean endReached;

    private FeedAdapter feedAdapter;
    private FlingLimitedRecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    private ViewGroup noResultsLayout;
    private Button refreshButton;
    private Toolbar toolbar;
    private String feedTitle;

    private BottomNavigation bottomNavigation;
    private BillingManager feedWatcher;
    /**
     * Weak reference to the item whose share chooser was opened last, read by shareResult when the
     * share activity returns.
     */
    private WeakReference<ContentApi> lastTappedContent;

    private SharedPreferences prefs;
    private volatile boolean feedLoaded;
    /**
     * Copy of the append flag of the load in flight. When true, FeedAdapter.addItems prepends
     * instead of appending, and the success callback clears the fragment cache.
     */
    private volatile boolean replacingFeed;
    private NewContentTimer countDownTimer;
    /**
     * Created together with the recycler. The scroll listener tells it the scroll direction, and
     * on phones setupRecyclerView uses it to snap to the nearest card after later loads.
     */
    private NestedPagerSnapHelper snapHelper;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags are read before super.onCreate; useFastScroll later decides whether the
        // recycler flings slowly.
        useContentTheme = prefs.getBoolean("preference_content_theme", false);
        useFastScroll = prefs.getBoolean("preference_feed_fast_scroll", false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_feed_activity);
        offlineSavedButton = findViewById(R.id.btn_offline_saved_articles);
        appContext = getApplicationContext();
        showShutdownDialog();
        // Every UI change triggered from network callbacks or delayed work is routed through this
        // switch by message code.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_NOTIFY_DATASET_CHANGED:
                        // Loads the next page for the selected date starting at loadedItemCount;
                        // when the count is zero this is a fresh first-page load.
                        reloadFeed();
                        break;
                    case WHAT_UPDATE_TITLE:
                        if (toolbar != null) {
                            final String title = String.valueOf(msg.obj);
                            toolbar.setTitle(title);
                        }
                        break;
                    case WHAT_SCROLL_TO_POSITION:
                        if (recyclerView != null) {
                            // msg.obj must be a boxed Integer; the cast unboxes it.
                            final int position = (int) msg.obj;
                            recyclerView.smoothScrollToPosition(position);
                        }
                        break;
                    case WHAT_SMOOTH_SCROLL:
                        if (recyclerView != null) {
                            int position = scrollListener.getPosition();
                            // From beyond position 10 it jumps straight to the top without
                            // animating; otherwise it smooth-scrolls.
                            if (position > 10) {
                                recyclerView.scrollToPosition(0);
                                break;
                            }
                            // Slow fling is switched off for the length of the scroll, (position +
                            // 1) * 250 ms, for example 1000 ms from position 3, and is then
                            // restored to the preference value. With fast scroll on, the recycler
                            // is never slowed, so nothing is toggled.
                            if (!useFastScroll) {
                                recyclerView.setSlowFling(false);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerView.setSlowFling(!useFastScroll);
                                    }
                                }, (position + 1) * 250);
                            }
                            recyclerView.smoothScrollToPosition(0);
                        }
                        break;
                    case WHAT_SHOW_BACK_TO_TODAY:
                        if (VersionUtils.isAboveKitKat()) {
                            // The button text comes from msg.obj. The button starts transparent
                            // and 6 px above its place, then fades and slides in after 100 ms.
                            // setListener(null) drops the listener left by an earlier hide, which
                            // would otherwise set the button GONE when this show animation ends.
                            String title = String.valueOf(msg.obj);
                            refreshButton.setText(title);
                            refreshButton.setAlpha(0);
                            refreshButton.setTranslationY(-6);
                            refreshButton.setVisibility(View.VISIBLE);
                            refreshButton.animate()
                                    .alpha(1)
                                    .setStartDelay(100)
                                    .translationY(0)
                                    .setListener(null);
                        } else {
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    case WHAT_HIDE_BACK_TO_TODAY:
                        // Fades out over 100 ms and only sets GONE once the animation ends; where
                        // isAboveKitKat is false it hides at once.
                        if (VersionUtils.isAboveKitKat()) {
                            refreshButton.animate()
                                    .alpha(0)
                                    .setDuration(100)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            refreshButton.setVisibility(View.GONE);
                                        }
                                    });
                        } else {
                            refreshButton.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        // Starts on today's date with nothing loaded and more expected.
        endReached = false;
        loadedItemCount = 0;
        selectedDate = DateUtils.getToday();
        selectedDateBoundary = DateUtils.getTomorrow();
        selectedDateKey = DateUtils.getDefaultDateFormat().format(selectedDate);
        // The adapter exists before the recycler does; setupRecyclerView attaches it after the
        // first successful load.
        feedAdapter = new FeedAdapter(appContext);
        callbackManager = com.facebook.CallbackManager.Factory.create();
        noResultsLayout = findViewById(R.id.no_results_layout);
        noResultsLayout.setVisibility(View.GONE);
        refreshButton = findViewById(R.id.daily_feed_refresh_btn);
        refreshButton.setOnClickListener(this);

        CuriosityAnalytics.getInstance(appContext).trackScreen("daily");
        CuriosityAnalytics.CleverTapTracker.trackViewedPath("/daily");

        requestNotificationPermission();
        // The first load is posted 250 ms later instead of running here. onStart handles a digest
        // deep link first, and deepLinkToDigest removes this pending message when the link picks
        // another date.
        handler.sendMessageDelayed(Message.obtain(handler, WHAT_NOTIFY_DATASET_CHANGED), 250);
        initFeedWatcher();
        // The ad-free prompt fragment from the layout starts hidden; showAdFreePopup may reveal it
        // five seconds later.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.ad_free_pop_up_fragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(fragment).commit();
        postAdFreePopup(5000);
    }

    private void showShutdownDialog() {
        // Not cancelable, so the dialog stays up until one of its two buttons is pressed; the
        // negative button has no listener and only dismisses.
        new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle_Dark)
                .setTitle(R.string.app_name)
                .setMessage(R.string.text_app_shutting_down)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton("learn more ", (dialog, which) -> {
                    onShutdownLearnMore(dialog, which);
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Opens the notice page in a custom tab; the dialog and button arguments are not used.
     */
    private void onShutdownLearnMore(DialogInterface dialog, int which) {
        ChromeTabUtils.open(this, "https://www.publisher.example/about-us/a-message-from-the-team");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // A null token removes every pending message and posted runnable on this handler,
        // including delayed loads and the slow-fling restore.
        handler.removeCallbacksAndMessages(null);
        // Pairs with the connect call in initFeedWatcher.
        feedWatcher.disconnect();
        super.onDestroy();
    }

    /**
     * Uses its own Handler, so clearing the activity handler in onDestroy does not cancel this
     * delayed call.
     */
    public void postAdFreePopup(int delay) {
        Handler handler = new Handler();
        handler.postDelayed(() -> showAdFreePopup(), delay);
    }

    private void showAdFreePopup() {
        AdFreePopupHelper helper = new AdFreePopupHelper(getApplicationContext());
        // Requires that the notification permission screen has already been shown and that the
        // helper agrees. The fragment is shown only while it is hidden, so repeated calls do not
        // replay the slide-in.
        if (AppPrefs.isNotificationsPermissionShown(appContext) && helper.shouldShowPopup()) {
            // Any exception from the lookup or the transaction is swallowed, and the prompt stays
            // hidden.
            try {
                Fragment adFreeFragment = getSupportFragmentManager().findFragmentById(R.id.ad_free_pop_up_fragment);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (adFreeFragment != null && adFreeFragment.isHidden()) {
                    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                    transaction.show(adFreeFragment).commit();
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running here, after onCreate has posted the first load, lets a digest link cancel that
        // load and pick its own date.
        handleDeepLink(getIntent());
        isToday();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops a pending new-content countdown so it cannot fire while the activity is paused.
        cancelCountdown();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores only state saved earlier by this same instance, and only once the layout
        // manager exists.
        if (layoutManagerState != null && layoutManager != null) {
            layoutManager.onRestoreInstanceState(layoutManagerState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (layoutManager != null) {
            layoutManagerState = layoutManager.onSaveInstanceState();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three share request codes record a completed share. Any other code goes to the
        // Facebook callback manager so the SDK flows registered on it receive their results.
        switch (requestCode) {
            case REQUEST_MESSENGER:
                shareResult(resultCode, "messenger");
                break;

            case REQUEST_WHATSAPP:
                shareResult(resultCode, "whatsapp");
                break;

            case REQUEST_TWITTER:
                shareResult(resultCode, "twitter");
                break;

            default:
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Tracks a completed share only for RESULT_OK and only while the shared item is still
     * reachable through the weak reference.
     */
    private void shareResult(int resultCode, String shareVia) {
        if (lastTappedContent != null) {
            ContentApi lastTapped = lastTappedContent.get();
            if (resultCode == RESULT_OK && lastTapped != null) {
                CuriosityAnalytics.getInstance(appContext).trackShareCompleted(lastTapped, shareVia, "digest", "/daily", 0);
            }
        }
    }

    /**
     * Runs only while the permission screen has not yet been shown. Without cached push
     * subscriptions it fetches them first and opens the screen only when the fetch succeeds; a
     * failed fetch opens nothing.
     */
    private void requestNotificationPermission() {
        if (!AppPrefs.isNotificationsPermissionShown(appContext)) {
            PushSubscriptionManager manager = PushSubscriptionManager.getInstance(appContext);
            if (!manager.hasSubscriptions()) {
                manager.fetchSubscriptions(new PushSubscriptionManager.SubscriptionListener() {
                    @Override
                    public void onSuccess(ConcurrentLinkedQueue<PushSubscriptionManager.Subscription> subList) {
                        Intent intent = new Intent(DailyFeedActivity.this, NotificationPermissionActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(ConcurrentLinkedQueue<PushSubscriptionManager.Subscription> subList) {
                    }
                });
            } else {
                Intent intent = new Intent(this, NotificationPermissionActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Compares the calendar year and day of year of selectedDate with the current time, so any
     * hour of the same day counts as today.
     */
    private boolean isToday() {
        Calendar todayCalendar = Calendar.getInstance();
        Calendar selectedCalendar = Calendar.getInstance();
        todayCalendar.setTime(new Date());
        selectedCalendar.setTime(selectedDate);
        boolean isSameYear = todayCalendar.get(Calendar.YEAR) == selectedCalendar.get(Calendar.YEAR);
        boolean isSameDay = todayCalendar.get(Calendar.DAY_OF_YEAR) == selectedCalendar.get(Calendar.DAY_OF_YEAR);
        if (isSameDay && isSameYear) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isRecyclerUnset() {
        return recyclerView == null;
    }

    /**
     * Earlier days are fetched only when no load is running, the shown date is not today, and the
     * server reported a positive day offset.
     */
    private boolean canFetchPreviousDay() {
        return !loading.get() && !isToday() && daysOffset > 0;
    }

    /**
     * Shared entry point for digest deep links and the date picker. The string is parsed with the
     * default date format, and an unparseable string is only logged. A new date reloads from
     * offset zero, which replaces the adapter; a date equal to the shown one only scrolls to the
     * top.
     */
    private void deepLinkToDigest(String digestDateStr) {
        // Same key as the day already shown: nothing changes, and a pending first load is left
        // alone.
        if (selectedDateKey.equals(digestDateStr)) {
            return;
        }

        try {
            Date date = DateUtils.getDefaultDateFormat().parse(digestDateStr);
            // Cancels the delayed first load posted in onCreate, so the requested date loads
            // instead of today.
            handler.removeMessages(WHAT_NOTIFY_DATASET_CHANGED);
            if (!selectedDate.equals(date)) {
                Date today = DateUtils.getToday();
                UserApi user = UserManager.getInstance().getCurrentUser();
                // A date after today is clamped to today unless a current user exists and is an
                // admin.
                if (date.after(today) && (user == null || !user.isAdmin())) {
                    selectedDate = today;
                } else {
                    selectedDate = date;
                }
                selectedDateBoundary = DateUtils.getNextDay(selectedDate);
                // The key is recomputed from the possibly clamped date so that later comparisons
                // match what was actually loaded.
                selectedDateKey = DateUtils.getDefaultDateFormat().format(selectedDate);
                loadFeedForDate(selectedDate, 0);
            } else {
                handler.sendEmptyMessage(WHAT_SMOOTH_SCROLL);
            }
        } catch (ParseException e) {
            Log.e(TAG, "deepLinkToDigest", e);
        }
    }

    /**
     * Topic and video links share buildTopicIntent and differ only in the type string passed to
     * it.
     */
    private void openTopic(String topicSlug){
        ContentRepository repo = ContentRepository.getInstance(appContext);
        Intent intent = repo.buildTopicIntent(topicSlug, "topic", null, -1);
        startActivity(intent);
    }

    private void openVideo(String videoSlug){
        ContentRepository repo = ContentRepository.getInstance(appContext);
        Intent intent = repo.buildTopicIntent(videoSlug, "video", null, -1);
        startActivity(intent);
    }

    /**
     * namespaceTitle is accepted, but only the slug goes into the intent.
     */
    private void openNamespace(String namespaceSlug, String namespaceTitle){
        TagManager tagManager = TagManager.getInstance();
        Intent intent = tagManager.createSubjectIntent(appContext, namespaceSlug);
        startActivity(intent);
    }

    /**
     * Each callback maps one kind of link to an action: digest links stay in this activity, and
     * the others open another screen or start a search.
     */
    private void handleDeepLink(Intent intent) {
        DeepLinks.dispatch(intent, new DeepLinks.DeepLinkHandler() {


            @Override
            public void onDigest(String digestDate) {
                deepLinkToDigest(digestDate);
            }

            @Override
            public void onTopic(String slug) {
                openTopic(slug);
            }

            @Override
            public void onVideo(String slug) {
                openVideo(slug);
            }

            @Override
            public void onDiscover() {
                final Intent discover = new Intent(DailyFeedActivity.this, DiscoverFeedActivity.class);
                startActivity(discover);
            }

            @Override
            public void onSearch(String query, String sort, String type) {
                // The search goes to the system SearchManager aimed at SearchActivity with an
                // empty app-data bundle; sort and type are not passed on.
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                if (searchManager != null) {
                    Bundle appData = new Bundle();
                    ComponentName cn = new ComponentName(appContext, SearchActivity.class);
                    searchManager.triggerSearch(query, cn, appData);
                }
            }

            @Override
            public void onSmarter(String source) {
                Intent smarter = new Intent(DailyFeedActivity.this, ProfileActivity.class);
                // source becomes the actionTopic extra only when it is not empty.
                if (!TextUtils.isEmpty(source)) {
                    smarter.putExtra("actionTopic", source);
                }
                startActivity(smarter);
            }

            @Override
            public void onInternal(String bodyPath) {
                Intent intent = new Intent(DailyFeedActivity.this, InternalWebViewActivity.class);
                // The page address is the configured base URL plus the path, with display=app
                // appended as the query.
                String body = AppConfig.getBaseUrl() + bodyPath + "?display=app";
                intent.putExtra("url", body);
                startActivity(intent);
            }

            @Override
            public void onSubjectsGrid() {
                // The subjects-grid link opens the same discover screen.
                onDiscover();
            }

            @Override
            public void onNamespace(String namespaceSlug, String namespaceTitle) {
                openNamespace(namespaceSlug, namespaceTitle);
            }
        });
    }

    private void showNoResults() {
        // The bottom navigation is built here too, because a failed first load never reaches
        // setupRecyclerView.
        setupBottomNavigation();
        noResultsLayout.setVisibility(View.VISIBLE);
        View tapHere = noResultsLayout.findViewById(R.id.btn_no_results_tap);
        tapHere.setOnClickListener(this);
        noResultsLayout.bringToFront();
        // The saved-articles button appears only when offline and saved topics exist; neither this
        // method nor hideNoResults hides it again.
        if (!NetworkUtils.isNetworkAvailable(this) && ContentRepository.hasSavedTopics()) {
            offlineSavedButton.setText(getString(R.string.see_saved_articles));
            offlineSavedButton.setVisibility(View.VISIBLE);
            offlineSavedButton.setOnClickListener(this);
        }
    }

    /**
     * Detaches the retry listener so taps on the hidden layout do nothing.
     */
    private void hideNoResults() {
        noResultsLayout.setVisibility(View.GONE);
        View tapHere = noResultsLayout.findViewById(R.id.btn_no_results_tap);
        tapHere.setOnClickListener(null);
    }

    /**
     * Continues the selected date from the number of items already loaded.
     */
    private void reloadFeed() {
        loadFeedForDate(selectedDate, loadedItemCount);
    }

    /**
     * Always requests pages of ten without prepending; offset zero with a non-empty adapter starts
     * a fresh feed.
     */
    private void loadFeedForDate(Date date, int offset) {
        loadFeed(date, offset, 10, false);
    }

    /**
     * Single loader for every feed request. With append false it adds a page after the existing
     * items, or, at offset zero with items present, first replaces the adapter; with append true
     * the fetched items are prepended. If another load is running the call returns at once, so a
     * request made meanwhile is dropped, not queued.
     */
    private void loadFeed(final Date date, final int offset, final int limit, final boolean append) {
        if (loading.get()) {
            return;
        }
        loading.set(true);
        // The flag lives in a field because the adapter's addItems reads it to choose between
        // prepending and appending.
        replacingFeed = append;
        // A fresh load scrolls to the top, lets clearFeed drop the old items, cached fragments,
        // observers and loadedItemCount, and swaps in a new adapter so old positions and ids are
        // not reused.
        if (!append && offset == 0 && feedAdapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(0);
            scrollListener.setPosition(0);
            feedAdapter.clearFeed();
            feedAdapter = null;
            FeedAdapter adapter = new FeedAdapter(appContext);
            recyclerView.setAdapter(adapter);
            feedAdapter = adapter;
        }
        hideNoResults();
        // The date is formatted here on the calling thread; only the fetch runs on the background
        // executor.
        final String dateString = DateUtils.getDefaultDateFormat().format(date);
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ContentRepository.getInstance(appContext).fetchDailyFeed(dateString, offset, limit, new Callback<FeedApi>() {
                    @Override
                    public void success(FeedApi feed, Response response) {
                        if (feed != null && feed.contentItems != null) {
                            // A response that has items must also carry meta, since its day offset
                            // is read without a check.
                            final int newDaysOffset = feed.meta.daysOffset;
                            final int itemsLoaded = feed.contentItems.size();
                            // Moving from an earlier day back to today hides the back-to-today
                            // button.
                            if (daysOffset != 0 && newDaysOffset == 0) {
                                hideBackToToday();
                            }

                            feedTitle = feed.title;
                            loadedItemCount = loadedItemCount + itemsLoaded;
                            daysOffset = newDaysOffset;
                            // The footer exists only while more was expected and items are shown.
                            // A short page announces the footer's removal at its old index before
                            // the new items go in. Example: 10 items with the footer at 10; once
                            // endReached is set, getItemCount returns 10, so notifyItemRemoved(10)
                            // targets the footer.
                            final boolean hadFooter = !endReached && feedAdapter.getItemCount() > 0;
                            endReached = itemsLoaded < limit;
                            if (hadFooter && endReached) {
                                feedAdapter.notifyItemRemoved(feedAdapter.getItemCount());
                            }
                            feedLoaded = true;
                            // A prepend shifts every position, so fragments cached by position are
                            // dropped. The remembered first position moves past the new items
                            // (itemsLoaded + 1), and the back-to-today button appears after 3.5 s.
                            if (replacingFeed) {
                                fragmentCache.clear();
                                feedAdapter.addItems(feed.contentItems);
                                scrollListener.setPosition(itemsLoaded + 1);
                                showDelayedBackToToday(getString(R.string.back_to_today), 3500L);
                            } else {
                                feedAdapter.addItems(feed.contentItems);
                                // Only a first page updates the toolbar title, and only once the
                                // recycler exists; on the very first load setupToolbar posts the
                                // title itself.
                                if (offset == 0 && !isRecyclerUnset()) {
                                    handler.sendMessageDelayed(Message.obtain(handler, WHAT_UPDATE_TITLE, feedTitle), 100);
                                }
                            }
                            // Posted to the handler so view setup runs on the main thread. The
                            // first time it builds the recycler; later it only re-snaps.
                            handler.post(setupRecyclerRunnable);
                        } else {
                            // A null feed or item list is handled like a failure: the day offset
                            // resets and the empty state is shown.
                            daysOffset = 0;
                            showNoResults();
                        }
                        loading.set(false);
                    }


                    @Override
                    public void failure(RetrofitError error) {
                        daysOffset = 0;
                        showNoResults();
                        loading.set(false);
                    }
                });
            }
        });
    }

    /**
     * A single instance is kept so the same runnable can be posted after every load.
     */
    private final Runnable setupRecyclerRunnable = new Runnable() {
        @Override
        public void run() {
            setupRecyclerView();
        }
    };

    /**
     * The first call wires the recycler, layout manager, snap helper, footer view, toolbar, bottom
     * navigation and like-count request. Every later call only snaps to the nearest card, and only
     * on phones.
     */
    private void setupRecyclerView() {
        if (isRecyclerUnset()) {
            // Asks for two recycler heights of extra layout space beyond the viewport, so cards
            // just off screen are already laid out and bound.
            layoutManager = new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false) {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    return recyclerView.getHeight() * 2;
                }
            };

            recyclerView = findViewById(R.id.daily_feed_recyclerview);
            recyclerView.setAdapter(feedAdapter);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(false);
            recyclerView.setClipToPadding(false);
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setSlowFling(!useFastScroll);
            // Without an item animator, inserts and the footer removal apply with no animation.
            recyclerView.setItemAnimator(null);
            snapHelper = new NestedPagerSnapHelper();
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            // Snap attachment and the baseline scroll offset wait 250 ms. Tablets detach any snap
            // helper and scroll freely.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isTablet) {
                        snapHelper.attachToRecyclerView(recyclerView);
                    } else {
                        snapHelper.attachToRecyclerView(null);
                    }
                    scrollOffset = recyclerView.computeVerticalScrollOffset();
                }
            }, 250);

            progressBar = findViewById(R.id.daily_feed_progress_bar);
            progressBar.setVisibility(View.GONE);
            // A single footer view is inflated once and reused by every ProgressViewHolder.
            progressItemView = (LinearLayout) getLayoutInflater().inflate(R.layout.feed_progressbar_item, recyclerView, false);
            setupToolbar();
            setupBottomNavigation();
            subscribeContentUpdates();
        } else {
            if (!getResources().getBoolean(R.bool.isTablet)) {
                snapHelper.snapToTargetExistingView();
            }
        }
    }

    /**
     * The first TextView child found is taken as the toolbar title. It gets the semibold font and
     * a drop-down arrow and opens the date picker, as does the navigation icon.
     */
    private void setupToolbar() {
        appBar = findViewById(R.id.daily_feed_appbar);
        Typeface tf = Typeface.createFromAsset(appContext.getAssets(), "fonts/OpenSans-Semibold.ttf");
        toolbar = findViewById(R.id.daily_feed_toolbar);
        final View.OnClickListener datePickerVisible = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
                CuriosityAnalytics.getInstance(appContext).trackDatePickerClicked();
            }
        };

        for (int i = 0, childCount = toolbar.getChildCount(); i < childCount; ++i) {
            View child = toolbar.getChildAt(i);

            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setTypeface(tf);
                tv.setOnClickListener(datePickerVisible);
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_18dp, 0);
                tv.setCompoundDrawablePadding(appContext.getResources().getDimensionPixelSize(R.dimen.padding_base_h));
                break;
            }
        }
        // The title is set through the handler after 100 ms, using the title from the response
        // that triggered setup.
        handler.sendMessageDelayed(Message.obtain(handler, WHAT_UPDATE_TITLE, feedTitle), 100);
        if (VersionUtils.isPreLollipop()) {
            toolbar.setNavigationIcon(R.drawable.ic_event_white_24dp);
        } else {

            toolbar.setNavigationIcon(R.drawable.ic_feed_date_range);
        }
        toolbar.setNavigationOnClickListener(datePickerVisible);

        // Before Lollipop the navigation icon is tinted light gray with MULTIPLY.
        if (VersionUtils.isPreLollipop()) {
            toolbar.getNavigationIcon().setColorFilter(android.support.v4.content.ContextCompat.getColor(appContext, R.color.lighter_gray), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Requests like counts; the listener ignores the result, so only the request itself happens
     * here.
     */
    private void subscribeContentUpdates() {
        LikesManager.getInstance().fetchTopicLikeCount(new LikesManager.LikeListenerAdapter<ContentApi>() {
            @Override
            public void onTopicCountLoaded(List<ContentApi> topicList, boolean isNewData) {
            }
        });
    }

    private void setupBottomNavigation() {
        // Built once, and later calls, including those from showNoResults, reuse it. The item
        // order matters, because bottomNavListener switches on these indexes.
        if (bottomNavigation == null) {
            BottomNavigation.NavItem dailyItem = new BottomNavigation.NavItem(getString(R.string.daily), R.drawable.logo_mark);
            BottomNavigation.NavItem discoverItem = new BottomNavigation.NavItem(getString(R.string.discover), R.drawable.ic_search_black_36dp);
            BottomNavigation.NavItem profileItem = new BottomNavigation.NavItem("Saved", R.drawable.ic_atom);
            BottomNavigation.NavItem inboxItem = new BottomNavigation.NavItem("Profile", R.drawable.ic_settings_black_36dp);


                bottomNavigation = new BottomNavigation.Builder(getApplicationContext())
                        .setContainer((ViewGroup) findViewById(R.id.bottom_navigation_layout))
                        .setItems(Arrays.asList(
                                dailyItem,
                                discoverItem,
                                profileItem,
                                inboxItem
                        ))
                        .setListener(bottomNavListener)
                        .setSelectedIndex(0) // daily is selected
                        .setDarkTheme(true)
                        .build();
        }
    }

    private final BottomNavigation.OnTabSelectedListener bottomNavListener = new BottomNavigation.OnTabSelectedListener() {
        @Override
        public boolean onTabSelected(int position, boolean wasSelected) {
            // Index 0 is the daily tab itself: it scrolls to the top and returns false. The other
            // tabs open their screens reordered to front and return true.
            switch (position) {
                case 0:
                    handler.sendEmptyMessage(WHAT_SMOOTH_SCROLL);
                    return false;
                case 1: {
                    final Intent discover = new Intent(DailyFeedActivity.this, DiscoverFeedActivity.class);
                    discover.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(discover);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/daily", "discover_page_icon");
                    break;
                }

                case 2: {
                    Intent profile = new Intent(DailyFeedActivity.this, ProfileActivity.class);
                    profile.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(profile);
                    CuriosityAnalytics.getInstance(appContext).trackNavigationClick("/daily", "me_page_icon");
                    break;
                }

                case 3: {
                    final Intent settings = new Intent(DailyFeedActivity.this, PreferencesActivity.class);
                    settings.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(settings);
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Points the selection at today with a zero count, then reloads through the handler; the
     * reload starts at offset zero and so replaces the adapter.
     */
    public void resetToToday() {
        hideBackToToday();
        loadedItemCount = 0;
        selectedDate = DateUtils.getToday();
        selectedDateBoundary = DateUtils.getNextDay(selectedDate);
        selectedDateKey = DateUtils.getDefaultDateFormat().format(selectedDate);
        handler.sendEmptyMessage(WHAT_NOTIFY_DATASET_CHANGED);
    }

    @Override
    public void onClick(View v) {
        // The retry button reloads the first page of the selected date, the offline button opens
        // the profile screen, and the refresh button returns to today.
        switch (v.getId()) {
            case R.id.btn_no_results_tap:
                loadFeedForDate(selectedDate, 0);
                break;
            case R.id.btn_offline_saved_articles:
                Intent profile = new Intent(DailyFeedActivity.this, ProfileActivity.class);
                profile.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(profile);
                break;
            case R.id.daily_feed_refresh_btn:
                resetToToday();
                break;
            default:
                break;
        }
    }

    private void showBackToTodayMessage(CharSequence message) {
        handler.sendMessage(Message.obtain(handler, WHAT_SHOW_BACK_TO_TODAY, message));
    }

    /**
     * Removes any pending show first, so repeated calls keep pushing the appearance back; during
     * continuous scrolling the button appears only 3.5 s after the last call.
     */
    private void showDelayedBackToToday(CharSequence message, long delay){
        handler.removeMessages(WHAT_SHOW_BACK_TO_TODAY);
        handler.sendMessageDelayed(Message.obtain(handler, WHAT_SHOW_BACK_TO_TODAY, message), delay);
    }

    /**
     * CountDownTimer whose finish shows the new-content text on the back-to-today button. It is
     * built with zero duration and interval, and notifyNewContent needs activity to be set before
     * it runs.
     */
    private class NewContentTimer extends CountDownTimer {

        DailyFeedActivity activity;

        protected NewContentTimer() {
            super(0L, 0L);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            notifyNewContent();
        }

        public void notifyNewContent() {
            activity.showBackToTodayMessage(activity.getString(R.string.new_content_available));
        }
    }

    /**
     * Connected once per creation and disconnected in onDestroy.
     */
    private void initFeedWatcher() {
        feedWatcher = new BillingManager(this);
        feedWatcher.connect();
    }


    private void hideBackToToday() {
        handler.sendEmptyMessage(WHAT_HIDE_BACK_TO_TODAY);
    }

    /**
     * Does nothing when no countdown is active; otherwise it cancels the timer and clears the
     * field.
     */
    protected void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Ignored until something has loaded. The picker opens on the selected date. The earliest day
     * allowed is one day after AppConfig.releaseDate, and the latest is now for regular users or
     * one month ahead for admins. Older versions get the holo dark theme and a recolored title
     * found by its system id; newer ones recolor the buttons, which exist only after show.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showDatePicker() {
        if (loadedItemCount == 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        Calendar maxCalendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        DatePickerDialog dialog = null;
        int theme = !VersionUtils.isAboveKitKat()
                ? AlertDialog.THEME_HOLO_DARK
                : R.style.DatePickerDialogStyle_Dark;
        dialog = new DatePickerDialog(
                this,
                theme,
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        // maxCalendar first computes the minimum date and is then replaced for the admin maximum.
        maxCalendar.setTime(AppConfig.releaseDate);
        maxCalendar.add(Calendar.DAY_OF_MONTH, 1);
        dialog.getDatePicker().setMinDate(maxCalendar.getTimeInMillis());
        if (UserManager.getInstance().getCurrentUser() == null || !UserManager.getInstance().getCurrentUser().isAdmin()) {
            dialog.getDatePicker().setMaxDate(new Date().getTime());
        } else {
            maxCalendar = Calendar.getInstance();
            maxCalendar.add(Calendar.MONTH, 1);
            dialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());
        }
        dialog.show();
        if (!VersionUtils.isAboveKitKat()) {
            int titleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView title = dialog.findViewById(titleId);
            if (title != null) {
                title.setTextColor(android.support.v4.content.ContextCompat.getColor(appContext, R.color.light_gray));
            }
        } else {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.LTGRAY);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            // DatePicker months are zero-based, so month + 1 gives the calendar month; for
            // example, month 0 becomes padZero(1). Any exception here, including one from
            // tracking, is swallowed.
            final String dateString = year + "-" + TextFormats.padZero(month + 1) + "-"
                    + TextFormats.padZero(day);
            deepLinkToDigest(dateString);
            CuriosityAnalytics.getInstance(appContext).trackDatePickerSelected(dateString);
        } catch (Exception e) {
        }
    }

    /**
     * Request codes of the share activities, matched in onActivityResult.
     */
    private static final int REQUEST_MESSENGER = 100;
    private static final int REQUEST_WHATSAPP = 101;
    private static final int REQUEST_TWITTER = 102;
    /**
     * Message codes handled by the switch in the handler created in onCreate.
     */
    private static final int WHAT_NOTIFY_DATASET_CHANGED = 0;
    private static final int WHAT_UPDATE_TITLE = 1;
    private static final int WHAT_SCROLL_TO_POSITION = 2;
    private static final int WHAT_SMOOTH_SCROLL = 3;
    private static final int WHAT_SHOW_BACK_TO_TODAY = 4;
    private static final int WHAT_HIDE_BACK_TO_TODAY = 5;

    /**
     * A view is tracked only for topics and only after the card stays current for one second; each
     * newly opened card cancels the previous pending track. The key, position and section position
     * form a tracking key, so reopening the same card does not track it again.
     */
    private final MemeCardHolder.MemeCardListener contentClickListener = new MemeCardHolder.MemeCardListener() {

        private final Handler delayHandler = new Handler();
        private String lastKey = null;

        @Override
        public void onMemeOpened(ContentApi content, final String key, final int sectionPosition, final int position) {
            final String trackingKey = key + ":" + position + ":" + sectionPosition;
            if (content.isType("topic") && !trackingKey.equals(lastKey)) {
                delayHandler.removeCallbacksAndMessages(null);
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CuriosityAnalytics.getInstance(appContext).trackDailyFeedViewed(key, content, "/daily", sectionPosition, position);
                    }
                }, 1000);
                lastKey = trackingKey;
            }
        }

        @Override
        public void onTopicOpened(TopicApi topic, String key, int sectionPosition, int position) {
            CuriosityAnalytics.getInstance(appContext).trackDailyFeedClicked(key, topic, "/daily", sectionPosition, position);
            ContentRepository repo = ContentRepository.getInstance(appContext);
            Intent topicIntent = repo.buildTopicIntentForContent(topic, key, sectionPosition);
            startActivity(topicIntent);
        }

        @Override
        public void onSmarterToggled(TopicApi topic, String key, int sectionPosition, int position) {
        }

        @Override
        public void onShareRequested(TopicApi topic, String key, int sectionPosition, int position) {
            // Sharing needs a network. The tapped item is remembered weakly for shareResult, and
            // the chooser gets the callback manager so results come back through onActivityResult.
            if (NetworkUtils.isNetworkAvailable(appContext)) {
                if (lastTappedContent != null) {
                    lastTappedContent.clear();
                    lastTappedContent = null;
                }
                lastTappedContent = new WeakReference<ContentApi>(topic);
                final String imageKey = ImageLoader.keyFor("card", topic);
                // The path encodes section and position; for example, section 2 and position 5
                // give /daily/offset/2/5.
                final String feedPath = "/daily/offset/" + sectionPosition + "/" + position;
                final UserApi user = UserManager.getInstance().getCurrentUser();
                ShareUtils.showShareChooser(DailyFeedActivity.this.getSupportFragmentManager(), topic, imageKey, user, feedPath, "digest", sectionPosition)
                        .setCallback(callbackManager);
                CuriosityAnalytics.getInstance(appContext).trackContentShared(topic, "digest", sectionPosition);
            } else {
                Toast.makeText(appContext, R.string.not_allowed_while_offline, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * One listener is shared by the recycler and the adapter, which registers fragments and cards
     * with it as observers.
     */
    private final FeedScrollListener scrollListener = new FeedScrollListener();

    private final Runnable loadPreviousDayRunnable = new Runnable() {
        @Override
        public void run() {
            // Loads up to four earlier days at once and prepends them to the feed.
            int days = Math.min(4, daysOffset);
            // Example: daysOffset 6 gives days 4 and offset 2, negated to -2, so the load uses
            // DateUtils.getDateOffset(today, -2) with limit 40. daysOffset 3 gives days 3 and
            // offset 0, so it uses today with limit 30.
            int offset = daysOffset - days;
            offset = offset < 1 ? 0 : -offset;
            Date date = DateUtils.getDateOffset(DateUtils.getToday(), offset);
            // selectedDate moves to that date, so isToday and canFetchPreviousDay now refer to the
            // earliest loaded day.
            selectedDate = date;
            loadFeed(date, 0, days * 10, true);
        }
    };

    /**
     * Tracks the first visible position, triggers loading in both directions, keeps the toolbar
     * title on the current section, and pushes the visible frame to observers after each scroll.
     */
    private class FeedScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Observers receive the on-screen frame on every scroll; the concurrent queue allows binds
         * to add or remove observers while it is being iterated.
         */
        final ConcurrentLinkedQueue<Observer> observers;
        String currentSectionTitle = "";

        volatile int firstVisiblePosition = 0;
        volatile boolean scrollingDown = false;

        public FeedScrollListener() {
            observers = new ConcurrentLinkedQueue<>();
        }

        public int getPosition() {
            return firstVisiblePosition;
        }

        public void setPosition(int position) {
            firstVisiblePosition = position;
        }

        /**
         * Returns false for an observer that is already registered, so repeated binds do not
         * deliver duplicate updates.
         */
        public boolean addObserver(Observer observer) {
            final boolean contains = observers.contains(observer);
            if (contains) {
                return false;
            } else {
                return observers.add(observer);
            }
        }

        public boolean removeObserver(Observer observer) {
            return observers.remove(observer);
        }

        /**
         * Reads the item one below the first visible one. When that item has a non-empty section
         * title different from the current one, the toolbar switches to it after 100 ms, replacing
         * any pending title change.
         */
        public synchronized void updateSectionTitle() {
            final int adjustedPosition = firstVisiblePosition + 1;
            final ContentApi.ContentItem contentItem = feedAdapter.getItem(adjustedPosition);
            if (contentItem != null && !TextUtils.isEmpty(contentItem.sectionTitle)
                    && !currentSectionTitle.equals(contentItem.sectionTitle)) {
                handler.removeMessages(WHAT_UPDATE_TITLE);
                handler.sendMessageDelayed(Message.obtain(handler, WHAT_UPDATE_TITLE, contentItem.sectionTitle), 100);
                currentSectionTitle = contentItem.sectionTitle;
            }
        }

        /**
         * When scrolling stops exactly at the baseline offset captured after setup, the toolbar
         * goes back to the feed title.
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            final int scrollOffset = DailyFeedActivity.this.recyclerView.computeVerticalScrollOffset();
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (scrollOffset == DailyFeedActivity.this.scrollOffset) {
                    handler.removeMessages(WHAT_UPDATE_TITLE);
                    handler.sendMessageDelayed(Message.obtain(handler, WHAT_UPDATE_TITLE, feedTitle), 100);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // This local shadows the field; the field keeps the last accepted position.
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            scrollingDown = dy > 0;
            if (scrollingDown) {
                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();
                // Scrolling down with more to load calls reloadFeed once the last visible index
                // reaches the footer. Example: 3 visible from index 6 with 10 in total gives 9 >=
                // 9.
                if (endReached) {
                    // nothing more to load
                } else if ((visibleItemCount + (firstVisiblePosition)) >= totalItemCount - 1
                        && !loading.get()) {
                    reloadFeed();
                }
                snapHelper.setScrollDirection(1);
            } else {
                snapHelper.setScrollDirection(0);
                // Scrolling up back to the baseline offset schedules a fetch of earlier days 250
                // ms later and replaces any pending one, so a burst of scroll events triggers a
                // single load.
                final int scrollOffset = DailyFeedActivity.this.recyclerView.computeVerticalScrollOffset();
                if (canFetchPreviousDay() && scrollOffset == DailyFeedActivity.this.scrollOffset) {
                    handler.removeCallbacks(loadPreviousDayRunnable);
                    handler.postDelayed(loadPreviousDayRunnable, 250);
                }
            }

            // The field moves only forward while scrolling down and only backward while scrolling
            // up, so small opposite jitter does not shift it.
            if ((firstVisiblePosition != this.firstVisiblePosition
                    && this.scrollingDown && firstVisiblePosition > this.firstVisiblePosition)
                    || (!this.scrollingDown && firstVisiblePosition < this.firstVisiblePosition)) {
                setPosition(firstVisiblePosition);
            }
            // Any scroll hides a visible back-to-today button. While the button is hidden and an
            // earlier day is shown, it is rescheduled to appear 3.5 s after the last scroll.
            if (DailyFeedActivity.this.refreshButton.getVisibility() == View.VISIBLE) {
                hideBackToToday();
            } else if (!isToday()) {
                showDelayedBackToToday(getString(R.string.back_to_today), 3500L);
            }
            updateSectionTitle();
            // The frame runs from below the app bar to the recycler bottom, with zero left and
            // right, and is sent as the update argument.
            Rect parentFrame = new Rect(0, recyclerView.getTop() + appBar.getHeight(), 0, recyclerView.getBottom());
            final Iterator<Observer> iterator = observers.iterator();
            while (iterator.hasNext()) {
                Observer o = iterator.next();
                o.update(null, parentFrame);
            }
        }
    }

    /**
     * Holds the flattened feed items plus an optional progress footer, with stable ids. Section,
     * featured, grid and ad rows are rendered by fragments cached by adapter position in
     * fragmentCache, added without a container and pointed at the holder's views.
     */
    class FeedAdapter extends RecyclerView.Adapter {

        /**
         * Ids start above 1 because nextUniqueId pre-increments, leaving 1 for the footer id in
         * getItemId.
         */
        private final long initialUniqueId = 1;
        private long uniqueIdCounter = initialUniqueId;

        /**
         * View type codes returned by getItemViewType and consumed by createHolder.
         */
        public final int TYPE_DEFAULT = 0;
        public final int TYPE_SECTION_TITLE = 1;
        public final int TYPE_MEME_CARD = 2;
        public final int TYPE_FEATURED = 3;
        public final int TYPE_GRID = 4;
        public final int TYPE_EMBEDDED_AD = 5;
        public final int TYPE_PROGRESS = 6;
        public final int TYPE_NATIVO = 7;
        public final int TYPE_ZERGNET = 8;
        public final int TYPE_NATIVO_VIDEO = 9;


        /**
         * Copy-on-write list: each add copies the array, and every read sees a complete snapshot.
         */
        private final CopyOnWriteArrayList<ContentApi.ContentItem> items;
        private final Context context;

        public FeedAdapter(Context context) {
            items = new CopyOnWriteArrayList<>();
            this.context = context;
            setHasStableIds(true);
        }

        private long nextUniqueId() {
            return ++uniqueIdCounter;
        }

        /**
         * Drops cached fragments, all scroll observers and the items, and zeroes loadedItemCount
         * without notifying; loadFeed replaces the adapter right after.
         */
        public void clearFeed() {
            fragmentCache.clear();
            scrollListener.observers.clear();
            items.clear();
            loadedItemCount = 0;
        }

        /**
         * The first pass tags each non-section item with the title of the nearest earlier
         * embedded_section in this batch, or an empty title before the first. The second pass
         * drops invisible items, expands digest groups into their inner items, which take the
         * group's iso_date, and gives every kept item a fresh id. For example, a digest group with
         * three inner items adds three rows.
         */
        public synchronized void addItems(List<ContentApi.ContentItem> data) {
            final int prevLength = items.size();
            String currentSection = "";
            for (ContentApi.ContentItem item : data) {
                if ("embedded_section".equals(item.contentType)) {
                    currentSection = item.getTitle();
                } else {
                    item.sectionTitle = currentSection;
                }
            }
            List<ContentApi.ContentItem> groupedItems = new ArrayList<>();
            for (ContentApi.ContentItem item : data) {
                if (item.contentType.equals("invisible")) {
                    // invisible items are skipped
                } else if ("content_group".equals(item.contentType)
                        && "digest".equals(((ContentGroupApi) item.content).groupConfig.theme)) {
                    for (ContentApi.ContentItem inner : ((ContentGroupApi) item.content).contentItems) {
                        inner.iso_date = item.iso_date;
                        inner.unique_id = nextUniqueId();
                        groupedItems.add(inner);
                    }
                } else {
                    item.unique_id = nextUniqueId();
                    groupedItems.add(item);
                }
            }
            // A previous-day load inserts at the top; otherwise items go after the existing ones,
            // with a matching range notification.
            if (DailyFeedActivity.this.replacingFeed) {
                items.addAll(0, groupedItems);
                notifyItemRangeInserted(0, groupedItems.size());
            } else {
                items.addAll(groupedItems);
                notifyItemRangeInserted(prevLength, groupedItems.size());
            }
        }

        /**
         * The footer sits at index items.size() and exists only while more can load and items are
         * present.
         */
        private boolean isLoadingFooter(int position) {
            final int itemCount = items.size();
            return !DailyFeedActivity.this.endReached && itemCount > 0 && position >= itemCount;
        }

        /**
         * Returns null for the footer and for any index past the items, such as the position + 1
         * lookup in updateSectionTitle on the last row.
         */
        public synchronized ContentApi.ContentItem getItem(int position) {
            if (isLoadingFooter(position) || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The footer and any position out of range get id 1, which no item ever gets.
            if (position < items.size()) {
                ContentApi.ContentItem item = getItem(position);
                return item.unique_id;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            final int itemCount = items.size();
            // Example: 10 items with more expected gives 11; after endReached, or with no items,
            // it is the plain size.
            return !DailyFeedActivity.this.endReached && itemCount > 0 ? itemCount + 1 : itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (isLoadingFooter(position)) {
                return TYPE_PROGRESS;
            }
            final ContentApi.ContentItem item = getItem(position);
            String type = item != null ? item.contentType : "";

            switch (type) {
                case "embedded_section":
                    // A section item at the top of the feed uses the plain layout instead of the
                    // title row.
                    return position == 0 ? TYPE_DEFAULT : TYPE_SECTION_TITLE;
                case "topic":
                    return TYPE_MEME_CARD;
                // Digest groups that reach here render as meme cards, onboarding groups use the
                // grid, and all other themes use the featured fragment.
                case "content_group": {
                    final String theme = ((ContentGroupApi) item.content).groupConfig.theme;
                    if ("digest".equals(theme)) {
                        return TYPE_MEME_CARD;
                    } else if ("onboarding".equals(theme)) {
                        return TYPE_GRID;
                    }
                    return TYPE_FEATURED;
                }
                case "dfp_ad":
                    return TYPE_EMBEDDED_AD;
                case "zergnet_ad":
                    return TYPE_ZERGNET;
                // When the enabled check is false, this case falls through to the next one, whose
                // identical check also fails, so the item gets TYPE_DEFAULT.
                case "nativo_ad":
                    if (NativoUtils.isNativoEnabled()) {
                        return TYPE_NATIVO;
                    }
                case "nativo_sm_ad":
                    if (NativoUtils.isNativoEnabled()) {
                        return TYPE_NATIVO_VIDEO;
                    }
                default:
                    return TYPE_DEFAULT;
            }
        }

        /**
         * Skips the footer, missing items and a destroyed activity. onBind runs only for a new
         * holder or one moved to another position, so rebinding the same position does not redo
         * fragment transactions.
         */
        public void bindItem(FeedAdapter.ContentViewHolder holder, int position) {
            if (isLoadingFooter(position)) {
                return;
            }

            final ContentApi.ContentItem item = getItem(position);
            if (item == null || isDestroyed()) {
                return;
            }
            holder.bind(item, position);
            if (holder.needsBind) {
                holder.onBind();
                holder.needsBind = false;
            }

        }

        private boolean isNativeViewType(int viewType) {
            int[] types = new int[]{
            TYPE_EMBEDDED_AD,
            TYPE_NATIVO,
            TYPE_NATIVO_VIDEO,
            TYPE_ZERGNET};
            return ArrayUtils.contains(types, viewType);
        }

        /**
         * For subscribed users every ad view type gets the plain item layout, whose bind does
         * nothing, so no ad fragment is attached. Other types inflate their own layout, and the
         * footer reuses the single progress view.
         */
        public ContentViewHolder createHolder(ViewGroup parent, int viewType) {
            UserApi user = UserManager.getInstance().getCurrentUser();
            if (isNativeViewType(viewType) && user != null && user.isSubscribed()) {
                ViewGroup item = (ViewGroup) LayoutInflater.from(DailyFeedActivity.this).inflate(R.layout.feed_daily_item_fragment, parent, false);
                return new ContentViewHolder(item);
            }
            switch (viewType) {
                case TYPE_MEME_CARD: {
                    final MemeCardHolder memeCardHolder = new MemeCardHolder(parent);
                    return new FeedItemViewHolder(memeCardHolder.getCard(), memeCardHolder);
                }
                case TYPE_SECTION_TITLE:
                    View titleView = getLayoutInflater().inflate(R.layout.feed_section_title_fragment, parent, false);
                    return new SectionTitleViewHolder(titleView);
                case TYPE_FEATURED:
                    View v = getLayoutInflater().inflate(R.layout.feed_featured_fragment, parent, false);
                    return new FeaturedViewHolder(v);
                case TYPE_GRID:
                    View gridView = getLayoutInflater().inflate(R.layout.feed_grid_fragment, parent, false);
                    return new GridViewHolder(gridView);
                case TYPE_EMBEDDED_AD:
                    View adView = getLayoutInflater().inflate(R.layout.feed_adview_fragment, parent, false);
                    return new EmbeddedAdViewHolder(adView);
                case TYPE_NATIVO_VIDEO:
                case TYPE_NATIVO:
                    View nativoView = getLayoutInflater().inflate(R.layout.feed_nativo_fragment, parent, false);
                    return new NativoAdViewHolder(nativoView);
                case TYPE_ZERGNET:
                    View zergnetView = getLayoutInflater().inflate(R.layout.zergnet_feed_fragment, parent, false);
                    return new ZergnetAdViewHolder(zergnetView);
                case TYPE_PROGRESS:
                    return new ProgressViewHolder(progressItemView);
                default: {
                    ViewGroup item = (ViewGroup) LayoutInflater.from(DailyFeedActivity.this).inflate(R.layout.feed_daily_item_fragment, parent, false);
                    return new ContentViewHolder(item);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FeedAdapter.ContentViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * bind records the item and position and sets needsBind when the position changed;
         * subclasses render in onBind. boundPosition starts at -1, so the first bind always
         * renders.
         */
        private class ContentViewHolder<T> extends RecyclerView.ViewHolder {

            public int boundPosition;
            public boolean needsBind;
            public ContentApi.ContentItem contentItem;
            public ViewGroup container;
            public T fragment;

            public ContentViewHolder(View itemView) {
                super(itemView);
                container = (ViewGroup) itemView;
                needsBind = true;
                boundPosition = -1;
            }

            public void bind(ContentApi.ContentItem item, int position) {
                needsBind = boundPosition != position;
                contentItem = item;
                boundPosition = position;
            }

            public void onBind() {
            }
        }

        private class SectionTitleViewHolder extends ContentViewHolder<FeedSectionTitleFragment> {

            public android.widget.TextView titleView;
            public android.widget.TextView subtitleView;

            public SectionTitleViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.feed_section_title_layout);
                subtitleView = (TextView) itemView.findViewById(R.id.feed_section_subtitle_layout);
            }

            @Override
            public void onBind() {
                // Empty title or subtitle rows are hidden, so no blank line remains.
                if (!TextUtils.isEmpty(contentItem.getTitle())) {
                    titleView.setText(contentItem.getTitle());
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(contentItem.getSubTitle())) {
                    subtitleView.setText(contentItem.getSubTitle());
                    subtitleView.setVisibility(View.VISIBLE);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        }

        private class FeaturedViewHolder extends ContentViewHolder<TopicFeedFragment> {

            TopicFeedFragment.SectionHolder sectionHolder;

            FeaturedViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Reuses the fragment cached for this position or creates one. A different fragment
             * shown earlier by this holder is removed synchronously and stops getting scroll
             * updates. The fragment is then pointed at this holder's views, registered as an
             * observer, and removed and added under a position tag in one transaction.
             * executePendingTransactions applies this before the bind returns.
             */
            @Override
            public void onBind() {
                TopicFeedFragment fragment;
                BaseFeedFragment cachedFragment = fragmentCache.get(boundPosition);
                if (cachedFragment == null) {
                    fragment = TopicFeedFragment.newInstance(
                            (ContentGroupApi) contentItem.content,
                            contentItem.getTitle(),
                            contentItem.getSubTitle(),
                            "daily",
                            boundPosition);
                    fragment.setListener(featuredClickListener);
                    fragmentCache.put(boundPosition, fragment);
                } else {
                    fragment = (TopicFeedFragment) cachedFragment;
                }
                android.support.v4.app.FragmentManager manager = DailyFeedActivity.this.getSupportFragmentManager();
                if (this.fragment != null && !this.fragment.equals(fragment)) {
                    manager.beginTransaction().remove(this.fragment).commitAllowingStateLoss();
                    manager.executePendingTransactions();
                    scrollListener.removeObserver(this.fragment);
                }
                this.fragment = fragment;
                if (sectionHolder == null) {
                    sectionHolder = new TopicFeedFragment.SectionHolder(container, null);
                }
                this.fragment.setSectionHolder(sectionHolder);
                scrollListener.addObserver(this.fragment);
                manager.beginTransaction().remove(this.fragment).add(this.fragment, TopicFeedFragment.TAG + ":" + boundPosition).commitAllowingStateLoss();
                manager.executePendingTransactions();
            }
        }

        private class GridViewHolder extends ContentViewHolder<FeedGridFragment> {

            FeedGridFragment.FeedGridViews gridViews;

            GridViewHolder(View view) {
                super(view);
            }

            /**
             * Follows the featured holder's steps, but the grid fragment is not registered as a
             * scroll observer.
             */
            @Override
            public void onBind() {
                FeedGridFragment gridFragment;
                BaseFeedFragment cachedFrag = fragmentCache.get(boundPosition);
                if (cachedFrag == null) {
                    gridFragment = FeedGridFragment.newInstance(
                            (ContentGroupApi) contentItem.content,
                            "/daily");
                    final int sectionPosition = boundPosition;
                    gridFragment.setListener(new FeedGridFragment.FeedItemListener() {
                        @Override
                        public void onTopicSelected(ContentApi item, String ref, int position) {
                            featuredClickListener.onItemShared(item, sectionPosition, position);
                        }
                    });
                    fragmentCache.put(boundPosition, gridFragment);
                } else {
                    gridFragment = (FeedGridFragment) cachedFrag;
                }
                android.support.v4.app.FragmentManager manager = DailyFeedActivity.this.getSupportFragmentManager();
                if (fragment != null && !fragment.equals(gridFragment)) {
                    manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                    manager.executePendingTransactions();
                }
                fragment = gridFragment;
                if (gridViews == null) {
                    gridViews = new FeedGridFragment.FeedGridViews(container);
                }
                fragment.setViews(gridViews);
                manager.beginTransaction().remove(fragment)
                        .add(fragment, FeedGridFragment.TAG + ":" + boundPosition)
                        .commitAllowingStateLoss();
                manager.executePendingTransactions();
            }
        }

        private class EmbeddedAdViewHolder extends ContentViewHolder<EmbeddedAdFragment> {

            EmbeddedAdFragment.AdViewHolder adHolder;

            public EmbeddedAdViewHolder(View view) {
                super(view);
            }

            @Override
            public void onBind() {
                // Unlike the content holders, any previous fragment is removed even when it is the
                // one cached for this position, and it is then re-added with reordering allowed.
                EmbeddedAdFragment adFragment;
                BaseFeedFragment cachedFrag = fragmentCache.get(boundPosition);
                if (cachedFrag == null) {
                    adFragment = EmbeddedAdFragment.newInstance(
                            (EmbeddedAdApi) contentItem.content,
                            contentItem.getTitle(),
                            contentItem.getSubTitle(),
                            boundPosition);
                    fragmentCache.put(boundPosition, adFragment);
                } else {
                    adFragment = (EmbeddedAdFragment) cachedFrag;
                }
                android.support.v4.app.FragmentManager manager = DailyFeedActivity.this.getSupportFragmentManager();
                if (fragment != null) {
                    manager.beginTransaction().remove((Fragment) fragment).commitAllowingStateLoss();
                    manager.executePendingTransactions();
                }
                fragment = adFragment;
                if (adHolder == null) {
                    adHolder = new EmbeddedAdFragment.AdViewHolder(container);
                }
                fragment.setHolder(adHolder);
                manager.beginTransaction().remove((Fragment) fragment).add((Fragment) fragment,
                        EmbeddedAdFragment.TAG + ":" + boundPosition).setReorderingAllowed(true).commitAllowingStateLoss();
                manager.executePendingTransactions();
            }
        }

        private class NativoAdViewHolder extends ContentViewHolder<NativoFeedFragment> {

            NativoFeedFragment.NativoHolder nativoHolder;

            public NativoAdViewHolder(View view) {
                super(view);
            }

            @Override
            public void onBind() {
                NativoFeedFragment nativoFragment;
                BaseFeedFragment cached = fragmentCache.get(boundPosition);
                if (cached == null) {
                    nativoFragment = NativoFeedFragment.newInstance(
                            (NativoAdApi) contentItem.content,
                            contentItem.getTitle(),
                            contentItem.getSubTitle(),
                            boundPosition);
                    fragmentCache.put(boundPosition, nativoFragment);
                } else {
                    nativoFragment = (NativoFeedFragment) cached;
                }
                android.support.v4.app.FragmentManager manager = DailyFeedActivity.this.getSupportFragmentManager();
                if (fragment != null) {
                    manager.beginTransaction().remove((Fragment) fragment).commitAllowingStateLoss();
                    manager.executePendingTransactions();
                }
                fragment = nativoFragment;
                // The holder views are built once, with the ad content of the first bind, and
                // reused for every later ad bound here.
                if (nativoHolder == null) {
                    nativoHolder = new NativoFeedFragment.NativoHolder(container,
                            (NativoAdApi) contentItem.content);
                }
                fragment.setHolder(nativoHolder);
                manager.beginTransaction().remove(fragment).add((Fragment) fragment, NativoFeedFragment.TAG + ":" + boundPosition)
                        .setReorderingAllowed(true).commitAllowingStateLoss();
                manager.executePendingTransactions();
            }
        }

        private class ZergnetAdViewHolder extends ContentViewHolder<ZergnetFeedFragment> {

            ZergnetFeedFragment.ZergnetHolder zergnetHolder;

            public ZergnetAdViewHolder(View view) {
                super(view);
            }

            @Override
            public void onBind() {
                // Same remove-then-add steps as the other ad holders, tagged by position.
                ZergnetFeedFragment zergnetFragment;
                BaseFeedFragment cached = fragmentCache.get(boundPosition);
                if (cached == null) {
                    zergnetFragment = ZergnetFeedFragment.newInstance(
                            (ZergnetAdApi) contentItem.content,
                            contentItem.getTitle(),
                            contentItem.getSubTitle(),
                            boundPosition);
                    fragmentCache.put(boundPosition, zergnetFragment);
                } else {
                    zergnetFragment = (ZergnetFeedFragment) cached;
                }
                android.support.v4.app.FragmentManager manager = DailyFeedActivity.this.getSupportFragmentManager();
                if (fragment != null) {
                    manager.beginTransaction().remove((Fragment) fragment).commitAllowingStateLoss();
                    manager.executePendingTransactions();
                }
                fragment = zergnetFragment;
                if (zergnetHolder == null) {
                    zergnetHolder = new ZergnetFeedFragment.ZergnetHolder(container);
                }
                fragment.setHolder(zergnetHolder);
                manager.beginTransaction().remove(fragment).add(fragment,
                        ZergnetFeedFragment.TAG + ":" + boundPosition).setReorderingAllowed(true).commitAllowingStateLoss();
                manager.executePendingTransactions();
            }
        }

        private class FeedItemViewHolder extends ContentViewHolder<MemeCardHolder> {

            MemeCardHolder memeCard;

            FeedItemViewHolder(View itemView, MemeCardHolder memeCard) {
                // The card is registered as a scroll observer once, at creation; clearFeed drops
                // it together with the old adapter.
                super(itemView);
                this.memeCard = memeCard;
                this.memeCard.setListener(contentClickListener);
                scrollListener.addObserver(memeCard);
            }

            @Override
            public void onBind() {
                memeCard.bind(contentItem, boundPosition);
            }
        }

        /**
         * Shows the shared footer view; onBind is the base no-op.
         */
        private class ProgressViewHolder extends ContentViewHolder<Fragment> {
            public ProgressViewHolder(View view) {
                super(view);
            }
        }
    }

    /**
     * Fragments keyed by adapter position; the cache is cleared whenever positions stop matching,
     * either on a fresh feed or on a prepend.
     */
    final SparseArray<BaseFeedFragment> fragmentCache = new SparseArray<>();

    /**
     * Opens and shares work as in the meme card listener. Views are tracked after one second,
     * keyed on section and position; both keys start at -1, so the first view always schedules a
     * track.
     */
    final TopicFeedFragment.FeedFragmentListener featuredClickListener = new TopicFeedFragment.FeedFragmentListener() {

        private final Handler delayHandler = new Handler();
        private int lastKey = -1;
        private int lastSectionKey = -1;

        @Override
        public void onItemOpened(ContentApi topic, int sectionPosition, int position) {
            // The topic's slug serves as the tracking key, and no key goes into the intent.
            CuriosityAnalytics.getInstance(appContext).trackDailyFeedClicked(topic.slug, topic, "/daily", sectionPosition, position);
            ContentRepository repo = ContentRepository.getInstance(appContext);
            Intent topicIntent = repo.buildTopicIntentForContent(topic, null, sectionPosition);
            startActivity(topicIntent);
        }

        @Override
        public void onItemShared(ContentApi topic, int sectionPosition, int position) {
            if (NetworkUtils.isNetworkAvailable(appContext)) {
                if (lastTappedContent != null) {
                    lastTappedContent.clear();
                    lastTappedContent = null;
                }
                lastTappedContent = new WeakReference<ContentApi>(topic);
                final String imageKey = ImageLoader.keyFor("card", topic);
                final String feedPath = "/daily/offset/" + sectionPosition + "/" + position;
                final UserApi user = UserManager.getInstance().getCurrentUser();
                ShareUtils.showShareChooser(DailyFeedActivity.this.getSupportFragmentManager(), topic, imageKey, user, feedPath, "digest", sectionPosition)
                        .setCallback(callbackManager);
                CuriosityAnalytics.getInstance(appContext).trackContentShared(topic, "digest", sectionPosition);
            } else {
                Toast.makeText(appContext, R.string.not_allowed_while_offline, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onItemSaved(ContentApi topic, int sectionPosition, int position) {
        }

        @Override
        public void onItemViewed(ContentApi content, int sectionPosition, int position) {
            final int actionKey = position;
            // A change in either position or section cancels the pending track and schedules a new
            // one; repeating the same pair does nothing.
            if (lastKey != actionKey || lastSectionKey != sectionPosition) {
                delayHandler.removeCallbacksAndMessages(null);
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CuriosityAnalytics
                                .getInstance(appContext)
                                .trackDailyFeedViewed(content.slug, content, "/daily", sectionPosition, position);
                    }
                }, 1000);
                lastKey = actionKey;
                lastSectionKey = sectionPosition;
            }
        }

    };
}
