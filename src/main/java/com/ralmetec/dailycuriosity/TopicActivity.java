/*
 * Shows one topic or video as a scrolling detail screen built from fragment modules. onCreate
 * reads the theme and listening preferences and the intent's topic or video key. It then either
 * takes a saved topic when offline or fetches the content on the background executor, and
 * populateViews builds the bottom ad, header, module list and text-to-speech service in that
 * order. Most modules receive modules.size() as their index, so that index equals their position
 * in modules; the video callbacks rely on this to find the current player with modules.get and its
 * facts module by tag. The current player is held in videoModule under videoLock, and
 * syncVideoPosition keeps the video container lined up with the player's place in the scroll view.
 * Header, campaign and description texts are queued in ttsQueue and handed to the bound
 * TextToSpeechService once it connects.
 */
package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.AppBarLayout.OnOffsetChangedListener;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetec.dailycuriosity.detail.ActionBarFragment;
import com.ralmetec.dailycuriosity.detail.AdFragment;
import com.ralmetec.dailycuriosity.detail.BaseDetailFragment;
import com.ralmetec.dailycuriosity.detail.BaseVideoFragment;
import com.ralmetec.dailycuriosity.detail.BylineFragment;
import com.ralmetec.dailycuriosity.detail.DetailDescriptionFragment;
import com.ralmetec.dailycuriosity.detail.DetailFactsFragment;
import com.ralmetec.dailycuriosity.detail.DetailMemeFragment;
import com.ralmetec.dailycuriosity.detail.DetailNativoAdFragment;
import com.ralmetec.dailycuriosity.detail.DetailPromotedTopicFragment;
import com.ralmetec.dailycuriosity.detail.DetailReferencesFragment;
import com.ralmetec.dailycuriosity.detail.DetailRelatedTagsFragment;
import com.ralmetec.dailycuriosity.detail.EmbeddedAdFragment;
import com.ralmetec.dailycuriosity.detail.EmbeddedWebViewFragment;
import com.ralmetec.dailycuriosity.detail.EndCardFragment;
import com.ralmetec.dailycuriosity.detail.ExpertQaFragment;
import com.ralmetec.dailycuriosity.detail.GenericVideoFragment;
import com.ralmetec.dailycuriosity.detail.GraphicFragment;
import com.ralmetec.dailycuriosity.detail.RelatedTopicsFragment;
import com.ralmetec.dailycuriosity.detail.RelatedVideosFragment;
import com.ralmetec.dailycuriosity.detail.SectionFragment;
import com.ralmetec.dailycuriosity.detail.YouTubeVideoFragment;
import com.ralmetec.dailycuriosity.detail.ZergnetAdFragment;
import com.ralmetec.dailycuriosity.model.client.CampaignApi;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.EmbeddedAdApi;
import com.ralmetec.dailycuriosity.model.client.NativoAdApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.model.client.ZergnetAd;
import com.ralmetec.dailycuriosity.model.client.ZergnetAdApi;
import com.ralmetec.dailycuriosity.tts.TextToSpeechService;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.NativoUtils;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.ShareUtils;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.util.ZergnetAds;
import com.ralmetec.dailycuriosity.view.ObservableNestedScrollView;
import com.ralmetec.dailycuriosity.view.SmarterButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is itself the listener for its module fragments (facts, references, related videos,
 * end card, player state), for the Zergnet download task and for the like button, so all of those
 * events arrive in the methods below and act on the shared modules list and videoModule.
 */
public class TopicActivity extends android.support.v7.app.AppCompatActivity implements
        OnClickListener,
        DetailFactsFragment.OnFactClickedListener,
        DetailReferencesFragment.OnReferenceClickedListener,
        RelatedVideosFragment.RelatedVideoClickListener,
        EndCardFragment.EndCardListener,
        BaseVideoFragment.PlayerStateListener,
        ZergnetAds.ZergnetAdTask.ZergnetAdListener,
        SmarterButton.OnCountClickListener
{
    public static final String TAG = "TopicActivity";

    /**
     * Utterances for the TTS service, in the order the header, brand logo and modules add them. A
     * copy-on-write list lets it be iterated while more text is appended; onDestroy clears it.
     */
    private final CopyOnWriteArrayList<TextToSpeechService.Utterance> ttsQueue = new CopyOnWriteArrayList<>();
    /**
     * Created on the thread that builds the activity. The hero resize, TTS start and video
     * progress tasks are posted here and later cancelled by the same Runnable reference, so each
     * must stay a single field instance.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Guards reads and swaps of videoModule in the back, configuration, seek, fact and click
     * handlers.
     */
    private final Object videoLock = new Object();

    private Context context;
    private NetworkUtils.OfflineSnackbarReceiver connectivityReceiver;
    private com.facebook.CallbackManager callbackManager;
    private MediaControllerCompat.Callback mediaCallback;
    private ServiceConnection ttsConnection;
    private PendingIntent ttsPendingIntent;
    private PublisherAdView bottomAdView;
    private LinearLayout bottomAdLayout;
    private TextToSpeechService ttsService;

    /**
     * 0 selects the light theme and 1 the dark one; the value is also given to each module through
     * setDisplayMode and chooses the toolbar and background colors.
     */
    private int themeMode;
    /**
     * Stays false before Lollipop whatever the preference says; when false, setupTtsService binds
     * nothing and the listen button never appears.
     */
    private boolean listeningEnabled;
    /**
     * isoDate and index come from the launching intent (index defaults to 0) and are only passed
     * on to analytics and share calls.
     */
    private String isoDate;
    private int index;

    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private FloatingActionButton ttsFab;
    private LinearLayout shareBar;
    private Toolbar toolbar;

    private ProgressBar progressBar;
    private ObservableNestedScrollView modulesScrollView;
    private FrameLayout videoContainer;

    /**
     * Every module fragment in the order it was added. Indexes handed to modules.get by player
     * callbacks must be positions in this list, so entries must not be removed or reordered.
     */
    private List<BaseDetailFragment> modules;
    private ContentApi content;
    /**
     * Volatile because toggleTtsPlayback, progressTask, findFactsModule and the player callbacks
     * read it without taking videoLock.
     */
    private volatile BaseVideoFragment videoModule;
    /**
     * -1 marks the collapsible range as not yet measured; appBarOffsetListener fills it in once on
     * its first call.
     */
    private int appBarHeight = -1;
    /**
     * 3 means the header has no hero image and 2 that a hero bitmap was shown. setupBrandLogo
     * picks its logo variant from it and it is passed to the header tags module.
     */
    private int headerState;

    /**
     * zergnetTracker downloads the Zergnet ad payload and calls back onAdsLoaded; zergnetModule is
     * the ad fragment that receives the result, and it is null until setupModules meets a Zergnet
     * item.
     */
    private ZergnetAds.ZergnetFragment zergnetTracker;
    private ZergnetAdFragment zergnetModule;

    // Expands the app bar when the modules are flung back up to the top
    private final ObservableNestedScrollView.ScrollListener scrollUpListener = new ObservableNestedScrollView.ScrollListener()
    {
        @Override
        public void onScrolled(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
        {
            // Scroll positions fall as the content moves toward the top. For example, scrollY 0
            // and oldScrollY 35 give deltaY -35, which expands the bar; a last step of 20 px or
            // less, or any step that does not end at 0, is ignored.
            int deltaY = scrollY - oldScrollY;

            if (scrollY == 0 && deltaY < 0 && Math.abs(deltaY) > 20) {
                appBarLayout.setExpanded(true);
            }
        }
    };

    /**
     * Repositions the video container on every scroll. It is added and removed together with
     * videoLayoutListener, so landscape mode, where the scroll view is hidden, does not move the
     * container.
     */
    private final ObservableNestedScrollView.ScrollListener scrollLayoutListener = new ObservableNestedScrollView.ScrollListener()
    {
        @Override
        public void onScrolled(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
        {
            syncVideoPosition();
        }
    };

    @Override
    public void onAdsLoaded(ArrayList<ZergnetAd> zergnetAds)
    {
        // Ads are forwarded only if setupModules created a Zergnet module; otherwise the
        // downloaded list is dropped.
        Log.d(TAG, "Finished downloading");

        if(zergnetModule != null)
        {
            zergnetModule.addAdItems(zergnetAds);
        }
    }

    private boolean isYoutubePlayerAvailable()
    {
        // Asks the YouTube API service whether the player can be used on this device;
        // addVideoModule falls back to the generic player when the result is anything other than
        // SUCCESS.
        com.google.android.youtube.player.YouTubeInitializationResult result = com.google.android.youtube.player.YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context);
        return result.equals(com.google.android.youtube.player.YouTubeInitializationResult.SUCCESS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        listeningEnabled = false;

        // Content listening is turned on only on Lollipop and later, and only when the user's
        // preference is set.
        if (!VersionUtils.isPreLollipop()) {
            listeningEnabled = prefs.getBoolean("preference_content_listening", false);
        }
        themeMode = prefs.getBoolean("preference_content_theme", false) ? 1 : 0;

        isoDate = intent.getStringExtra("isoDate");
        index = intent.getIntExtra("index", 0);

        // The theme has to be applied before super.onCreate and setContentView, or the inflated
        // views would keep the default theme's attributes.
        setTheme(themeMode == 1 ? R.style.TopicAppTheme_Dark : R.style.TopicAppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_activity);

        context = this;
        modules = new ArrayList<>();
        progressBar = (ProgressBar)findViewById(R.id.topic_progress_bar);
        // The progress bar stays visible until populateViews hides it; if the intent carries
        // neither a topic nor a video extra, nothing is loaded and it stays shown.
        progressBar.setVisibility(View.VISIBLE);

        // Shared with the Facebook share flows; onActivityResult forwards unknown request codes to
        // it.
        callbackManager = com.facebook.CallbackManager.Factory.create();
        zergnetTracker = ZergnetAds.ZergnetFragment.getInstance(getSupportFragmentManager());

        // Only the offline-with-topic case reads the saved copy; every other case, including an
        // offline video request, goes to the network fetch below.
        if (!NetworkUtils.isNetworkAvailable(this) && intent.hasExtra("topic"))
        {
            TopicApi oldTopic = ContentRepository.getSavedTopic(intent.getStringExtra("topic"));

            if(oldTopic != null)
            {
                content = oldTopic;
                // false marks the content as not fetched from the API, so setupModules skips the
                // web views, ads, expert Q&A, related lists, embedded players and tags.
                populateViews(false);
            }
            else
                showLoadError();
        }
        else
        {
            // The fetch is started from the shared background executor; a topic key takes priority
            // when the intent holds both extras.
            BackgroundExecutor.getExecutor().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if (intent.hasExtra("topic"))
                        loadTopicByName(intent.getStringExtra("topic"));
                    else if (intent.hasExtra("video"))
                        loadVideoById(intent.getStringExtra("video"));
                }
            });
        }
    }

    private void loadTopicByName(String slug)
    {
        // A successful response with a null body is treated the same as a failure and ends in the
        // error dialog.
        ContentRepository.getInstance(context).fetchTopic(slug, new Callback<TopicApi>()
        {
            @Override
            public void success(TopicApi topic, Response response)
            {
                if (topic != null) {
                    content = topic;
                    populateViews(true);
                }
                else
                    showLoadError();
            }

            @Override
            public void failure(RetrofitError error)
            {
                showLoadError();
            }
        });
    }

    private void showLoadError()
    {
        // Blocks the screen with an alert whose OK button finishes the activity, since there is no
        // content to show.
        new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle_Dark)
                .setTitle(R.string.there_seems_to_be_problem)
                .setMessage(R.string.auth_curiosity_error_network)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        finish();
                    }
                })
                .show();
    }

    private void loadVideoById(String id)
    {
        // Same flow as loadTopicByName, but stores a VideoApi, which makes setupModules add the
        // video player module directly.
        ContentRepository.getInstance(context).fetchVideo(id, new Callback<VideoApi>()
        {
            @Override
            public void success(VideoApi video, Response response)
            {
                if (video != null) {
                    content = video;
                    populateViews(true);
                }
                else
                    showLoadError();
            }

            @Override
            public void failure(RetrofitError error)
            {
                showLoadError();
            }
        });
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // appBarLayout is null until populateViews runs, so the listener is only attached here
        // when content was already shown; setupToolbar also attaches it.
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(appBarOffsetListener);
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(appBarOffsetListener);
        }
    }

    @Override
    public void onBackPressed()
    {
        // In landscape the scroll view is hidden and only the video shows; if that video reports
        // it has ended, back pauses it and stays on the screen instead of leaving.
        synchronized (videoLock) {
            if (modulesScrollView != null && modulesScrollView.getVisibility() != View.VISIBLE)
            {
                if (videoModule != null && videoModule.isEnded())
                {
                    videoModule.onPlaybackPaused();
                    return;
                }
            }
        }
        // Clears the TTS service's active state before the activity goes back.
        TextToSpeechService.resetActive();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // This callback runs only when the activity handles configuration changes itself instead
        // of being recreated, so the layout switch is done by hand here.
        super.onConfigurationChanged(newConfig);

        Resources resources = getResources();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Landscape hides all chrome and the module list and detaches every scroll and layout
            // listener, leaving only the video container.
            if (appBarLayout != null)
            {
                appBarLayout.setVisibility(View.INVISIBLE);
                appBarLayout.removeOnOffsetChangedListener(appBarOffsetListener);
                collapsingToolbar.setVisibility(View.INVISIBLE);
                toolbar.setVisibility(View.INVISIBLE);
                modulesScrollView.setVisibility(View.INVISIBLE);
                modulesScrollView.removeListener(scrollUpListener);

                if (ttsFab != null) {
                    ttsFab.setVisibility(View.GONE);
                }
                detachVideoLayoutListener();
            }
        }
        else
        {
            // Portrait restores the chrome and the listeners removed above. The sync is delayed
            // 250 ms so it runs after the new layout pass has set the scroll view's position.
            if (appBarLayout != null)
            {
                appBarLayout.setVisibility(View.VISIBLE);
                appBarLayout.addOnOffsetChangedListener(appBarOffsetListener);
                collapsingToolbar.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                modulesScrollView.setVisibility(View.VISIBLE);
                modulesScrollView.addListener(scrollUpListener);

                if (ttsFab != null) {
                    ttsFab.setVisibility(View.VISIBLE);
                }
                attachVideoLayoutListener();

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncVideoPosition();
                    }
                }, 250);
            }
        }
        // Both orientations end by letting the current player size itself for the new display
        // metrics and orientation.
        synchronized (videoLock) {
            if (videoModule != null) {
                videoModule.applyLayout(videoContainer, resources.getDisplayMetrics(), newConfig.orientation);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // When the service is already bound (returning to the activity), the start task is rerun
        // after one second; removing it first keeps at most one pending copy.
        if (ttsService != null)
        {
            uiHandler.removeCallbacks(ttsStartTask);
            uiHandler.postDelayed(ttsStartTask, 1000);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registered once per resume and unregistered in onPause, which nulls the field so the
        // next resume registers a fresh receiver.
        if (connectivityReceiver == null)
        {
            View snackbarContainer = findViewById(R.id.topic_layout);
            connectivityReceiver = new NetworkUtils.OfflineSnackbarReceiver(this, snackbarContainer);
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        if (ttsService != null) {
            // While the activity is in front, the service is told not to run in the foreground;
            // onPause reverses this.
            ttsService.setForegroundIntent(false, ttsPendingIntent);
        }

    }

    @Override
    public void onPause()
    {
        if (connectivityReceiver != null)
        {
            unregisterReceiver(connectivityReceiver);

            connectivityReceiver = null;
        }
        if (ttsService != null)
        {
            // A pending start task is cancelled so it cannot run after the activity has left the
            // foreground.
            uiHandler.removeCallbacks(ttsStartTask);
            ttsService.setForegroundIntent(true, ttsPendingIntent);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // No instance state is saved.
    }

    @Override
    protected void onDestroy()
    {
        // The service was both bound and started, so it is unbound and then stopped; dropping
        // ttsService keeps later callbacks from using it.
        if (ttsConnection != null)
        {
            unbindService(ttsConnection);
            stopService(new Intent(this, TextToSpeechService.class));
            ttsService = null;
        }
        ttsQueue.clear();
        ttsConnection = null;

        // The ad view exists only for users who were shown the bottom ad.
        if (bottomAdView != null)
        {
            bottomAdView.destroy();
            bottomAdView.setAdListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 100, 101 and 102 are mapped here to the Messenger, WhatsApp and Twitter
        // share results; any other code goes to the Facebook callback manager.
        switch (requestCode)
        {
            case 100:
                shareResult(resultCode, "messenger");
                break;

            case 101:
                shareResult(resultCode, "whatsapp");
                break;

            case 102:
                shareResult(resultCode, "twitter");
                break;

            default:
                if (callbackManager != null)
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void shareResult(int resultCode, String shareMethod)
    {
        // Only a completed share is tracked. For contentType "topic" and slug "moon", contentPath
        // becomes "/topics/moon".
        if (resultCode == Activity.RESULT_OK && content != null)
        {
            String contentPath = "/" + content.contentType + "s/" + content.slug;
            CuriosityAnalytics.getInstance(context).trackShareCompleted(content, shareMethod, "detail", contentPath, 0);
        }
    }

    private void populateViews(boolean fetchedFromApi)
    {
        // All views are looked up here rather than in onCreate because they are only needed once
        // content exists, and this may run either directly from onCreate or from a fetch callback.
        progressBar.setVisibility(View.GONE);

        appBarLayout = (AppBarLayout) findViewById(R.id.topic_appbar_layout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.topic_collapsing_toolbar);
        toolbar = (Toolbar) findViewById(R.id.topic_toolbar);
        toolbar.setNavigationOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // ScrollView for the detail modules
        modulesScrollView = (ObservableNestedScrollView)findViewById(R.id.topic_modules_wrapper);
        modulesScrollView.setBackgroundResource(themeMode == 0 ? android.R.color.white : R.color.darker_gray);
        modulesScrollView.addListener(scrollUpListener);

        videoContainer = (FrameLayout) findViewById(R.id.topic_video_fragment_container);

        UserApi user = UserManager.getInstance().getCurrentUser();

        // A null user gets no bottom ad; only a known, unsubscribed user does.
        if (user != null && !user.isSubscribed()) {
            setupBottomAd();
        }
        // Order matters for speech: setupToolbar queues the title and subtitle first, setupModules
        // then queues the module texts, and only afterwards does setupTtsService bind the service
        // that reads the queue.
        setupToolbar();
        setupModules(fetchedFromApi);
        setupTtsService();

        String slug = content.getSlug();
        Bundle segmentProperties = new Bundle();

        segmentProperties.putString("contentId", content.getId());
        segmentProperties.putString("contentType", content.getType());

        // The screen path has no leading slash, for example "topics/moon", while the CleverTap
        // paths below start with "/".
        CuriosityAnalytics.getInstance(context).trackScreen(content.getType() + "s/" + slug, segmentProperties);

        if (content.isType("topic")) {
            CuriosityAnalytics.CleverTapTracker.trackVisit(content, "/topics/" + slug);
        }
        else if (content.isType("video")) {
            CuriosityAnalytics.CleverTapTracker.trackVisit(content, "/videos/" + slug);
        }
    }

    private void setupBottomAd()
    {
        // Any ad view left in the wrapper is removed before a new one is added.
        bottomAdLayout = (LinearLayout) findViewById(R.id.bottom_ad_layout);
        LinearLayout adWrapper = (LinearLayout) bottomAdLayout.findViewById(R.id.bottom_ad_wrapper);
        adWrapper.removeAllViews();

        // The ad view is built on the application context and destroyed in onDestroy.
        bottomAdView = new PublisherAdView(getApplicationContext());
        bottomAdView.setAdSizes(AdSize.a);
        bottomAdView.setAdUnitId("/000000000/YOUR_AD_UNIT_ID");
        adWrapper.addView(bottomAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        AdListener adListener = new AdListener()
        {
            @Override
            public void onAdLoaded() {
                // The bottom bar shows only once an ad has loaded. A failure or the close button
                // makes it invisible, so its space in the layout stays reserved.
                bottomAdLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                bottomAdLayout.setVisibility(View.INVISIBLE);
            }

        };
        bottomAdView.setAdListener(adListener);

        PublisherAdRequest pubAdRequest = new PublisherAdRequest.Builder().build();
        bottomAdView.loadAd(pubAdRequest);

        ImageButton adCloseBtn = (ImageButton) bottomAdLayout.findViewById(R.id.bottom_ad_close_btn);

        adCloseBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                bottomAdLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    private final OnOffsetChangedListener appBarOffsetListener = new OnOffsetChangedListener()
    {
        @Override
        public void onOffsetChanged(AppBarLayout layout, int verticalOffset)
        {
            // The collapsible range is the app bar height minus the toolbar height, measured on
            // the first callback only and kept afterwards.
            if (appBarHeight == -1) {
                appBarHeight = appBarLayout.getHeight() - toolbar.getHeight();
            }
            // Guards against dividing by zero when the range measures as zero or less.
            if (appBarHeight > 0)
            {
                // The offset is negative while collapsing. With a range of 400 and an offset of
                // -200, 400 / 100 gives 4, -200 / 4 gives -50, and dividing by -100 gives 0.5.
                // Fully collapsed at -400 gives 1.0, which makes the toolbar clickable and
                // focusable.
                float alpha = (float)(verticalOffset / (appBarHeight / 100f)) / -100;
                boolean active = alpha >= 1;

                toolbar.setClickable(active);
                toolbar.setFocusable(active);
                toolbar.setAlpha(alpha);

                if (shareBar != null) {
                    shareBar.setAlpha(alpha);
                }
                // Moving the app bar shifts the scroll view, so the video container is realigned
                // as well.
                syncVideoPosition();
            }
        }
    };

    private void scheduleHeroResize()
    {
        // Debounces the resize: repeated calls within 25 ms leave one pending run.
        uiHandler.removeCallbacks(heroResizeTask);
        uiHandler.postDelayed(heroResizeTask, 25);
    }

    private Runnable heroResizeTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Grows the hero image to at least the collapsing toolbar's measured height so the
            // header area has no gap below the image; it never shrinks the image.
            int minHeight = collapsingToolbar.getMeasuredHeight();
            ImageView imageView = (ImageView) findViewById(R.id.topic_header_hero);

            if (imageView.getHeight() < minHeight)
            {
                imageView.getLayoutParams().height = minHeight;
                imageView.setMinimumHeight(minHeight);
                imageView.invalidate();
            }
            collapsingToolbar.invalidate();
        }
    };

    private void setupToolbar()
    {
        int toolbarTextColor = themeMode == 1 ? Color.WHITE : Color.BLACK;

        // Attaches the fade-in listener; the toolbar starts at alpha 0 below and becomes opaque as
        // the header collapses.
        appBarLayout.addOnOffsetChangedListener(appBarOffsetListener);
        collapsingToolbar.findViewById(R.id.btn_topic_header_back).setOnClickListener(this);
        collapsingToolbar.findViewById(R.id.btn_topic_header_logo).setOnClickListener(this);

        // The icon is mutated before tinting so the color filter applies to this drawable's own
        // state rather than to state shared with other users of the same resource.
        Drawable navIcon = toolbar.getNavigationIcon().mutate();
        navIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.MULTIPLY);
        toolbar.setNavigationIcon(navIcon);
        // The light logo is set first and replaced with the dark logo when the dark theme is
        // active.
        toolbar.setLogo(R.drawable.ic_topic_toolbar_logo);

        if (themeMode == 1) {
            toolbar.setLogo(R.drawable.ic_topic_toolbar_logo_dark);
            toolbar.setBackgroundColor(Color.BLACK);
        }
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setAlpha(0);

        TextView headerTitleView =(TextView)findViewById(R.id.topic_header_title);
        TextView headerSubtitleView = (TextView)findViewById(R.id.topic_header_subtitle);
        TextView toolbarTitleView = (TextView)findViewById(R.id.topic_toolbar_title);

        findViewById(R.id.btn_topic_header_back).setVisibility(View.VISIBLE);
        headerTitleView.setText(content.getTitle());
        toolbarTitleView.setText(content.getTitle());
        toolbarTitleView.setTextColor(toolbarTextColor);

        // TTS for the title...
        addTtsSegment(content.getTitle(), 0);

        String subtitle = content.getSubTitle();
        if(!TextUtils.isEmpty(subtitle))
        {
            headerSubtitleView.setText(subtitle);
            headerSubtitleView.setVisibility(View.VISIBLE);

            addTtsSegment(subtitle, 0);
        }
        // Starts as the no-image state; the hero callback switches it to 2 when a bitmap arrives.
        headerState = 3;

        if (content.isType("topic"))
        {
            TopicApi topic = (TopicApi) content;
            // An image is requested when the topic has any of its thumbnail, background or hero
            // URLs, but only the URL from getPreferredHeaderImageUrl is loaded, and nothing is
            // loaded when that returns null.
            boolean requestImage = !TextUtils.isEmpty(topic.getThumbnailUrl()) ||
                    !TextUtils.isEmpty(topic.getBackgroundUrl()) ||
                    !TextUtils.isEmpty(topic.getHeroUrl());

            if (requestImage)
            {
                String largestImage = topic.getPreferredHeaderImageUrl();

                if (largestImage != null)
                {
                    // The app bar is hidden until the hero callback finishes, even when no bitmap
                    // arrives, to avoid showing the header before its colors and tags are settled.
                    appBarLayout.setVisibility(View.INVISIBLE);

                    final ImageView heroView = (ImageView) findViewById(R.id.topic_header_hero);
                    ImageLoader.LoadImageTask heroTask = new ImageLoader.LoadImageTask(context, null, 4);

                    heroTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener()
                    {
                        @Override
                        public void onBitmapLoaded(ImageView imageView, Bitmap bitmap)
                        {
                            if (bitmap != null)
                            {
                                headerState = 2;

                                applyHeaderTextColors(true);
                                heroView.setImageBitmap(bitmap);
                                heroView.setVisibility(View.VISIBLE);
                                scheduleHeroResize();
                            }
                            // Header tags, the brand logo and the campaign speech are set up only
                            // in this callback, so a topic without a loadable header URL gets none
                            // of them.
                            List<TagApi> relatedTags = content.getTags();
                            android.support.v4.app.FragmentManager fragMgr = getSupportFragmentManager();

                            if (fragMgr != null && !relatedTags.isEmpty())
                            {
                                try {
                                    android.support.v4.app.FragmentTransaction trans = fragMgr.beginTransaction();
                                    DetailRelatedTagsFragment tagsModule = DetailRelatedTagsFragment.newInstance(null, relatedTags, 3, 0, headerState);
                                    trans.replace(R.id.topic_header_tags_container, tagsModule);

                                    // The callback can arrive after the activity is destroyed, so
                                    // the commit is skipped then; commitAllowingStateLoss allows a
                                    // commit after state was saved, and executePendingTransactions
                                    // applies it at once.
                                    if (!isDestroyed()) {
                                        trans.commitAllowingStateLoss();
                                        fragMgr.executePendingTransactions();
                                    }
                                }
                                catch(IllegalStateException ex) {
                                    Log.e(TAG, "setupToolbar", ex);
                                }
                            }
                            setupBrandLogo();

                            appBarLayout.setVisibility(View.VISIBLE);
                        }
                    });

                    // The prefixed cache key lets the loader keep this hero bitmap under its own
                    // entry for this content.
                    String heroImageKey = ImageLoader.prefixedKeyFor("topic-hero", content);
                    heroTask.executeOnExecutor(BackgroundExecutor.getExecutor(), largestImage, heroImageKey);
                }
            }
        }
        else {
            // Only non-topic content reaches this branch; a topic without a header image keeps the
            // layout's default header colors.
            applyHeaderTextColors(false);
        }
        modulesScrollView.computeScroll();
    }

    private void applyHeaderTextColors(boolean forImage)
    {
        TextView headerTitleView =(TextView)findViewById(R.id.topic_header_title);
        TextView headerSubtitleView = (TextView)findViewById(R.id.topic_header_subtitle);

        // Over an image the header is always white text on black; without one, the dark theme
        // gives white on black and the light theme black on white.
        int textColor = forImage ? Color.WHITE : themeMode == 1 ? Color.WHITE : Color.BLACK;
        int backgroundColor = forImage ? Color.BLACK : themeMode == 1 ? Color.BLACK : Color.WHITE;

        headerTitleView.setTextColor(textColor);
        headerSubtitleView.setTextColor(textColor);

        ((ImageView)collapsingToolbar.findViewById(R.id.btn_topic_header_back)).setColorFilter(textColor);
        ((ImageView)collapsingToolbar.findViewById(R.id.btn_topic_header_logo)).setColorFilter(textColor);

        collapsingToolbar.setBackgroundColor(backgroundColor);

        // Also reveals the app bar that setupToolbar hid while the hero was loading.
        appBarLayout.setVisibility(View.VISIBLE);
    }

    private void setupBrandLogo()
    {
        if (content.hasCampaign())
        {
            // A hero image means a dark header, so the logo drawn for dark backgrounds is used,
            // with a matching cache key prefix.
            final boolean headerHasImage = headerState == 2;
            final CampaignApi campaign = content.campaign;

            String logoUrl = headerHasImage ? campaign.getRetinaLogoForDarkBgUrl() : campaign.getRetinaLogoForLightBgUrl();
            String keyPrefix = headerHasImage ? "brand-logo-dark-" : "brand-logo-light-";

            if (logoUrl != null)
            {
                ViewGroup campaignContainer = (ViewGroup)findViewById(R.id.topic_header_brand_layout);
                campaignContainer.setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView)campaignContainer.findViewById(R.id.topic_header_brand_logo);
                ImageLoader.LoadImageTask logoTask = new ImageLoader.LoadImageTask(context, imageView, 3);

                logoTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener()
                {
                    @Override
                    public void onBitmapLoaded(ImageView imageView, Bitmap bitmap)
                    {
                        // The click handler is set only when the first campaign link has a
                        // non-empty URL; it tracks the click as from the hero and opens the URL in
                        // a Chrome tab.
                        imageView.setContentDescription(campaign.images.logo.textPlain);

                        if (!campaign.links.isEmpty())
                        {
                            final String url = campaign.links.get(0).url;

                            if (!TextUtils.isEmpty(url))
                            {
                                imageView.setOnClickListener(new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        CuriosityAnalytics.getInstance(context).trackCampaignClicked(content.slug, "hero");
                                        ChromeTabUtils.open(TopicActivity.this, url);
                                    }
                                });
                            }
                        }
                        scheduleHeroResize();
                    }
                });
                // The cache key joins the light or dark prefix with the campaign slug so both logo
                // variants are cached apart.
                logoTask.execute(logoUrl, keyPrefix + campaign.slug);
            }
            // The label is queued with type -1 and the name as a type 0 segment, after whatever
            // the header has already queued.
            addTtsText(campaign.label);

            addTtsSegment(campaign.name, 0);
        }
    }

    private void setupModules(boolean fetchedFromApi)
    {
        // modules.size() is read before the add, so this first action bar gets index 0.
        ActionBarFragment actionBarModule = ActionBarFragment.newInstance(content, modules.size());

        UserApi user = UserManager.getInstance().getCurrentUser();

        addDetailModule(actionBarModule, "actionBar");

        // For video content the player, and its facts module if any, come right after the action
        // bar, before any content items.
        if (content.isType("video")) {
            addVideoModule((VideoApi)content, null);
        }

        // Iterate through content items, adding modules that have a supported content type
        Iterator<ContentApi.ContentItem> iterator = content.contentItems.iterator();

        while (iterator.hasNext())
        {
            ContentApi.ContentItem item = iterator.next();
            // Unknown item types map to -1, match no case and are skipped.
            int moduleType = getModuleType(item.contentType);

            switch (moduleType)
            {
                case MODULE_EMBEDDED_TEXT:
                {
                    DetailDescriptionFragment descriptionModule = DetailDescriptionFragment.newInstance(
                            item.getTitle(), item.getSubTitle(), item.content.getDescription(), modules.size());

                    // Plain text items speak their own content's description, unlike the
                    // description case further down, which speaks the top-level content's.
                    addTtsText(item.content.getDescription());
                    addDetailModule(descriptionModule, "description");
                    break;
                }

                case MODULE_EMBEDDED_GRAPHIC:
                {
                    GraphicFragment graphicModule = GraphicFragment.newInstance(item, content.getId(), modules.size());

                    addDetailModule(graphicModule, "graphic");
                    break;
                }

                case MODULE_MEME_IMAGE:
                {
                    // A meme image item shows the page's own content; a topic item shows the
                    // item's content, and the boolean tells the fragment which kind it got.
                    addDetailModule(DetailMemeFragment.newInstance(content, item.getTitle(), false, modules.size()), "meme");
                    break;
                }

                case MODULE_TOPIC_IMAGE:
                {
                    addDetailModule(DetailMemeFragment.newInstance(item.content, item.getTitle(), true, modules.size()), "meme");
                    break;
                }

                case MODULE_EMBEDDED_WEB_VIEW:
                {
                    // Web views need a fresh fetch and are skipped for a saved offline topic.
                    if (fetchedFromApi) {
                        addDetailModule(EmbeddedWebViewFragment.newInstance(item, modules.size()), "webview");
                    }
                    break;
                }

                case MODULE_EMBEDDED_SECTION:
                {
                    addDetailModule(SectionFragment.newInstance(item, modules.size()), "section");
                    break;
                }

                case MODULE_EMBEDDED_MELSADEX_AD:
                {
                    // Ad modules are added only for a known, unsubscribed user; the DFP, Zergnet
                    // and Nativo ads also need content fetched from the API.
                    if(user != null && !user.isSubscribed()) {
                        addDetailModule(AdFragment.newInstance(), "tags");
                    }
                    break;
                }

                case MODULE_EMBEDDED_DFPAD:
                {
                    if (user != null && !user.isSubscribed() && fetchedFromApi)
                    {
                        EmbeddedAdApi adContent = (EmbeddedAdApi)item.content;

                        if (adContent != null)
                        {
                            addDetailModule(EmbeddedAdFragment.newInstance(content, adContent, item.getTitle(), item.getSubTitle()), "ad");
                        }
                    }
                    break;
                }

                case MODULE_EMBEDDED_ZERGNET_AD:
                {
                    if(user != null && !user.isSubscribed() && fetchedFromApi)
                    {

                        // Only the last Zergnet item is kept in zergnetModule, and onAdsLoaded
                        // fills that one when the payload download finishes.
                        zergnetModule = ZergnetAdFragment.newInstance();
                        addDetailModule(zergnetModule, "tags");

                        ZergnetAdApi zergnetAdApi = (ZergnetAdApi) item.content;
                        zergnetTracker.startDownload(zergnetAdApi.payloadUri);
                    }
                    break;
                }

                case MODULE_EMBEDDED_NATIVO_AD:
                {
                    if(NativoUtils.isNativoEnabled() && user != null && !user.isSubscribed() && fetchedFromApi)
                    {
                        NativoAdApi nativoAdContent = (NativoAdApi)item.content;

                        if (nativoAdContent != null)
                        {
                            DetailNativoAdFragment nativoAd = DetailNativoAdFragment.newInstance(nativoAdContent, item.getTitle(), item.getSubTitle(), 0);
                            addDetailModule(nativoAd, "nativo_ad");
                        }
                    }
                    break;
                }

                case MODULE_EMBEDDED_EXPERT_QA:
                {
                    if (fetchedFromApi) {
                        // a9Id is passed on as a string.
                        addDetailModule(ExpertQaFragment.newInstance(item, String.valueOf(content.a9Id), modules.size()), "qa");
                    }
                    break;
                }

                case MODULE_EMBEDDED_CREDITS:
                {
                    // A credits item adds a second action bar followed by the byline, each taking
                    // the next index.
                    addDetailModule(ActionBarFragment.newInstance(content, modules.size()), "actionBar");
                    addDetailModule(BylineFragment.newInstance(item, modules.size()), "byline");

                    break;
                }

                case MODULE_EMBEDDED_RELATED_TOPICS:
                {
                    if (fetchedFromApi)
                    {
                        RelatedTopicsFragment relatedTopics = RelatedTopicsFragment.newInstance(item.content, item.getTitle(), item.getSubTitle(), modules.size());
                        // Related and promoted topic modules are registered as scroll listeners so
                        // they receive the scroll view's position.
                        modulesScrollView.addListener(relatedTopics);

                        addDetailModule(relatedTopics, "related_topics");
                    }
                    break;
                }
                case MODULE_EMBEDDED_RELATED_VIDEOS:
                {
                    if (fetchedFromApi) {
                        addDetailModule(RelatedVideosFragment.newInstance(item, modules.size()), "related_video");
                    }
                    break;
                }
                case MODULE_PROMOTED_TOPIC:
                {
                    if (fetchedFromApi)
                    {
                        DetailPromotedTopicFragment promotedTopic = DetailPromotedTopicFragment.newInstance(item.content, item.getTitle(), item.getSubTitle(), modules.size());

                        modulesScrollView.addListener(promotedTopic);
                        addDetailModule(promotedTopic, "promoted_topic");
                    }
                    break;
                }

                case MODULE_VIDEO_PLAYER:
                {
                    if (fetchedFromApi) {
                        // An embedded video adds its player and facts modules in one transaction,
                        // using the item's title and subtitle instead of the video's.
                        addVideoModule((VideoApi) item.content, item);
                    }
                    break;
                }

                case MODULE_EMBEDDED_DESCRIPTION:
                {
                    // No title or subtitle is shown; the text and speech come from the top-level
                    // content's description.
                    DetailDescriptionFragment descriptionModule = DetailDescriptionFragment.newInstance(
                            null, null, content.getDescription(), modules.size());

                    addTtsText(content.getDescription());
                    addDetailModule(descriptionModule, "description");
                    break;
                }


            }
        }

        // Add related tags, styling them on a transparent background if there are no references
        DetailRelatedTagsFragment tagsFragment = null;

        // Tags start with a hidden background; if a references module follows, the background is
        // shown again, so it is visible only when references are below it.
        if (!content.getTags().isEmpty() && fetchedFromApi)
        {
            tagsFragment = DetailRelatedTagsFragment.newInstance(
                    getString(R.string.related_tags), content.getTags(), 3, modules.size());
            tagsFragment.setHideBackground(true);

            addDetailModule(tagsFragment, "tags");
        }

        // Add references module for a topic, only if references exist
        if (content.isType("topic"))
        {
            com.google.common.base.Optional<List<ContentApi.Reference>> refsOptional = ((TopicApi) content).getReferences();

            // Both a missing and an empty references list leave the module out.
            if (refsOptional.isPresent() && !refsOptional.get().isEmpty())
            {
                DetailReferencesFragment referencesFragment = DetailReferencesFragment.newInstance(refsOptional.get(), modules.size());
                addDetailModule(referencesFragment, "references");

                if (tagsFragment != null) {
                    tagsFragment.setHideBackground(false);
                }
            }
        }

        try {
            // Starts keeping the video container aligned with the scroll view. The try guards the
            // listener setup if the activity is being torn down.
            if (!isDestroyed()) {
                attachVideoLayoutListener();
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "setupModules", ex);
        }
    }

    /**
     * Module ids only need to be distinct values for the switch in setupModules; they cover 0 to
     * 16 once each, so -1 is free to mean an unsupported type.
     */
    private static final int MODULE_EMBEDDED_RELATED_VIDEOS = 8;
    private static final int MODULE_EMBEDDED_EXPERT_QA = 13;
    private static final int MODULE_EMBEDDED_DESCRIPTION = 11;
    private static final int MODULE_EMBEDDED_CREDITS = 14;
    private static final int MODULE_EMBEDDED_SECTION = 5;
    private static final int MODULE_EMBEDDED_GRAPHIC = 6;
    private static final int MODULE_EMBEDDED_WEB_VIEW = 7;
    private static final int MODULE_EMBEDDED_DFPAD = 1;
    private static final int MODULE_EMBEDDED_MELSADEX_AD = 3;
    private static final int MODULE_EMBEDDED_TEXT = 0;
    private static final int MODULE_EMBEDDED_RELATED_TOPICS = 15;
    private static final int MODULE_EMBEDDED_NATIVO_AD = 2;
    private static final int MODULE_PROMOTED_TOPIC = 16;
    private static final int MODULE_VIDEO_PLAYER = 9;
    private static final int MODULE_MEME_IMAGE = 12;
    private static final int MODULE_TOPIC_IMAGE = 10;
    private static final int MODULE_EMBEDDED_ZERGNET_AD = 4;

    private int getModuleType(String contentItemType)
    {
        // Precondition: the type must be non-null, since a switch on a null string throws
        // NullPointerException. Any unlisted string returns -1.
        int moduleTypeId = -1;

        switch (contentItemType)
        {
            case "expert_interview":
                moduleTypeId = MODULE_EMBEDDED_EXPERT_QA;
                break;

            case "credits":
                moduleTypeId = MODULE_EMBEDDED_CREDITS;
                break;

            case "embedded_section":
                moduleTypeId = MODULE_EMBEDDED_SECTION;
                break;

            case "embedded_graphic":
                moduleTypeId = MODULE_EMBEDDED_GRAPHIC;
                break;

            case "webview":
                moduleTypeId = MODULE_EMBEDDED_WEB_VIEW;
                break;

            case "dfp_ad":
                moduleTypeId = MODULE_EMBEDDED_DFPAD;
                break;

            case "melsadex_ad":
                moduleTypeId = MODULE_EMBEDDED_MELSADEX_AD;
                break;

            case "embedded_text":
                moduleTypeId = MODULE_EMBEDDED_TEXT;
                break;

            case "embedded_related_topics":
                moduleTypeId = MODULE_EMBEDDED_RELATED_TOPICS;
                break;

            case "nativo_ad":
                moduleTypeId = MODULE_EMBEDDED_NATIVO_AD;
                break;

            case "video":
                moduleTypeId = MODULE_VIDEO_PLAYER;
                break;

            case "topic":
                moduleTypeId = MODULE_TOPIC_IMAGE;
                break;

            case "description":
                moduleTypeId = MODULE_EMBEDDED_DESCRIPTION;
                break;

            case "meme_image":
                moduleTypeId = MODULE_MEME_IMAGE;
                break;

            case "embedded_related_videos":
                moduleTypeId = MODULE_EMBEDDED_RELATED_VIDEOS;
                break;

            case "promoted_topic":
                moduleTypeId = MODULE_PROMOTED_TOPIC;
                break;

            case "zergnet_ad":
                moduleTypeId = MODULE_EMBEDDED_ZERGNET_AD;
                break;
        }
        return moduleTypeId;
    }

    private void setupTtsService()
    {
        // Listening is offered only for topics and only when listeningEnabled was set in onCreate;
        // otherwise no service, callback or pending intent is created and ttsService stays null.
        if (content.isType("topic") && listeningEnabled)
        {
            Intent notificationIntent = new Intent(this, TopicActivity.class);
            // The notification's pending intent brings the existing TopicActivity back to the
            // front instead of stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ttsPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            mediaCallback = new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state)
                {
                    // Maps service playback state onto the listen button: playing activates it,
                    // paused, stopped and error deactivate it, and buffering or connecting also
                    // disables it until the next state arrives.
                    ttsFab.setEnabled(true);

                    switch(state.getState())
                    {
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_STOPPED:
                            ttsFab.setActivated(false);
                            break;

                        case PlaybackStateCompat.STATE_PLAYING:
                            ttsFab.setActivated(true);
                            break;

                        case PlaybackStateCompat.STATE_BUFFERING:
                        case PlaybackStateCompat.STATE_CONNECTING:
                            ttsFab.setEnabled(false);
                            ttsFab.setActivated(false);
                            break;

                        case PlaybackStateCompat.STATE_ERROR:
                            ttsFab.setActivated(false);
                            break;
                    }
                }
            };

            ttsConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName cls, IBinder service)
                {
                    TextToSpeechService.LocalBinder binder = (TextToSpeechService.LocalBinder)service;

                    // The start task is posted rather than run here so it runs on the handler
                    // after the current callback returns.
                    ttsService = binder.getService();
                    uiHandler.post(ttsStartTask);
                }

                @Override
                public void onServiceDisconnected(ComponentName cls)
                {
                    ttsService.clearController(mediaCallback);
                    ttsService = null;
                }
            };

            Intent serviceIntent = new Intent(this, TextToSpeechService.class);
            // Binding with BIND_AUTO_CREATE creates the service, and starting it as well keeps it
            // running after unbinding until onDestroy stops it.
            bindService(serviceIntent, ttsConnection, BIND_AUTO_CREATE);
            startService(serviceIntent);
        }
    }
    private final Runnable ttsStartTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Gives the service the media callback, content and handler, marks it as in the
            // background and replaces its utterances with the current queue; onStart reruns this,
            // so each step must tolerate repeats.
            ttsService.setContent(mediaCallback, content, uiHandler);
            ttsService.setForegroundIntent(false, ttsPendingIntent);
            ttsService.replaceUtterances(ttsQueue);

            // The button and the estimate label are set up only on the first run; later runs just
            // refresh the service content.
            if (ttsFab == null)
            {
                ttsFab = (FloatingActionButton) findViewById(R.id.fab_topic_tts);
                ttsFab.setActivated(false);
                ttsFab.setVisibility(View.VISIBLE);

                // The estimated listening time is read from the service after the utterances were
                // passed in, then formatted for the header label, which also toggles playback when
                // tapped.
                int duration = (int)ttsService.getDuration();
                TextView ttsEstimateTxt = (TextView) findViewById(R.id.topic_header_tts_estimate);

                ttsEstimateTxt.setText(TextFormats.formatListenTime(duration));
                ttsEstimateTxt.setVisibility(View.VISIBLE);
                ttsEstimateTxt.setOnClickListener(TopicActivity.this);
            }
        }
    };

    private void addTtsText(String text) {
        // Plain text uses segment type -1; titles and names go through addTtsSegment with type 0.
        addTtsSegment(text, -1);
    }

    private void addTtsSegment(String text, int type)
    {
        ttsQueue.add(new TextToSpeechService.Utterance(text, type));
    }

    private void addDetailModule(BaseDetailFragment module, String tag)
    {
        android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        // The display mode has to be set before the commit, so the fragment has it when its views
        // are created.
        module.setDisplayMode(themeMode);
        // The module joins the list even when the commit below is skipped, so indexes taken from
        // modules.size() keep increasing.
        modules.add(module);

        // The tag joins the given name and the module's index, for example "description:4";
        // several kinds share the "tags" name.
        trans.add(R.id.topic_modules, module, tag + ":" + module.getIndex());

        try {
            // Commits are skipped on a destroyed activity, and commitAllowingStateLoss lets a late
            // fetch callback add modules after state was saved.
            if (!isDestroyed()) {
                trans.commitAllowingStateLoss();
            }
        }
        catch(Exception ex) {
            Log.e(TAG, "addDetailModule", ex);
        }
    }

    private void addVideoModule(VideoApi video, ContentApi.ContentItem contentItem)
    {
        android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        // A null video adds nothing and the transaction is never committed.
        if (video != null)
        {
            BaseVideoFragment videoModule;
            boolean isYouTube = video.isMediaType("youtube");
            String videoTitle;
            String videoSubTitle;

            if (contentItem != null) {
                videoTitle = contentItem.getTitle();
                videoSubTitle = contentItem.getSubTitle();
            }
            else {
                videoTitle = video.getTitle();
                videoSubTitle = video.getSubTitle();
            }

            if (isYouTube && isYoutubePlayerAvailable()) {
                // The player receives modules.size() as its index and is added right after, so its
                // index equals its position; the facts module then gets index plus one, which
                // findFactsModule relies on.
                videoModule = YouTubeVideoFragment.newInstance(videoTitle, videoSubTitle, video, modules.size());
            }
            else {
                videoModule = GenericVideoFragment.newInstance(videoTitle, videoSubTitle, video, modules.size());
            }
            videoModule.setDisplayMode(themeMode);

            trans.add(R.id.topic_modules, videoModule, "video:" + videoModule.getIndex());
            modules.add(videoModule);

            com.google.common.base.Optional<List<ContentApi.Fact>> facts = video.getFacts();

            // A present facts list adds the facts module even when the list is empty.
            if (facts.isPresent())
            {
                DetailFactsFragment factsModule = DetailFactsFragment.newInstance(facts.get(), modules.size());

                factsModule.setDisplayMode(themeMode);
                trans.add(R.id.topic_modules, factsModule, "facts:" + factsModule.getIndex());
                modules.add(factsModule);
            }
            try {
                if (!isDestroyed()) {
                    trans.commitAllowingStateLoss();
                }
            }
            catch(Exception ex) {
                Log.e(TAG, "addVideoPlayerModule", ex);
            }
        }
    }

    private final View.OnLayoutChangeListener videoLayoutListener = new View.OnLayoutChangeListener()
    {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // When a layout pass moves the container, it is put back where syncVideoPosition
                // placed it.
                if (videoModule != null && top != oldTop)
                {
                    // Only a change of top triggers the reset, and both edges are restored
                    // together so the container keeps its height.
                    videoContainer.setTop(oldTop);
                    videoContainer.setBottom(oldBottom);
                }
            }
    };

    /**
     * Each call adds the layout listener to videoContainer. It runs once from
     * setupModules and again on every return to portrait.
     */
    private void attachVideoLayoutListener()
    {
        modulesScrollView.addListener(scrollLayoutListener);
        videoContainer.addOnLayoutChangeListener(videoLayoutListener);
    }

    private void detachVideoLayoutListener()
    {
        // Removes exactly the two listeners attachVideoLayoutListener adds; called when switching
        // to landscape.
        modulesScrollView.removeListener(scrollLayoutListener);
        videoContainer.removeOnLayoutChangeListener(videoLayoutListener);
    }

    /**
     * The facts module sits directly after the current player in modules, tagged "facts:index".
     */
    private DetailFactsFragment findFactsModule()
    {
        BaseVideoFragment player = videoModule;

        if (player == null) {
            return null;
        }
        // Returns null when no player is current or no fragment carries that tag; the cast assumes
        // whatever holds the tag is a facts module.
        return (DetailFactsFragment)getSupportFragmentManager().findFragmentByTag("facts:" + (player.getIndex() + 1));
    }

    private void syncVideoPosition()
    {
        BaseVideoFragment module = null;

        synchronized (videoLock) {
            // The module is copied under the lock and then used without it, so a swap during
            // positioning does not change which module is measured.
            module = videoModule != null ? videoModule : null;
        }
        // Positioning only runs when the module's display mode is 1 and its view exists.
        if (module != null && module.getDisplayMode() == 1)
        {
            View view = module.getView();

            if (view != null)
            {
                int scrollY = modulesScrollView.getScrollY();
                // The container's top is the module's content height plus the scroll view's top,
                // minus the scroll. With content height 600, scroll view top 300 and scrollY 200,
                // top is 700; a view height of 250 makes bottom 950.
                int top = module.getContentHeight() + modulesScrollView.getTop() - scrollY;
                int bottom = top + view.getHeight();

                videoContainer.setTop(top);
                videoContainer.setBottom(bottom);
            }
        }
    }
    @Override
    public void onClick(View view)
    {
        // The header back button and logo both act as back, the share button opens the share
        // chooser, and both the listen button and the time estimate toggle speech.
        switch(view.getId())
        {
            case R.id.btn_topic_header_back:
            case R.id.btn_topic_header_logo:
                onBackPressed();
                break;

            case R.id.btn_bottom_share:
                shareContent();
                break;

            case R.id.fab_topic_tts:
            case R.id.topic_header_tts_estimate:
                toggleTtsPlayback();
                break;
        }
    }

    private void toggleTtsPlayback()
    {
        // Speech is toggled only when there is no current video or it has not ended.
        if (ttsService != null && (videoModule == null || !videoModule.isEnded())) {
            ttsService.playPause();
        }
    }

    @Override
    public void onLikeChanged(SmarterButton button, boolean isLiked)
    {
        // Builds the same "/<type>s/<slug>" path used for sharing before recording a like or
        // unlike from the detail screen.
        String contentPath = "/" + content.contentType + "s/" + content.slug;

        if (isLiked) {
            CuriosityAnalytics.getInstance(context).trackContentLiked(content, contentPath, "detail", false);
        }
        else {
            CuriosityAnalytics.getInstance(context).trackContentUnliked(content, contentPath, "detail", false);
        }
    }

    @Override
    public void onPlayerSeek(int index)
    {
        synchronized (videoLock) {
            // Switching to a different player first tells the old one to show its end card; the
            // player at the given index then becomes current.
            if (videoModule != null && videoModule.getIndex() != index) {
                videoModule.onEndCardShown();
                videoModule = null;
            }
            // The index must be a position in modules that holds a video module, or get or the
            // cast throws.
            videoModule = (BaseVideoFragment)modules.get(index);
        }
        String contentPath = content.getType() + "s/" + content.slug;
        CuriosityAnalytics.getInstance(context).trackVideoStarted(videoModule.getVideo(), isoDate, "topic", this.index, contentPath);
    }

    @Override
    public void onPlayerBuffer(int index)
    {
        // Speech reset and container sync are posted to the UI handler, while the orientation
        // request, played tracking and progress polling start right away.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TextToSpeechService.resetActive();
                syncVideoPosition();
            }
        });
        // While a video plays, the requested orientation is changed; the error, ready and event
        // callbacks set it to another value.
        setRequestedOrientation(4);

        String contentPath = content.getType() + "s/" + content.slug;
        CuriosityAnalytics.getInstance(context).trackVideoPlayed(videoModule.getVideo(), isoDate, "topic", this.index, contentPath);

        // Starts the milestone poll; progressTask reposts itself once a second while its condition
        // holds.
        uiHandler.post(progressTask);
    }

    @Override
    public void onPlayerError(int index)
    {
        // Stops milestone polling before recording the video as paused.
        uiHandler.removeCallbacks(progressTask);
        setRequestedOrientation(7);

        String contentPath = content.getType() + "s/" + content.slug;
        CuriosityAnalytics.getInstance(context).trackVideoPaused(videoModule.getVideo(), isoDate, "topic", this.index, contentPath);
    }

    @Override
    public void onPlayerReady(int index)
    {
        // Resets the requested orientation and records a video-ended analytics event.
        setRequestedOrientation(7);

        String contentPath = content.getType() + "s/" + content.slug;
        CuriosityAnalytics.getInstance(context).trackVideoEnded(videoModule.getVideo(), isoDate, "topic", this.index, contentPath);
    }

    @Override
    public void onPlayerEvent(int index, String message)
    {
        setRequestedOrientation(7);

        // The player message goes to the Crashlytics log at the priority given here.
        com.crashlytics.android.Crashlytics.log(6, TAG, message);
    }

    @Override
    public void shareContent()
    {
        // Sharing needs content and a network; offline, a long toast is shown and nothing is
        // tracked.
        if (content != null)
        {
            Context context = this.context;

            if (NetworkUtils.isNetworkAvailable(context))
            {
                final String key = ImageLoader.keyFor("detail-meme", content);
                final String contentPath = "/" + content.getType() + "s/" + content.slug;

                // The chooser is keyed to the cached detail meme image and gets the Facebook
                // callback manager for Facebook share results.
                ShareUtils.showShareChooser(
                        getSupportFragmentManager(), content, key, UserManager.getInstance().getCurrentUser(), contentPath,"detail", index).setCallback(callbackManager);

                CuriosityAnalytics.getInstance(context).trackContentShared(content, "detail", index);
            }
            else {
                Toast.makeText(context, R.string.not_allowed_while_offline, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPlayerProgress(final int position)
    {
        // The facts lookup and row change are posted to the UI handler; the fact row for the given
        // position is highlighted if a facts module follows the current player.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                DetailFactsFragment module = findFactsModule();

                if (module != null) module.activateRowAt(position);
            }
        });
    }

    @Override
    public void onPlayerComplete(final int position)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Clears the highlight on the matching fact row, with the same lookup as
                // onPlayerProgress.
                DetailFactsFragment module = findFactsModule();
                if (module != null) module.deactivateRowAt(position);
            }
        });
    }

    private final Runnable progressTask = new Runnable()
    {
        // Records, for each milestone percentage, the media ids already reported, so each video is
        // tracked at most once per milestone while this activity lives.
        private final Map<Integer, List<String>> milestones = new HashMap<>();

        @Override
        public void run()
        {
            // The poll works, and reschedules itself, only while the current module reports
            // isEnded; otherwise it stops until onPlayerBuffer posts it again.
            if (videoModule != null && videoModule.isEnded())
            {
                VideoApi video = videoModule.getVideo();

                long seconds = videoModule.getVideoTime() / 1000;
                // With a video time of 30000 and a duration of 120, seconds is 30 and progress
                // rounds to 25. A zero duration gives a non-finite ratio, which rounds to a value
                // that is not a milestone.
                int progress = Math.round((((float)seconds) / ((int)videoModule.getDuration())) * 100);

                // Only exact rounded matches count, so a second the poll skips past is not
                // reported.
                if (progress == 25 || progress == 50 || progress == 75 || progress == 95)
                {
                    List<String> ids = milestones.get(progress);

                    if (ids == null) {
                        ids = new ArrayList<>();
                        milestones.put(progress, ids);
                    }

                    String videoId = video.mediaId;

                    if (!ids.contains(videoId))
                    {
                        ids.add(videoId);
                        CuriosityAnalytics.getInstance(context).trackVideoWatched(video, isoDate, "topic", index, progress);
                    }
                }
                uiHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onShareClicked(int shareType)
    {
        String contentPath = "/" + content.contentType + "s/" + content.slug;

        // 0 shares to Facebook, 1 to Twitter, and any other value opens the system chooser with an
        // end-card share bundle.
        switch (shareType)
        {
            case 0: {
                ShareUtils.shareToFacebook(this, content, "endcard", contentPath, 0, callbackManager);
                break;
            }

            case 1: {
                ShareUtils.shareToTwitter(this, content);
                break;
            }

            default: {
                Bundle bundle = ShareUtils.createShareBundle(content, index, contentPath, "endcard");
                ShareUtils.shareWithChooser(this, content, bundle);
                break;
            }
        }
    }

    @Override
    public void onReplayClicked(int index)
    {
        // The index must be the modules position of a video module, or get or the cast throws.
        BaseVideoFragment videoModule = (BaseVideoFragment)modules.get(index);

        if (videoModule != null) {
            videoModule.onPlaybackStarted();
        }
    }

    @Override
    public void onFactClicked(int index, ContentApi.Fact data, int position)
    {
        VideoApi video;

        synchronized (videoLock) {
            // With no current player, the module at the fact's index becomes current, then it
            // seeks to the fact's start time.
            if (videoModule == null) {
                videoModule = (BaseVideoFragment)modules.get(index);
            }
            videoModule.onPlaybackProgress(data.start);
            video = videoModule.getVideo();
        }
        CuriosityAnalytics.getInstance(context).trackVideoKeyfactTapped(video, isoDate, position);
    }

    @Override
    public void onVideoClicked(VideoApi video)
    {
        // Opening a related video pauses the current player and resets speech before tracking the
        // click.
        synchronized (videoLock) {
            if (videoModule != null) {
                videoModule.onPlaybackPaused();
            }
        }
        TextToSpeechService.resetActive();
        CuriosityAnalytics.getInstance(context).trackDetailPathClicked(video, isoDate, index);
    }

    @Override
    public void onReferenceClicked(int position)
    {
        // Same pause and speech reset as onVideoClicked, followed by tracking which reference
        // position was opened.
        synchronized (videoLock) {
            if (videoModule != null) {
                videoModule.onPlaybackPaused();
            }
        }
        TextToSpeechService.resetActive();
        CuriosityAnalytics.getInstance(context).trackReferenceClicked(content, isoDate, index, position);
    }
}
