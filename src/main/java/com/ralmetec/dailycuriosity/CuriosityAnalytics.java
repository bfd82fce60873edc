/*
 * Sends the app's usage tracking to Google Analytics, Firebase Analytics, Crashlytics and
 * CleverTap, with each public track method building the payloads its backends need. One shared
 * instance is created lazily by getInstance or rebuilt by attach. That instance owns the GA
 * tracker, the Firebase handle and an AnalyticsTracker, which exists only when the client config
 * enables analytics. GA hits funnel through sendGaHit, tracker bundles are shaped by buildBundle
 * and sent by trackCleverTapEvent, and identity calls fan out to every backend. The nested
 * CleverTapTracker keeps a static CleverTap client and running counters: pushUserProfile loads
 * them from the stored profile, and later track calls increment them and push them back, so that
 * load should come first.
 */
package com.ralmetec.dailycuriosity;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;
import com.crashlytics.android.Crashlytics;
import com.ralmetec.dailycuriosity.analytics.AnalyticsConfig;
import com.ralmetec.dailycuriosity.analytics.AnalyticsTracker;
import com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.DeepLinks;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import retrofit.client.Response;

public class CuriosityAnalytics {
    /**
     * Tag for every Log call in this file, including the nested classes.
     */
    public static final String logTag = "b";

    /**
     * Debug log of the screen paths shown, in the order they are shown.
     */
    public static class ScreenLog {
        /**
         * Writes a debug-level line "screen <path>" under logTag; nothing is sent to any analytics
         * backend.
         */
        public static void log(String path) {
            Log.d(logTag, "screen " + path);
        }
    }

    /**
     * Process-wide singleton: getInstance creates it lazily, and attach discards and rebuilds it.
     */
    private static CuriosityAnalytics instance = null;

    /**
     * Unregisters the current instance's callbacks before dropping it, then builds a fresh
     * instance and registers its callbacks. This way the old instance's callbacks are removed
     * before the new ones are added.
     */
    public static void attach(Application app) {
        if (instance != null) {
            instance.onAppPaused(app);
            instance = null;
        }

        // Uses the application context so the singleton does not hold an Activity. The first
        // construction already cleared the new-user preference, so an instance rebuilt here reads
        // isNewUser as false.
        instance = getInstance(app.getApplicationContext());
        instance.onAppResumed(app);
    }

    /**
     * Synchronized so that concurrent first calls create one instance. Once an instance exists,
     * the context passed on later calls is ignored.
     */
    public static synchronized CuriosityAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new CuriosityAnalytics(context);
        }
        return instance;
    }

    private final Context context;
    /**
     * Snapshot of the stored new-user flag taken at construction. It is sent as the "new user"
     * field on each GA screen view this class sends.
     */
    private final boolean isNewUser;

    /**
     * Read once from the client config. When false, cleverTapTracker stays null and the resume and
     * pause hooks do nothing.
     */
    private final boolean analyticsEnabled;
    /**
     * Null unless analyticsEnabled. Callers in this class check for null before use, either
     * directly or through trackCleverTapEvent.
     */
    private AnalyticsTracker cleverTapTracker;
    private GoogleAnalytics googleAnalytics;
    /**
     * The single GA tracker; every GA screen view and event in this class goes through it, so its
     * screen name and "&uid" settings carry across calls.
     */
    private Tracker tracker;
    private FirebaseAnalytics firebaseAnalytics;

    private CuriosityAnalytics(Context context) {
        this.context = context;
        // The flag is read and then cleared. For example, the first construction after install
        // reads true and writes false, and every later construction reads false.
        isNewUser = AppPrefs.isNewUser(this.context);
        if (isNewUser) {
            AppPrefs.setNewUser(this.context, false);
        }

        // GA is configured first so that tracker is set before any method can reach it.
        configureGoogleAnalytics();

        // Initializes the static CleverTap client; a metadata or permission failure leaves it null
        // instead of throwing out of the constructor.
        CleverTapTracker.init(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(CuriosityAnalytics.this.context);

        analyticsEnabled = AnalyticsConfig.ClientConfig.isClientEnabled();
        if (analyticsEnabled) {
            cleverTapTracker = AnalyticsTracker.getInstance(context);
        }
    }

    /**
     * Returns null when the client config disables analytics.
     */
    public AnalyticsTracker getCleverTapTracker() {
        return cleverTapTracker;
    }

    /**
     * Registers the tracker's callbacks on the application; does nothing when analytics is
     * disabled. attach pairs this with onAppPaused on the previous instance.
     */
    public void onAppResumed(Application app) {
        if (analyticsEnabled) {
            cleverTapTracker.registerCallbacks(app);
        }
    }

    public void onAppPaused(Application app) {
        if (analyticsEnabled) {
            cleverTapTracker.unregisterCallbacks(app);
        }
    }

    /**
     * Builds the common tracker bundle, and null arguments just leave out their keys. For example,
     * ("/topic/x", "42", "topic") gives path "/topic/x", content_id 42, event_type "content" and
     * content_type "topic".
     */
    private Bundle buildBundle(String path, String contentId, String contentType) {
        Bundle bundle = new Bundle();
        if (path != null) {
            bundle.putString("path", path);
        }
        if (contentId != null) {
            // contentId must be a decimal integer string, or Integer.parseInt throws
            // NumberFormatException. event_type is set only when a content id is present.
            bundle.putInt("content_id", Integer.parseInt(contentId));
            bundle.putString("event_type", "content");
        }
        if (contentType != null) {
            bundle.putString("content_type", contentType);
        }
        return bundle;
    }

    /**
     * Local hits are batched and dispatched every 30 * 60 = 1800 seconds. Automatic activity
     * tracking is off, so GA screen views come only from trackScreen and sendGaHit.
     */
    private void configureGoogleAnalytics() {
        googleAnalytics = GoogleAnalytics.getInstance(context);
        googleAnalytics.setLocalDispatchPeriod(30 * 60);
        tracker = googleAnalytics.newTracker(AppConfig.analyticsId);
        tracker.enableAutoActivityTracking(false);
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Sets the Crashlytics identity only for a user with an id; otherwise the earlier identity is
     * left in place.
     */
    public void setCrashlyticsUser(UserApi user, Bundle authInfo) {
        if (user != null && user.getId() != null) {
            Crashlytics.setUserIdentifier(user.getId());
            Crashlytics.setUserName(user.getUsername());
            Crashlytics.setUserEmail(user.getEmail());
        }
    }

    /**
     * Delegates to CleverTapTracker.pushUserProfile, which ignores users without an id and reloads
     * the static counters.
     */
    public void updateUserProfile(UserApi user, Bundle authInfo) {
        CleverTapTracker.pushUserProfile(context, user, authInfo);
    }

    /**
     * GA's "&uid" is set only for a non-null id, while Firebase receives the id even when it is
     * null. The CleverTap profile and the Crashlytics identity follow in that order. The user must
     * be non-null.
     */
    private void identifyUser(UserApi user, Bundle authInfo, boolean isRegistration) {
        String uid = user.getId();
        if (uid != null) {
            tracker.set("&uid", uid);
        }
        firebaseAnalytics.setUserId(uid);
        updateUserProfile(user, authInfo);
        setCrashlyticsUser(user, authInfo);
    }

    private void sendGaEvent(String category, String action) {
        sendGaEventWithLabel(category, action, null);
    }

    private void sendGaEventWithLabel(String category, String action, String label) {
        sendGaHit(category, action, label, -1, null);
    }

    private void sendGaEventWithValue(String category, String action, String label, int value) {
        sendGaHit(category, action, label, value, null);
    }

    /**
     * Sends one GA event, preceded by a screen view when detailScreenName is given. The screen
     * name stays on the shared tracker, so passing null clears it and the event is not tied to the
     * last screen set. For example, ("tour", "skip", null, 2, "tour") sends a "tour" screen view,
     * then an event with value 2 and no label.
     */
    private void sendGaHit(String category, String action, String label, int value, String detailScreenName) {
        if (detailScreenName != null) {
            tracker.setScreenName(detailScreenName);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            builder.set("new user", String.valueOf(isNewUser));
            tracker.send(builder.build());
        } else {
            tracker.setScreenName((String) null);
        }

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (label != null) {
            builder.setLabel(label);
        }
        // -1 is the sentinel for "no value", so a real value of -1 can never be sent.
        if (value != -1) {
            builder.setValue(value);
        }
        tracker.send(builder.build());
    }

    /**
     * Routes named events to logContentEvent with a null content argument.
     */
    private void trackEvent(String eventName, Bundle params) {
        logContentEvent(eventName, null, params);
    }

    /**
     * Drops the event without error when analytics is disabled and the tracker was never created.
     */
    private void trackCleverTapEvent(String cleverTapEventName, Bundle params) {
        if (cleverTapTracker != null) {
            cleverTapTracker.trackEvent(cleverTapEventName, params);
        }
    }

    public void trackScreen(String screenName) {
        trackScreen(screenName, null);
    }

    /**
     * Puts "screen" into the caller's bundle, so a bundle passed in is modified. Names starting
     * with topic, video, digest or tag that carry "contentId" also send a "visited" event. For
     * example, "topic/bees" with contentId "7" sends path "/topic/bees" and content_id 7.
     */
    public void trackScreen(String screenName, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        params.putString("screen", screenName);
        // Any exception, such as a null screenName or a non-numeric contentId, is logged, and the
        // GA screen view for that call is skipped.
        try {
            String path = "/" + screenName;
            if (screenName.startsWith("topic") || screenName.startsWith("video") || screenName.startsWith("digest") || screenName.startsWith("tag")) {
                if (params.containsKey("contentId")) {
                    Bundle fbParams = buildBundle(path, params.getString("contentId"), params.getString("contentType"));
                    if (params.containsKey("contentLabel")) {
                        fbParams.putString("content_label", params.getString("contentLabel"));
                    }
                    trackCleverTapEvent("visited", fbParams);
                }
            }

            // The name stays on the tracker after this view, so later events carry it until
            // sendGaHit sets or clears it.
            tracker.setScreenName(screenName);

            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            builder.set("new user", String.valueOf(isNewUser));
            tracker.send(builder.build());
        } catch (Exception e) {
            Log.e(logTag, "trackScreen: screen=" + screenName, e);
        }
    }

    /**
     * origin is the GA label and, with its link prefix stripped, the tracker path. action is the
     * GA action and the tracker's "origin" field.
     */
    public void trackAppOpen(String action, String origin) {
        // Reads the stored CleverTap profile, so it depends on the static client set up in the
        // constructor.
        CleverTapTracker.trackAppOpened(action);
        // The first open after a cold start sends a GA value of 0 and later opens send 1. The
        // CleverTap "resumed" flag follows the same split.
        int value = AppConfig.coldStart ? 0 : 1;
        sendGaEventWithValue("app open", action, origin, value);
        if (cleverTapTracker != null) {
            // Runs before the "app_opened" event below, so that event is sent after the new
            // session id is made.
            cleverTapTracker.regenerateSessionId();
        }
        Bundle fbParams = buildBundle("/" + DeepLinks.stripLinkPrefix(origin), null, null);
        fbParams.putString("origin", action);
        // true for any open while AppConfig.coldStart is false, matching the GA value of 1.
        fbParams.putBoolean("resumed", !AppConfig.coldStart);
        fbParams.putString("event_type", "app_opened");
        trackCleverTapEvent("app_opened", fbParams);
    }

    public void trackSignInClick(String network) {
        Bundle params = new Bundle();
        params.putString("network", network);
        trackEvent("Sign In Click", params);
    }

    /**
     * Login only identifies the user; registration also logs a Firebase "registered" event.
     */
    public void onUserLoggedIn(UserApi user, Bundle authInfo) {
        identifyUser(user, authInfo, false);
    }

    /**
     * response must be non-null; its HTTP status and reason are copied into the event params.
     */
    public void trackLoginFailed(Response response) {
        Bundle params = new Bundle();
        params.putInt("status", response.getStatus());
        params.putString("reason", response.getReason());
        trackEvent("Login Failed", params);
    }

    public void trackRegistration(UserApi user, Bundle authInfo) {
        identifyUser(user, authInfo, true);
        firebaseAnalytics.logEvent("registered", null);
    }

    public void trackRegisterFailed(Response response) {
        Bundle params = new Bundle();
        params.putInt("status", response.getStatus());
        params.putString("reason", response.getReason());
        trackEvent("Register User Failed", params);
    }

    public void trackMergeFailed(Response response) {
        Bundle params = new Bundle();
        params.putInt("status", response.getStatus());
        params.putString("reason", response.getReason());
        trackEvent("Merge User Failed", params);
    }

    /**
     * destinationId becomes the bundle path. No content id is given, so event_type comes only from
     * the explicit "navigation" put.
     */
    public void trackNavigationClick(String destinationId, String destinationType) {
        Bundle params = buildBundle(destinationId, null, null);
        params.putString("element", destinationType);
        params.putString("event_type", "navigation");
        trackCleverTapEvent("clicked", params);
    }

    public void trackNotificationSettingsClick() {
        logEvent("Notification Settings click");
    }


    public void trackAccountSettingsClick() {
        Bundle params = new Bundle();
        params.putString("screen", "nav");
        trackEvent("Account Settings click", params);
    }

    public void trackAppReviewClick() {
        Bundle params = new Bundle();
        params.putString("screen", "nav");
        trackEvent("App Review click", params);
    }

    /**
     * Also calls trackInvite, which bumps the static invite count and pushes "# of Invited" to the
     * profile.
     */
    public void trackAppShare(String network) {
        Bundle params = new Bundle();
        params.putString("screen", "nav");
        trackEvent("App share", params);
        CleverTapTracker.trackInvite(network);
    }

    public void trackWebsiteClick(String queryPath, String destinationType) {
        Bundle params = new Bundle();
        params.putString("screen", "nav");
        params.putString("digest date", queryPath);
        params.putString("ref", destinationType);
        logEvent("Website click");
    }

    public void trackNightModeToggle(boolean enabled) {
        Bundle params = new Bundle();
        params.putString("screen", "nav");
        params.putBoolean("enabled", enabled);
        trackEvent("Night Mode Settings click", params);
    }

    public void trackListeningModeToggle(boolean enabled) {
        Bundle params = new Bundle();
        params.putString("screen", "nav");
        params.putBoolean("enabled", enabled);
        trackEvent("Listening Mode Settings click", params);
    }

    /**
     * Sends a "tour" screen view before the event, with the slide in the label. For example, slide
     * 3 gives the label "slide:3".
     */
    public void trackTourSlideViewed(int slidePosition) {
        Bundle params = new Bundle();
        params.putString("screen", "tour");
        params.putInt("slide", slidePosition);
        sendGaHit("tour", "view", "slide:" + slidePosition, -1, "tour");
        trackEvent("Tour slide viewed", params);
    }

    /**
     * The position goes into the GA value, so a position of -1 is sent with no value.
     */
    public void trackTourSkipped(int currentSlidePosition) {
        Bundle params = new Bundle();
        params.putString("screen", "tour");
        params.putInt("position", currentSlidePosition);
        sendGaHit("tour", "skip", null, currentSlidePosition, "tour");
        trackEvent("Tour skipped", params);
    }

    /**
     * Does the same GA and Firebase id steps as identifyUser but skips the CleverTap profile and
     * Crashlytics. user must be non-null.
     */
    public void trackRegistrationSkipped(UserApi user) {
        String uid = user.getId();
        if (uid != null) {
            tracker.set("&uid", uid);
        }
        firebaseAnalytics.setUserId(uid);
        sendGaEvent("registration", "skip login");
    }

    public void trackReviewPromptAppeared() {
        sendGaEvent("review prompt", "appeared");
    }

    public void trackReviewPromptDismissed() {
        sendGaEvent("review prompt", "dismissed");
    }

    public void trackReviewPromptLoved() {
        sendGaEvent("review prompt", "loved");
    }

    public void trackReviewFeedbackClicked() {
        sendGaEvent("review feedback", "clicked");
    }

    public void trackReviewFeedbackDismissed() {
        sendGaEvent("review feedback", "dismissed");
    }

    public void trackReviewFeedbackEmailClicked() {
        sendGaEvent("review feedback", "email clicked");
    }

    public void trackReviewFeedbackEmailDismissed() {
        sendGaEvent("review feedback", "email dismissed");
    }

    /**
     * contentId serves as both the GA category and "screen". content.getId() must be numeric for
     * buildBundle. A like also updates the static profile counters through trackLike.
     */
    public void trackContentLiked(ContentApi content, String queryPath, String contentId, boolean viaDoubleTap) {
        Bundle params = new Bundle();
        params.putString("screen", contentId);
        params.putString("slug", content.slug);
        params.putString("content-type", content.contentType);
        params.putBoolean("double-tap", viaDoubleTap);
        sendGaHit(contentId, "liked", content.slug, -1, null);
        logContentEvent("Liked", content, params);
        // Only likes log this Firebase event; trackContentUnliked has no matching Firebase call.
        firebaseAnalytics.logEvent("liked", null);
        CleverTapTracker.trackLike(content);
        trackCleverTapEvent("liked", buildBundle(queryPath, content.getId(), content.getType()));
    }

    public void trackContentUnliked(ContentApi content, String queryPath, String contentId, boolean viaDoubleTap) {
        Bundle params = new Bundle();
        params.putString("screen", contentId);
        params.putString("slug", content.slug);
        params.putString("content-type", content.contentType);
        params.putBoolean("double-tap", viaDoubleTap);
        sendGaHit(contentId, "unliked", content.slug, -1, null);
        logContentEvent("Unliked", content, params);
        trackCleverTapEvent("unliked", buildBundle(queryPath, content.getId(), content.getType()));
    }

    /**
     * Only tag content reaches trackFollow, because it is cast to TagApi there. Every type still
     * gets the tracker "followed" event.
     */
    public void trackContentFollowed(ContentApi content, String queryPath, String contentId) {
        if (content.isType("tag")) {
            CleverTapTracker.trackFollow((TagApi) content);
        }
        trackCleverTapEvent("followed", buildBundle(queryPath, content.getId(), content.getType()));
    }

    public void trackContentUnfollowed(ContentApi content, String queryPath, String contentId) {
        trackCleverTapEvent("unfollowed", buildBundle(queryPath, content.getId(), content.getType()));
    }

    public void trackDatePickerClicked() {
        sendGaEvent("datePicker", "clicked");
    }

    public void trackDatePickerSelected(String date) {
        sendGaEventWithLabel("datePicker", "selected", date);
    }

    /**
     * The path taken from listSignifier is overwritten with the feed slot, so position 3 and hour
     * 8 give "/daily/offset/3/8". The GA screen name pluralizes the type: a "topic" with slug
     * "bees" becomes "/feeds/daily/topics/bees".
     */
    public void trackDailyFeedViewed(String id, ContentApi content, String listSignifier, int position, int hour) {
        Bundle params = buildBundle(listSignifier, content.getId(), content.getType());
        params.putString("path", "/daily/offset/" + position + "/" + hour);
        trackCleverTapEvent("viewed", params);
        sendGaHit("daily", "view", id, -1, "/feeds/daily/" + content.getType() + "s/" + content.getSlug());
    }

    /**
     * Same payloads as trackDailyFeedViewed, with "clicked" and "click" in place of the view
     * names.
     */
    public void trackDailyFeedClicked(String id, ContentApi content, String listSignifier, int position, int hour) {
        Bundle params = buildBundle(listSignifier, content.getId(), content.getType());
        params.putString("path", "/daily/offset/" + position + "/" + hour);
        trackCleverTapEvent("clicked", params);
        sendGaHit("daily", "click", id, -1, "/feeds/daily/" + content.getType() + "s/" + content.getSlug());
    }

    public void trackDailyAdLoaded() {
        sendGaEvent("dailyAdView", "loaded");
    }

    public void trackDailyAdFailed() {
        sendGaEvent("dailyAdView", "failed");
    }

    public void trackSubscribePopupAdClicked() {
        sendGaEventWithLabel("subscribe pop-up ad button", "click", "Daily Feed");
    }

    /**
     * Only the exact sku "subscription_monthly_1" is reported as monthly; any other sku is
     * reported as yearly, and a null sku throws NullPointerException.
     */
    public void trackPurchaseClicked(String sku) {
        sendGaEventWithLabel(sku.equals("subscription_monthly_1") ? "purchase monthly subscription" : "purchase yearly subscription", "click", sku);
    }

    public void trackDetailAdLoaded(String category) {
        sendGaEventWithLabel("detailAdView", "loaded", category);
    }

    public void trackDetailAdFailed(String category) {
        sendGaEventWithLabel("detailAdView", "failed", category);
    }

    public void trackVideoKeyfactTapped(VideoApi video, String queryPath, int clickedStamp) {
        Bundle params = new Bundle();
        params.putString("digest date", queryPath);
        params.putInt("position", clickedStamp);
        params.putString("screen", "detail");
        sendGaEventWithLabel("fact", "tap", video.slug);
        logContentEvent("Video keyfact clicked", video, params);
    }

    /**
     * The list position is sent as the GA value, so a position of -1 is dropped as "no value".
     */
    public void trackPromotedClicked(ContentApi content, int position) {
        sendGaEventWithValue("promoted", "click", content.slug, position);
    }

    public void trackPromotedViewed(ContentApi content, int position) {
        sendGaEventWithValue("promoted", "view", content.slug, position);
    }

    /**
     * The GA value carries position, while listPosition reaches only the refIndex param.
     */
    public void trackReferenceClicked(ContentApi content, String queryPath, int position, int listPosition) {
        Bundle params = new Bundle();
        params.putString("digest date", queryPath);
        params.putInt("position", position);
        params.putInt("refIndex", listPosition);
        params.putString("screen", "detail");
        sendGaEventWithValue("reference", "click", content.slug, position);
        logContentEvent("Reference click", content, params);
    }

    public void trackDetailPathClicked(ContentApi content, String referrer, int position) {
        Bundle params = new Bundle();
        if (referrer != null) {
            params.putString("digest date", referrer);
        }
        params.putInt("position", position);
        params.putString("screen", "detail");
        sendGaEventWithValue("detail path", "click", content.slug, position);
        logContentEvent("Detail path click", content, params);
    }

    public void trackRelatedTopicClicked(ContentApi content, String contentId, int position) {
        sendGaEventWithValue("related topic", "click", content.slug, position);
    }

    public void trackRelatedTopicViewed(ContentApi content, int position) {
        sendGaEventWithValue("related topic", "view", content.slug, position);
    }

    public void trackCampaignClicked(String campaignId, String action) {
        sendGaEventWithLabel("campaign", action + " click", campaignId);
    }

    public void trackTopicTtsStarted(ContentApi topic) {
        sendGaEventWithLabel("topic tts", "start", topic.slug);
    }

    public void trackTopicTtsStopped(ContentApi topic) {
        sendGaEventWithLabel("topic tts", "stop", topic.slug);
    }

    /**
     * videoId is used as the GA screen name. The tracker path is built from type and slug, so type
     * "video" with slug "x" gives "/videos/x".
     */
    public void trackVideoStarted(ContentApi video, String queryPath, String contentId, int position, String videoId) {
        Bundle params = new Bundle();
        params.putString("digest date", queryPath);
        params.putInt("position", position);
        params.putString("screen", contentId);
        sendGaHit("mediaPlayer", "start", video.slug, -1, videoId);
        logContentEvent("Video start", video, params);
        firebaseAnalytics.logEvent("video_started", null);

        String destinationUrl = "/" + video.contentType + "s/" + video.slug;
        Bundle fbParams = buildBundle(destinationUrl, video.getId(), video.getType());
        fbParams.putInt("position", position);
        trackCleverTapEvent("started", fbParams);
    }

    /**
     * channelName becomes the GA screen name for the play, pause and end hits below.
     */
    public void trackVideoPlayed(ContentApi video, String queryPath, String contentId, int position, String channelName) {
        Bundle params = new Bundle();
        params.putString("digest date", queryPath);
        params.putInt("position", position);
        params.putString("screen", contentId);
        sendGaHit("mediaPlayer", "play", video.slug, -1, channelName);
        logContentEvent("Video play", video, params);
    }

    public void trackVideoPaused(ContentApi video, String queryPath, String contentId, int position, String channelName) {
        Bundle params = new Bundle();
        params.putString("digest date", queryPath);
        params.putInt("position", position);
        params.putString("screen", contentId);
        sendGaHit("mediaPlayer", "pause", video.slug, -1, channelName);
        logContentEvent("Video pause", video, params);
    }

    public void trackVideoEnded(ContentApi video, String queryPath, String contentId, int position, String channelName) {
        Bundle params = new Bundle();
        params.putString("digest date", queryPath);
        params.putInt("position", position);
        params.putString("screen", contentId);
        sendGaHit("mediaPlayer", "end", video.slug, -1, channelName);
        logContentEvent("Video end", video, params);
    }

    /**
     * Sends only to the static helper and the tracker, with no GA hit. content must be a VideoApi,
     * because trackWatch casts it.
     */
    public void trackVideoWatched(ContentApi video, String queryPath, String contentId, int position, int percentage) {
        CleverTapTracker.trackWatch(video, percentage);

        String destinationUrl = "/" + video.contentType + "s/" + video.slug;
        Bundle fbParams = buildBundle(destinationUrl, video.getId(), video.getType());
        fbParams.putInt("position", position);
        fbParams.putInt("percent", percentage);
        trackCleverTapEvent("watched", fbParams);
    }

    /**
     * queryPath becomes the GA action and the slug becomes the label.
     */
    public void trackCarouselChanged(ContentApi video, String queryPath, int position) {
        Bundle params = new Bundle();
        params.putString("slug", video.slug);
        params.putString("content-type", video.contentType);
        sendGaEventWithLabel("carousel changed", queryPath, video.slug);
    }

    public void trackContentShared(ContentApi content, String queryPath, int position) {
        Bundle params = new Bundle();
        params.putString("action", "share");
        params.putString("type", "content");
        params.putString("screen", queryPath);
        params.putInt("position", position);
        sendGaEventWithLabel(queryPath, "shared", content.slug);
        logContentEvent("Shared", content, params);
    }

    /**
     * appliedTheme is stored under "screen", and referrer becomes the tracker path. The static
     * helper also raises Share Count.
     */
    public void trackShareCompleted(ContentApi content, String sharedNetwork, String appliedTheme, String referrer, int position) {
        Bundle params = new Bundle();
        params.putString("network", sharedNetwork);
        params.putString("screen", appliedTheme);
        params.putInt("position", position);
        logContentEvent("Share completed", content, params);
        CleverTapTracker.trackShare(content, sharedNetwork);

        Bundle fbParams = buildBundle(referrer, content.getId(), content.getType());
        fbParams.putString("network", sharedNetwork);
        trackCleverTapEvent("shared", fbParams);
    }

    public void trackDailyDigestHourChanged(int hour) {
        Bundle params = new Bundle();
        params.putInt("hour", hour);
        params.putString("screen", "notification_settings");
        trackEvent("Daily digest hour preference changed", params);
    }

    /**
     * Each toggle sends two GA events: the label "true" or "false" under "daily notification", and
     * "enabled" or "disabled" under "notification".
     */
    public void trackDailyNotificationToggled(boolean enabled) {
        sendGaEventWithLabel("daily notification", "enabled", "" + enabled);
        sendGaEventWithLabel("notification", "registration", enabled ? "enabled" : "disabled");
    }

    /**
     * One bundle is reused for both backends. campaign_name is removed after the Firebase call, so
     * the tracker event carries only notification_id and campaign_id.
     */
    public void trackNotificationReceived(String advertisingId, String campaignId, String title) {
        sendGaEventWithLabel("notification", "received", title);
        Bundle params = new Bundle();
        params.putString("notification_id", advertisingId);
        params.putString("campaign_id", campaignId);
        params.putString("campaign_name", title);
        firebaseAnalytics.logEvent("notification_received", params);
        params.remove("campaign_name");
        trackCleverTapEvent("notification_received", params);
    }

    /**
     * Uses the same payload split as trackNotificationReceived, for an opened notification.
     */
    public void trackNotificationOpened(String advertisingId, String campaignId, String title) {
        sendGaEventWithLabel("notification", "opened", title);
        Bundle params = new Bundle();
        params.putString("notification_id", advertisingId);
        params.putString("campaign_id", campaignId);
        params.putString("campaign_name", title);
        firebaseAnalytics.logEvent("notification_opened", params);
        params.remove("campaign_name");
        trackCleverTapEvent("notification_opened", params);
    }

    /**
     * Uses the same payload split as trackNotificationReceived, for a dismissed notification.
     */
    public void trackNotificationDismissed(String advertisingId, String campaignId, String title) {
        sendGaEventWithLabel("notification", "dismissed", title);
        Bundle params = new Bundle();
        params.putString("notification_id", advertisingId);
        params.putString("campaign_id", campaignId);
        params.putString("campaign_name", title);
        firebaseAnalytics.logEvent("notification_dismissed", params);
        params.remove("campaign_name");
        trackCleverTapEvent("notification_dismissed", params);
    }

    /**
     * appliedTheme is sent as the path, and the clicked element id as "element".
     */
    public void trackSearchClicked(String appliedTheme, String elementId, String query) {
        Bundle params = new Bundle();
        params.putString("path", appliedTheme);
        params.putString("element", elementId);
        params.putString("query", query);
        params.putString("event_type", "search");
        trackCleverTapEvent("clicked", params);
    }

    public void trackSearchSubmitted(String appliedTheme, String query) {
        Bundle params = new Bundle();
        params.putString("path", appliedTheme);
        params.putString("element", "search_bar");
        params.putString("query", query);
        params.putString("event_type", "search");
        trackCleverTapEvent("submitted", params);
    }

    public void trackContentClicked(String queryPath, ContentApi content) {
        trackCleverTapEvent("clicked", buildBundle(queryPath, content.getId(), content.getType()));
    }

    /**
     * Each install sends two GA events, one under "today" and one under "widget".
     */
    public void trackWidgetInstalled() {
        sendGaEvent("today", "install");
        sendGaEvent("widget", "installed");
    }

    /**
     * The screen becomes "today/" plus the formatted date. It starts with none of the content
     * prefixes, so no "visited" event is sent.
     */
    public void trackTodayView(Date selectedDate) {
        trackScreen("today/" + DateUtils.getDefaultDateFormat().format(selectedDate));
    }

    public void trackTodayTopicOpened(String topicSlug) {
        sendGaEventWithLabel("today", "open topic", topicSlug);
        sendGaEvent("widget", "topic opened");
    }

    public void trackTodayResized(Date date) {
        sendGaEventWithLabel("today", "resized", DateUtils.getDefaultDateFormat().format(date));
    }

    private void logEvent(String eventName) {

    }

    private void logContentEvent(String eventName, ContentApi content, Bundle params) {

    }

    /**
     * Static helper holding one CleverTap client and running counts shared by all callers.
     * pushUserProfile loads the counts from the stored profile, and trackAppOpened loads App Open
     * Count. Methods that increment without reloading count from zero until that load has run.
     */
    public static class CleverTapTracker {
        /**
         * Null until init succeeds, and reset to null when init fails.
         */
        private static CleverTapAPI cleverTapClient;

        /**
         * In-memory mirrors of profile counters; each increment is pushed back as the new profile
         * value.
         */
        private static int loginCount;
        private static int shareCount;
        private static int likeCount;
        private static int watchCount;
        private static int invitedCount;
        private static int appOpenCount;

        public static boolean isInitialized() {
            return cleverTapClient != null;
        }

        /**
         * If CleverTap metadata or permissions are missing, the client is left null. The finally
         * block sets debug level 0 in either case.
         */
        public static void init(Context context) {
            try {
                cleverTapClient = CleverTapAPI.getInstance(context);
                cleverTapClient.enablePersonalization();
            } catch (CleverTapMetaDataNotFoundException | CleverTapPermissionsNotSatisfied e) {
                cleverTapClient = null;
            } finally {
                CleverTapAPI.setDebugLevel(0);
            }
        }

        /**
         * Skips users without an id and creates the client if needed. Non-null values in authInfo
         * override Name and Photo, and add Gender.
         */
        private static void pushUserProfile(Context context, UserApi user, Bundle authInfo) {
            if (user == null || user.getId() == null) {
                return;
            }

            if (!isInitialized()) {
                init(context);
            }

            Map<String, Object> profileUpdate = new HashMap<String, Object>();
            profileUpdate.put("Name", user.getName());
            profileUpdate.put("Identity", user.getAnalyticsId());
            profileUpdate.put("Email", user.getEmail());
            profileUpdate.put("Photo", user.getPhotoUrl());
            profileUpdate.put("Register Date", user.getCreated());
            profileUpdate.put("Tz", TimeZone.getDefault().getID());
            profileUpdate.put("MSG-sms", false);

            // Sets MSG-push only to false, and only when the profile has push on while the
            // system-level subscription is off.
            if (isPushEnabled()) {
                boolean systemPushEnabled = PushSubscriptionManager.getInstance(context).isPushEnabled();
                if (!systemPushEnabled) {
                    profileUpdate.put("MSG-push", false);
                }
            }

            if (authInfo != null) {
                if (authInfo.containsKey("Name") && authInfo.getString("Name") != null) {
                    profileUpdate.put("Name", authInfo.getString("Name"));
                }

                if (authInfo.containsKey("Photo") && authInfo.getString("Photo") != null) {
                    profileUpdate.put("Photo", authInfo.getString("Photo"));
                }

                if (authInfo.containsKey("Gender") && authInfo.getString("Gender") != null) {
                    profileUpdate.put("Gender", authInfo.getString("Gender"));
                }
            }

            // After the push, the counters are reloaded so later increments continue from stored
            // totals. For example, a stored Like Count of 4 makes the next trackLike push 5.
            pushProfile(profileUpdate);

            // An absent property resets the counter to 0; a stored value is cast to Integer.
            if (cleverTapClient.profile.getProperty("Login Count") == null) {
                loginCount = 0;
            } else {
                loginCount = (Integer) cleverTapClient.profile.getProperty("Login Count");
            }

            if (cleverTapClient.profile.getProperty("Share Count") == null) {
                shareCount = 0;
            } else {
                shareCount = (Integer) cleverTapClient.profile.getProperty("Share Count");
            }

            if (cleverTapClient.profile.getProperty("Like Count") == null) {
                likeCount = 0;
            } else {
                likeCount = (Integer) cleverTapClient.profile.getProperty("Like Count");
            }

            if (cleverTapClient.profile.getProperty("Watch Count") == null) {
                watchCount = 0;
            } else {
                watchCount = (Integer) cleverTapClient.profile.getProperty("Watch Count");
            }

            if (cleverTapClient.profile.getProperty("# of Invited") == null) {
                invitedCount = 0;
            } else {
                invitedCount = (Integer) cleverTapClient.profile.getProperty("# of Invited");
            }
        }

        public static void disablePush() {
            setPushEnabled(false);
        }

        /**
         * Returns the stored MSG-push flag. It returns false when the profile or property is
         * missing, or when reading throws, for example with no client or a non-Boolean value.
         */
        public static boolean isPushEnabled() {
            try {
                if (cleverTapClient.profile != null && cleverTapClient.profile.getProperty("MSG-push") != null) {
                    return (Boolean)cleverTapClient.profile.getProperty("MSG-push");
                }
            } catch (Exception e) {
                //ignore
            }
            return false;
        }

        public static void setPushEnabled(boolean enabled) {
            Map<String, Object> profileUpdate = new HashMap<String, Object>();
            profileUpdate.put("MSG-push", enabled);
            pushProfile(profileUpdate);
        }

        /**
         * Counts opens from the stored profile rather than memory, so a stored 9 is pushed as 10.
         * First App Opened is written only when absent; Last App Opened is written every time.
         */
        public static void trackAppOpened(String origin) {
            pushEvent("App Opened", "Source", origin);

            if (cleverTapClient.profile.getProperty("App Open Count") == null) {
                appOpenCount = 0;
            } else {
                appOpenCount = (Integer) cleverTapClient.profile.getProperty("App Open Count");
            }

            Map<String, Object> profileUpdate = new HashMap<String, Object>();
            if (cleverTapClient.profile.getProperty("First App Opened") == null) {
                profileUpdate.put("First App Opened", DateUtils.getToday());
            }
            appOpenCount++;
            profileUpdate.put("App Open Count", appOpenCount);
            profileUpdate.put("Last App Opened", DateUtils.getToday());
            profileUpdate.put("App Version", "3.21.6");
            pushProfile(profileUpdate);
        }

        /**
         * Increments the in-memory loginCount without reloading it, so it relies on an earlier
         * pushUserProfile; otherwise it counts from 0.
         */
        public static void trackLogin(String network) {
            pushEvent("Logged In", "Auth Type", network);
            loginCount++;
            Map<String, Object> profileUpdate = new HashMap<String, Object>();
            profileUpdate.put("Login Count", loginCount);
            profileUpdate.put("Last Auth Type", network);
            profileUpdate.put("Last Logged In", DateUtils.getToday());
            profileUpdate.put("Last Client", "Android");
            pushProfile(profileUpdate);
        }

        /**
         * Photo Uploaded is true unless the photo URL ends with the default profile image path.
         * The user's photo URL must be non-null.
         */
        public static void trackRegistration(UserApi user, String network) {
            pushEvent("Registered", "Auth Type", network);
            Map<String, Object> profileUpdate = new HashMap<String, Object>();
            profileUpdate.put("Register Network", network);
            profileUpdate.put("Register Date", DateUtils.getToday());
            profileUpdate.put("Username", user.getUsername());
            profileUpdate.put("Photo Uploaded", !user.getPhotoUrl().endsWith("https://assets.example/profile-default.gif"));
            pushProfile(profileUpdate);
        }

        /**
         * Creator is the video's provider title and Advertiser is the campaign name; each is "Not
         * set" otherwise.
         */
        public static void trackShare(ContentApi content, String network) {
            String contentTag = content.getPreferredTagName();
            String creator = "Not set";
            if (content instanceof VideoApi) {
                creator = ((VideoApi) content).provider.title;
            }
            String advertiser = "Not set";
            if (content.hasCampaign()) {
                advertiser = content.campaign.name;
            }

            pushEvent("Shared",
                    "Network", TextFormats.capitalize(network),
                    "Content ID", content.getId(),
                    "Content Slug", content.getSlug(),
                    "Content Type", TextFormats.capitalize(content.getType()),
                    "Tag", contentTag != null ? contentTag : "Not set",
                    "Creator", creator,
                    "Advertiser", advertiser);

            Map<String, Object> profileUpdate = new HashMap<String, Object>();
            if (cleverTapClient.profile.getProperty("First Shared") == null) {
                profileUpdate.put("First Shared", DateUtils.getToday());
            }
            shareCount++;
            profileUpdate.put("Share Count", shareCount);
            profileUpdate.put("Last Shared", DateUtils.getToday());
            pushProfile(profileUpdate);

            // The tag is removed before being added so the multi-value list holds it once. A value
            // stored as a plain String is removed whole instead.
            Object tagsSharedArray = cleverTapClient.profile.getProperty("Tags Shared");
            if (tagsSharedArray != null) {
                if (tagsSharedArray instanceof String) {
                    cleverTapClient.profile.removeValueForKey("Tags Shared");
                } else {
                    cleverTapClient.profile.removeMultiValueForKey("Tags Shared", contentTag);
                }
            }
            cleverTapClient.profile.addMultiValueForKey("Tags Shared", contentTag);
        }

        public static void trackFollow(TagApi tag) {
            pushEvent("Followed",
                    "Content ID", tag.id,
                    "Content Name", tag.name,
                    "Content Namespace", tag.namespace,
                    "Content Type", TextFormats.capitalize(tag.getType()));
        }

        /**
         * Unlike trackShare, the advertiser here is the campaign slug, and the video check uses
         * isType rather than instanceof.
         */
        public static void trackLike(ContentApi content) {
            String contentTag = content.getPreferredTagName();
            String creator = "Not set";
            if (content.isType("video")) {
                creator = ((VideoApi) content).provider.title;
            }
            String advertiser = "Not set";
            if (content.hasCampaign()) {
                advertiser = content.campaign.slug;
            }

            pushEvent("Liked",
                    "Content ID", content.getId(),
                    "Content Slug", content.getSlug(),
                    "Content Type", TextFormats.capitalize(content.getType()),
                    "Tag", contentTag != null ? contentTag : "Not set",
                    "Creator", creator,
                    "Advertiser", advertiser);

            Map<String, Object> profileUpdate = new HashMap<String, Object>();
            if (cleverTapClient.profile.getProperty("First Liked") == null) {
                profileUpdate.put("First Liked", DateUtils.getToday());
            }
            likeCount++;
            profileUpdate.put("Like Count", likeCount);
            profileUpdate.put("Last Liked", DateUtils.getToday());
            pushProfile(profileUpdate);

            Object likedTagsArray = cleverTapClient.profile.getProperty("Tags Liked");
            if (likedTagsArray != null) {
                if (likedTagsArray instanceof String) {
                    cleverTapClient.profile.removeValueForKey("Tags Liked");
                } else {
                    cleverTapClient.profile.removeMultiValueForKey("Tags Liked", contentTag);
                }
            }
            cleverTapClient.profile.addMultiValueForKey("Tags Liked", contentTag);
        }

        /**
         * content must be a VideoApi, since it is cast for the provider slug. Watch Count rises
         * only on a report of exactly 50 percent, so reports of 25, 50 and 100 add one.
         */
        public static void trackWatch(ContentApi content, int percentage) {
            String contentTag = content.getPreferredTagName();
            pushEvent("Watched",
                    "Content ID", content.getId(),
                    "Content Slug", content.getSlug(),
                    "Creator", ((VideoApi) content).provider.slug,
                    "Tag", contentTag != null ? contentTag : "Not set",
                    "Percentage", percentage + "%");

            Map<String, Object> profileUpdate = new HashMap<String, Object>();
            if (cleverTapClient.profile.getProperty("First Watched") == null) {
                profileUpdate.put("First Watched", DateUtils.getToday());
            }
            if (percentage == 50) {
                watchCount++;
                profileUpdate.put("Watch Count", watchCount);
            }
            profileUpdate.put("Last Watched", DateUtils.getToday());
            pushProfile(profileUpdate);
        }

        /**
         * Pushes the profile update before the "Viewed" event.
         */
        public static void trackViewedPath(String deepLink) {
            Map<String, Object> profileUpdate = new HashMap<String, Object>();
            profileUpdate.put("Last Viewed Path", deepLink);
            profileUpdate.put("Last Viewed", DateUtils.getToday());
            pushProfile(profileUpdate);

            pushEvent("Viewed", "Path", deepLink);
        }

        public static void trackVisit(ContentApi content, String referrer) {
            pushEvent("Visited", "Path", referrer, "Content ID", content.getId());
        }

        /**
         * Increments the in-memory invitedCount loaded by pushUserProfile, then pushes the profile
         * before the "Invited" event.
         */
        public static void trackInvite(String network) {
            invitedCount++;
            Map<String, Object> profileUpdate = new HashMap<String, Object>();
            profileUpdate.put("# of Invited", invitedCount);
            profileUpdate.put("Last Invited", DateUtils.getToday());
            pushProfile(profileUpdate);

            pushEvent("Invited", "Invite network", network);
        }

        /**
         * params alternate key and value, with keys converted by String.valueOf, and a repeated
         * key keeps its last value. An odd count throws ArrayIndexOutOfBoundsException. For
         * example, ("Viewed", "Path", "/x") yields {"Path": "/x"}.
         */
        public static void pushEvent(String name, Object... params) {
            Map<String, Object> event = new HashMap<String, Object>();
            for (int i = 0; i < params.length; i += 2) {
                event.put(String.valueOf(params[i]), params[i + 1]);
            }
            sendEvent(name, event);
        }

        /**
         * Exceptions from the push, including a null client, are logged under logTag so a failed
         * profile push does not reach the caller.
         */
        private static void pushProfile(Map<String, Object> eventProps) {
            try {
                cleverTapClient.profile.push(eventProps);
            } catch (Exception e) {
                Log.e(logTag, "CleverTap.pushProfile", e);
            }
        }

        /**
         * Adds Client and Version to every event, overwriting any caller values under those keys.
         * A failed push is logged, not thrown.
         */
        private static void sendEvent(String eventName, Map<String, Object> eventProps) {
            Map<String, Object> event = eventProps != null ? eventProps : new HashMap<String, Object>();
            event.put("Client", "Android");
            event.put("Version", "3.21.6");
            try {
                cleverTapClient.event.push(eventName, event);
            } catch (Exception e) {
                Log.e(logTag, "CleverTap.sendCleverTap: eventName=" + eventName, e);
            }
        }
    }
}
