/*
 * Splash entry point that decides which screen opens at launch. Each start sets a flag that
 * onPostResume consumes to run resolveLaunchIntent once. That method turns a deep link into
 * launchIntent and tags the link's source, then fetches remote config and calls performStartup,
 * after 1500 ms for links and at once otherwise. performStartup records analytics and asks
 * UserManager to load the user. LaunchCallback then picks the daily feed, the tour or the auth
 * screen. backPressed, set once the user presses back, stops the user load and any launch that
 * goes through launchTarget.
 */
package com.ralmetec.dailycuriosity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import bolts.AppLinks;

import com.ralmetec.dailycuriosity.auth.AuthActivity;
import com.ralmetec.dailycuriosity.fragments.LoaderFragment;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.search.service.SuggestionUpdateService;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.DeepLinks;
import com.ralmetec.dailycuriosity.util.FeedbackUtils;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.PushPreferenceMigration;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    private Handler handler;
    private Context appContext;
    private volatile boolean started;
    /**
     * Set after the default back handling. It is checked before loading the user and before
     * launching the target, so a load that completes after the user backed out starts nothing.
     */
    private volatile boolean backPressed;
    /**
     * Built in resolveLaunchIntent, either from a parsed deep link or empty. LaunchCallback only
     * sets its target class, so any data from the link is kept.
     */
    private Intent launchIntent;
    private LoaderFragment loaderFragment;
    private final LaunchCallback launchCallback = new LaunchCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("on create firing?","does this activity get reached?");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        handler = new Handler();
        appContext = getApplicationContext();
        backPressed = false;
        loaderFragment = (LoaderFragment) getSupportFragmentManager().findFragmentById(R.id.loader_fragment);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // resolveLaunchIntent runs once in the following onPostResume()
        started = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Clearing the flag means a later resume without a new onStart does not resolve the intent
        // again.
        if (started) {
            resolveLaunchIntent();
            started = false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stores the new intent so the next resolveLaunchIntent and performStartup read it instead
        // of the original one.
        setIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // The loader animates only while the window has focus.
            loaderFragment.startAnimation();
        } else {
            loaderFragment.stopAnimation();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed = true;
    }

    private void scheduleStartup() {
        // performStartup runs only once the remote config fetch calls back.
        RemoteConfigManager.getInstance().fetchRemoteConfig(() -> MainActivity.this.performStartup());
    }

    private void performStartup() {
        FeedbackUtils.loadNagConfig();

        CuriosityAnalytics.attach(getApplication());

        Intent intent = getIntent();
        Uri uri = intent.getData();
        String fromNotificationRef = intent.getStringExtra("fromNotificationRef");

        // A missing ref becomes "none". The exact value "folowing notification" also reports the
        // notification id and campaign extras as an opened notification.
        if (fromNotificationRef == null) {
            fromNotificationRef = "none"; // Make sure reference will not be null
        } else if (fromNotificationRef.equals("folowing notification")) {
            String fromNotificationId = intent.getStringExtra("fromNotificationId");
            String fromNotificationCampaignId = intent.getStringExtra("fromNotificationCampaignId");
            String fromNotificationCampaignName = intent.getStringExtra("fromNotificationCampaignName");
            CuriosityAnalytics.getInstance(appContext).trackNotificationOpened(fromNotificationId, fromNotificationCampaignId, fromNotificationCampaignName);
        }

        // A missing link URI is reported as an empty string.
        CuriosityAnalytics.getInstance(appContext).trackAppOpen(fromNotificationRef, uri != null ? uri.toString() : "");

        if (!backPressed) {
            UserManager.getInstance().loadUser(appContext, launchCallback);
        }
    }

    private void resolveLaunchIntent() {
        launchIntent = new Intent();
        Intent intent = getIntent();
        Uri deepLinkUri = intent.getData();
        Uri fbDeepLinkUri = AppLinks.getTargetUrlFromInboundIntent(appContext, getIntent());
        if (fbDeepLinkUri != null || DeepLinks.isCuriosityLink(deepLinkUri)) {
            // The intent's data URI is used whenever it is present, even when only the app-link
            // target met the condition above.
            String targetUri = deepLinkUri != null ? deepLinkUri.toString() : fbDeepLinkUri.toString();
            launchIntent = DeepLinks.parseIntent(DeepLinks.stripLinkPrefix(targetUri));

            if (!intent.hasExtra("fromNotificationRef")) {
                if (targetUri.startsWith("curiosity://")) {
                    intent.putExtra("fromNotificationRef", "direct link");
                } else if (fbDeepLinkUri != null) {
                    intent.putExtra("fromNotificationRef", "facebook applink");
                } else {
                    intent.putExtra("fromNotificationRef", "applink");
                }
            }

            // Links delay startup by 1500 ms; other launches start at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleStartup();
                }
            }, 1500);
        } else {
            scheduleStartup();
        }
    }

    private class LaunchCallback implements UserManager.UserAuthListener {

        @Override
        public void onUserLoaded(UserApi user) {
            CuriosityAnalytics.getInstance(appContext).onUserLoggedIn(user, null);
            openDailyFeed();
        }

        @Override
        public void onError() {
            if (!AppPrefs.isTourTaken(appContext)) {
                // The tour is started directly here, so neither the backPressed check nor the
                // extras copy in launchTarget applies to it.
                launchIntent.setClass(MainActivity.this, TourActivity.class);
                startActivity(launchIntent);
            } else {
                boolean hasAuthToken = UserManager.getInstance().isLoggedIn();
                boolean isConnected = NetworkUtils.isNetworkAvailable(appContext);
                // A stored auth token with no network still opens the feed; every other case goes
                // to the auth screen.
                if (hasAuthToken && !isConnected) {
                    openDailyFeed();
                } else {
                    openAuth();
                }
            }
        }

        private void openAuth() {
            launchIntent.setClass(MainActivity.this, AuthActivity.class);
            launchTarget();
        }

        private void openDailyFeed() {
            try {
                // A failure to start the suggestion service is printed and does not stop the feed
                // from opening.
                startService(new Intent(MainActivity.this, SuggestionUpdateService.class));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            PushPreferenceMigration.migrate(appContext);

            MobileAds.initialize(appContext);
            launchIntent.setClass(MainActivity.this, DailyFeedActivity.class);
            launchTarget();
        }

        private void launchTarget() {
            if (!backPressed) {
                // Incoming extras, including the fromNotificationRef tag, are copied onto the
                // target intent.
                if (getIntent().getExtras() != null) {
                    launchIntent.putExtras(getIntent().getExtras());
                }
                startActivity(launchIntent);
            }
        }
    }

}
