/*
 * Relays app events to Google Analytics, Firebase Analytics, Branch, Crashlytics, CleverTap and an
 * optional in-house event client. One shared instance is built through getInstance or setup. Its
 * constructor configures the Google Analytics tracker, starts the nested CleverTap helper and
 * Firebase, and creates the event client only when the client config enables it. Each public on*
 * method turns one app event into some mix of a Google Analytics hit (through the
 * sendUnlabeledEvent → sendLabeledEvent → sendValuedEvent → sendHit chain), a Bundle for the event
 * client (usually built by createContentBundle and sent by trackEvent), Firebase or Branch
 * actions, and CleverTap calls. The nested CleverTap class holds a static client and profile
 * counters that updateProfile loads and the send* methods increment and push back.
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
import com.ralmetec.dailycuriosity.analytics.AnalyticsClient;
import com.ralmetec.dailycuriosity.analytics.AnalyticsConfig;
import com.ralmetec.dailycuriosity.messaging.SubscriptionManager;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.IntentUtils;
import com.ralmetec.dailycuriosity.util.PreferenceUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import retrofit.client.Response;

/**
 * Local logger to relay event analytics to third party services.
 */
public class EventLogger {

    /**
     * Log tag for this class and for the nested CleverTap helper, whose catch blocks log under the
     * same tag.
     */
    public static final String TAG = "EventLogger";

    public static final String EVENT_TAP_REFERENCE_TOPIC = "topic";
    public static final String EVENT_TAP_REFERENCE_BUTTON = "tap to learn";

    // How often hits get dispatched by default
    public static final int GA_DEFAULT_DISPATCH_PERIOD = 1800; // seconds
    // Value is only applicable in certain events
    public static final int GA_DEFAULT_VALUE_NONE = -1;


    /**
     * Shared instance; setup discards and rebuilds it, while getInstance only creates it on first
     * use.
     */
    private static EventLogger instance;

    private final Context context;

    /**
     * Created in setupAnalytics during construction and kept so the dispatch period set there
     * stays with the GA client.
     */
    private GoogleAnalytics analytics;
    /**
     * Single GA tracker used by every hit; its screen name is changed by sendHit and trackScreen
     * before each send, so hits carry whichever screen was set last.
     */
    private Tracker tracker;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Fixed at construction from the client config; when false, eventClient stays null and the
     * lifecycle methods do nothing.
     */
    private final boolean analyticsEnabled;
    /**
     * Snapshot of the stored new-user flag taken before the constructor clears it, so it is true
     * only for an instance created while the stored flag was still set. Every screen view sends it
     * as the "new user" field.
     */
    private final boolean newUser;
    /**
     * Null whenever analyticsEnabled is false; trackEvent checks for null, so content events are
     * silently skipped in that case.
     */
    private AnalyticsClient eventClient;

    /**
     * Rebuilds the shared instance and binds it to the application's lifecycle. Any old instance
     * is unregistered first, so its callbacks stop firing before the replacement registers its
     * own.
     */
    public static void setup(Application app) {
        // Clearing instance here makes the following getInstance call build a fresh EventLogger
        // instead of returning the old one.
        if (instance != null) {
            instance.unregisterLifeCycleCallbacks(app);
            instance = null;
        }

        // Passes the application context, not the Application itself, so the singleton holds the
        // longest-lived context available.
        instance = getInstance(app.getApplicationContext());
        instance.registerLifeCycleCallbacks(app);
    }

    /**
     * Lazily creates the singleton. The synchronized modifier keeps two threads from both building
     * one; setup itself is not synchronized.
     */
    public static synchronized EventLogger getInstance(Context context) {
        if (instance == null)
            instance = new EventLogger(context);

        return instance;
    }

    /**
     * Construction order: read and clear the new-user flag, configure GA, start CleverTap, then
     * Firebase and the optional event client.
     */
    private EventLogger(Context context) {
        this.context = context;
        // Reads the persisted flag before overwriting it, so this instance keeps the true value
        // even though storage now says false.
        newUser = PreferenceUtils.getIsNewUser(this.context);
        if (newUser) {
            // Clearing the stored flag right away means a later instance, including one rebuilt by
            // setup, reports the user as not new.
            PreferenceUtils.setIsNewUser(this.context, false);
        }

        setupAnalytics();
        CleverTap.setup(context);

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
        // The event client is requested only when enabled. Every later use goes through the
        // analyticsEnabled or null checks below.
        analyticsEnabled = AnalyticsConfig.ClientConfig.isClientEnabled();
        if (analyticsEnabled)
            eventClient = AnalyticsClient.getInstance(context);
    }

    /**
     * Returns null when the client config disabled the event client.
     */
    public AnalyticsClient getEventClient() {
        return eventClient;
    }

    /**
     * The analyticsEnabled guard matters because eventClient is null when it is false.
     */
    public void registerLifeCycleCallbacks(Application app) {
        if (analyticsEnabled)
            eventClient.registerLifeCycleCallbacks(app);
    }

    public void unregisterLifeCycleCallbacks(Application app) {
        if (analyticsEnabled)
            eventClient.unregisterLifeCycleCallbacks(app);
    }

    /**
     * Builds the common event-client payload, skipping any null argument. The second argument is
     * parsed with Integer.parseInt into "content_id" and also marks event_type "content";
     * non-numeric text throws NumberFormatException to the caller. For example, ("/videos/x",
     * "42", "video") gives path=/videos/x, content_id=42, event_type=content, content_type=video.
     */
    private Bundle createContentBundle(String path, String eventType, String contentType) {
        Bundle params = new Bundle();

        if (path != null)
            params.putString("path", path);

        // When the id is null, no event_type is set here, so callers such as onAppOpened and
        // onNavItemClicked add their own.
        if (eventType != null) {
            params.putInt("content_id", Integer.parseInt(eventType));
            params.putString("event_type", "content");
        }

        if (contentType != null)
            params.putString("content_type", contentType);

        return params;
    }

    /**
     * The dispatch period is set on the shared GA client before the tracker is created. Automatic
     * activity tracking is turned off, so screens reach GA only through trackScreen and sendHit.
     */
    private void setupAnalytics() {
        analytics = GoogleAnalytics.getInstance(context);
        analytics.setLocalDispatchPeriod(GA_DEFAULT_DISPATCH_PERIOD);
        // Tracker id comes from AppConfig.analyticsId; every GA hit in this class goes to this one
        // property.
        tracker = analytics.newTracker(AppConfig.analyticsId);
        tracker.enableAutoActivityTracking(false);
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Sets the Crashlytics user only when both the user and its id exist; otherwise Crashlytics
     * keeps whatever it had before.
     */
    public void setupCrashlyticsUser(UserApi user, Bundle profile) {
        if (user != null && user.getId() != null) {
            Crashlytics.setUserIdentifier(user.getId());
            Crashlytics.setUserName(user.getUsername());
            Crashlytics.setUserEmail(user.getEmail());
        }
    }

    /**
     * Thin pass-through; the null-user and missing-id checks live in CleverTap.updateProfile.
     */
    public void setupCleverTapUser(UserApi user, Bundle profile) {
        CleverTap.updateProfile(context, user, profile);
    }

    /**
     * Shared login and registration step that tags GA, Firebase, CleverTap and Crashlytics with
     * the same user. The user must be non-null because getId is called right away.
     */
    private void identifyUser(UserApi user, Bundle params, boolean allowTracking) {
        final String uid = user.getId();
        if (uid != null) {
            // "&uid" is the GA user-id parameter. Once set on the tracker, it rides along on every
            // later hit from this tracker.
            tracker.set("&uid", uid);
        }

        // Called even when uid is null, passing null through to Firebase.
        firebaseAnalytics.setUserId(uid);

        setupCleverTapUser(user, params);
        setupCrashlyticsUser(user, params);
    }

    /**
     * All three convenience senders end in sendHit with a null path, so none of them sends a
     * screen view.
     */
    private void sendUnlabeledEvent(String cat, String action) {
        sendLabeledEvent(cat, action, null);
    }

    private void sendLabeledEvent(String cat, String action, String label) {
        // GA_DEFAULT_VALUE_NONE (-1) tells sendHit to leave the value field off the hit.
        sendValuedEvent(cat, action, label, GA_DEFAULT_VALUE_NONE);
    }

    private void sendValuedEvent(String cat, String action, String label, int value) {
        sendHit(cat, action, label, value, null);
    }

    /**
     * Sends one GA event and, when path is non-null, first sets and sends that path as a screen
     * view so the event is tied to it. With a null path the screen name is cleared, so the event
     * is not credited to the screen left by an earlier call.
     */
    private void sendHit(String cat, String action, String label, int value, String path) {
        if (path != null) {
            tracker.setScreenName(path);
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set("new user", String.valueOf(newUser))
                    .build());
        } else {
            tracker.setScreenName(null);
        }

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(cat)
                .setAction(action);

        // A null label is left off the hit rather than sent as an empty label.
        if (label != null)
            builder.setLabel(label);

        // Any value other than -1 is sent, including 0. A real value of -1, such as
        // onTourSkip(-1), is treated as "no value" and dropped.
        if (value != GA_DEFAULT_VALUE_NONE)
            builder.setValue(value);

        tracker.send(builder.build());
    }

    /**
     * Routes through ignoreContentEvent with no content, which returns at once, so these bundles
     * go to no service.
     */
    private void sendBundleEvent(String event, Bundle eventData) {
        ignoreContentEvent(event, null, eventData);
    }

    /**
     * Single gateway to the event client; the null check covers the disabled case.
     */
    private void trackEvent(String name, Bundle params) {
        if (eventClient != null)
            eventClient.track(name, params);
    }

    public void trackScreen(String screenName) {
        trackScreen(screenName, null);
    }

    /**
     * Records a GA screen view and, for content screens, a "visited" event on the event client.
     * The caller's bundle is changed in place: "screen" is added to it.
     */
    public void trackScreen(String screenName, Bundle params) {
        if (params == null)
            params = new Bundle();

        // Written before the try block, so this line runs even when a later step throws.
        params.putString("screen", screenName);
        try {
            String path = "/" + screenName;
            // Only screen names starting with topic, video, digest or tag can produce a visited
            // event, and only when the caller supplied "contentId". For example, "topic/abc" with
            // contentId "42" sends visited with path=/topic/abc and content_id=42, while
            // "today/..." from the widget never does.
            boolean shouldTrack = screenName.startsWith("topic")
                    || screenName.startsWith("video")
                    || screenName.startsWith("digest")
                    || screenName.startsWith("tag");
            if (shouldTrack && params.containsKey("contentId")) {
                Bundle contentBundle = createContentBundle(path,
                        params.getString("contentId"),
                        params.getString("contentType"));
                // The optional label is copied across under the event client's snake_case key.
                if (params.containsKey("contentLabel"))
                    contentBundle.putString("content_label", params.getString("contentLabel"));

                trackEvent("visited", contentBundle);
            }

            // The GA screen view is sent whether or not a visited event went out.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set("new user", String.valueOf(newUser))
                    .build());
        } catch (Exception e) {
            // Any failure inside the try, such as a non-numeric contentId or a null screenName, is
            // logged rather than thrown, so screen tracking never breaks the calling screen.
            Log.e(TAG, "trackScreen: screen=" + screenName, e);
        }
    }

    /**
     * Reports an app open to CleverTap and GA, starts a new event-client session, and then sends
     * app_opened to the event client.
     */
    public void onAppOpened(String source, String path) {
        CleverTap.sendAppOpenEvent(source);

        // GA value 0 means a cold start and 1 means a resume, with the opened path as the label.
        sendValuedEvent("app open", source, path, AppConfig.coldStart ? 0 : 1);

        // The session id is generated before the app_opened event is tracked below.
        if (eventClient != null)
            eventClient.generateSessionId();

        // No content id is passed, so the bundle holds only the stripped path with a leading
        // slash, and event_type is filled in below.
        Bundle contentBundle = createContentBundle("/" + IntentUtils.stripPathFromUri(path), null, null);
        contentBundle.putString("origin", source);
        // "resumed" is the inverse of AppConfig.coldStart, matching the 0/1 GA value above.
        contentBundle.putBoolean("resumed", !AppConfig.coldStart);
        contentBundle.putString("event_type", "app_opened");

        trackEvent("app_opened", contentBundle);
    }

    public void onSigninClick(String siteName) {
        Bundle d = new Bundle();
        d.putString("network", siteName);
        sendBundleEvent("Sign In Click", d);
    }

    /**
     * Identifies the user everywhere, then records the login as a Branch action.
     */
    public void onLoginSuccess(UserApi user, Bundle profile) {
        identifyUser(user, profile, false);

        Branch.getInstance(context).userCompletedAction("Logged In");
    }

    /**
     * The response must be non-null; its status and reason go into a bundle that sendBundleEvent
     * does not forward anywhere.
     */
    public void onLoginFailure(Response response) {
        Bundle d = new Bundle();
        d.putInt("status", response.getStatus());
        d.putString("reason", response.getReason());
        sendBundleEvent("Login Failed", d);
    }

    public void onRegisterSuccess(UserApi user, Bundle profile) {
        // Unlike login, registration also logs a Firebase "registered" event before the Branch
        // action.
        identifyUser(user, profile, true);
        firebaseAnalytics.logEvent("registered", null);
        Branch.getInstance(context).userCompletedAction("Registered");
    }

    public void onRegisterFailure(Response response) {
        Bundle d = new Bundle();
        d.putInt("status", response.getStatus());
        d.putString("reason", response.getReason());
        sendBundleEvent("Register User Failed", d);
    }

    public void onMergeFailure(Response response) {
        Bundle d = new Bundle();
        d.putInt("status", response.getStatus());
        d.putString("reason", response.getReason());
        sendBundleEvent("Merge User Failed", d);
    }

    /**
     * screenName becomes the bundle's "path". Because no content id is given, event_type is set
     * here to "navigation".
     */
    public void onNavItemClicked(String screenName, String itemName) {
        Bundle bundle = createContentBundle(screenName, null, null);
        bundle.putString("element", itemName);
        bundle.putString("event_type", "navigation");
        trackEvent("clicked", bundle);
    }

    public void onNotificationSettingsClick() {
        ignoreEvent("Notification Settings click");
    }

    public void onSettingsClick() {
        Bundle d = new Bundle();
        d.putString("screen", "nav");
        sendBundleEvent("Account Settings click", d);
    }

    public void onAppReviewClick() {
        Bundle d = new Bundle();
        d.putString("screen", "nav");
        sendBundleEvent("App Review click", d);
    }

    public void onAppShareIntent(String app) {
        Bundle d = new Bundle();
        d.putString("screen", "nav");
        sendBundleEvent("App share", d);

        CleverTap.sendInvitedEvent(app);
    }

    public void onWebsiteClick(String url, String source) {
        Bundle d = new Bundle();
        d.putString("screen", "nav");
        d.putString("digest date", url);
        d.putString("ref", source);
        ignoreEvent("Website click");
    }

    /**
     * The boolean is the new setting state, stored as "enabled".
     */
    public void onNightModeClick(boolean feat) {
        Bundle d = new Bundle();
        d.putString("screen", "nav");
        d.putBoolean("enabled", feat);
        sendBundleEvent("Night Mode Settings click", d);
    }

    public void onListeningModeClick(boolean feat) {
        Bundle d = new Bundle();
        d.putString("screen", "nav");
        d.putBoolean("enabled", feat);
        sendBundleEvent("Listening Mode Settings click", d);
    }

    /**
     * Sends a GA screen view for "tour" plus an event labeled "slide:N"; for example, slide 3
     * gives the label "slide:3".
     */
    public void onTourSlide(int slideNo) {
        Bundle d = new Bundle();
        d.putString("screen", "tour");
        d.putInt("slide", slideNo);
        sendHit("tour", "view", "slide:" + slideNo, GA_DEFAULT_VALUE_NONE, "tour");
        sendBundleEvent("Tour slide viewed", d);
    }

    public void onTourSkip(int currSlide) {
        Bundle d = new Bundle();
        d.putString("screen", "tour");
        d.putInt("position", currSlide);
        // The current slide index is sent as the GA value. Index -1 equals the no-value marker and
        // would be omitted.
        sendHit("tour", "skip", null, currSlide, "tour");
        sendBundleEvent("Tour skipped", d);
    }

    /**
     * Applies the same GA and Firebase user id as identifyUser, but without CleverTap or
     * Crashlytics profiles, then logs the skip.
     */
    public void onLoginSkip(UserApi user) {
        final String uid = user.getId();
        if (uid != null) {
            tracker.set("&uid", uid);
        }

        firebaseAnalytics.setUserId(uid);
        sendUnlabeledEvent("registration", "skip login");
    }

    public void onReviewPromptShown() {
        sendUnlabeledEvent("review prompt", "appeared");
    }

    public void onReviewPromptDismissed() {
        sendUnlabeledEvent("review prompt", "dismissed");
    }

    public void onReviewPromptLoved() {
        sendUnlabeledEvent("review prompt", "loved");
    }

    public void onReviewAppAlertClicked() {
        sendUnlabeledEvent("review feedback", "clicked");
    }

    public void onReviewAppAlertDismissed() {
        sendUnlabeledEvent("review feedback", "dismissed");
    }

    public void onSendFeedbackClicked() {
        sendUnlabeledEvent("review feedback", "email clicked");
    }

    public void onSendFeedbackDismissed() {
        sendUnlabeledEvent("review feedback", "email dismissed");
    }

    /**
     * GA gets the source screen as the category and the slug as the label. Firebase, Branch and
     * CleverTap each record the like, and the event client receives the content bundle. getId must
     * be numeric because createContentBundle parses it.
     */
    public void onContentLiked(ContentApi content, String path, String source, boolean wasDoubleTap) {
        Bundle d = new Bundle();
        d.putString("screen", source);
        d.putString("slug", content.slug);
        d.putString("content-type", content.contentType);
        d.putBoolean("double-tap", wasDoubleTap);
        sendLabeledEvent(source, "liked", content.slug);
        ignoreContentEvent("Liked", content, d);
        firebaseAnalytics.logEvent("liked", null);
        Branch.getInstance(context).userCompletedAction("Liked");

        CleverTap.sendLikedEvent(content);
        // getType feeds "content_type", and the path argument becomes the bundle's "path".
        trackEvent("liked", createContentBundle(path, content.getId(), content.getType()));
    }

    /**
     * Mirrors onContentLiked for GA and the event client, with no Firebase, Branch or CleverTap
     * step.
     */
    public void onContentUnliked(ContentApi content, String path, String source, boolean wasDoubleTap) {
        Bundle d = new Bundle();
        d.putString("screen", source);
        d.putString("slug", content.slug);
        d.putString("content-type", content.contentType);
        d.putBoolean("double-tap", wasDoubleTap);
        sendLabeledEvent(source, "unliked", content.slug);
        ignoreContentEvent("Unliked", content, d);

        trackEvent("unliked", createContentBundle(path, content.getId(), content.getType()));
    }

    /**
     * Only tag content reaches CleverTap; the cast to TagApi depends on isType("tag") being true
     * only for TagApi objects.
     */
    public void onContentFollowed(ContentApi content, String path, String source) {
        if (content.isType("tag"))
            CleverTap.sendFollowedEvent((TagApi) content);

        trackEvent("followed", createContentBundle(path, content.getId(), content.getType()));
    }

    public void onContentUnfollowed(ContentApi content, String path, String source) {
        trackEvent("unfollowed", createContentBundle(path, content.getId(), content.getType()));
    }

    public void onTopicGridTap(String id, int position) {
        Bundle d = new Bundle();
        d.putString("content-type", "topic");
        d.putString("meme", id);
        d.putString("slug", id);
        d.putInt("index", position);
        sendBundleEvent("Liked collection tap", d);

        // no click event for liked topics
    }

    public void onDailyFeedDatePickerClicked() {
        sendUnlabeledEvent("datePicker", "clicked");
    }

    public void onDailyFeedDatePickerSelected(String date) {
        sendLabeledEvent("datePicker", "selected", date);
    }

    /**
     * The content bundle's path is overwritten with the feed position, for example days 2 and
     * position 5 give "/daily/offset/2/5". The GA hit uses "/feeds/daily/" + type + "s/" + slug as
     * its screen, for example "/feeds/daily/videos/x" for type "video" and slug "x". The -1 equals
     * GA_DEFAULT_VALUE_NONE, so no value is sent.
     */
    public void onDailyFeedItemViewed(String digestDate, ContentApi content, String path, int days, int position) {
        Bundle bundle = createContentBundle(path, content.getId(), content.getType());
        bundle.putString("path", ("/daily/offset/" + days + "/" + position));
        trackEvent("viewed", bundle);
        sendHit("daily", "view", digestDate, -1, "/feeds/daily/" + content.getType() + "s/" + content.getSlug());
    }

    /**
     * Same path rules as onDailyFeedItemViewed, but the event name and GA action are
     * "clicked"/"click".
     */
    public void onDailyFeedItemClicked(String digestDate, ContentApi content, String path, int days, int position) {
        Bundle bundle = createContentBundle(path, content.getId(), content.getType());
        bundle.putString("path", ("/daily/offset/" + days + "/" + position));
        trackEvent("clicked", bundle);
        sendHit("daily", "click", digestDate, -1, "/feeds/daily/" + content.getType() + "s/" + content.getSlug());
    }

    public void onDailyAdLoaded() {
        sendUnlabeledEvent("dailyAdView", "loaded");
    }

    public void onDailyAdFailed() {
        sendUnlabeledEvent("dailyAdView", "failed");
    }

    public void onSubscribePopUpClicked() {
        sendLabeledEvent("subscribe pop-up ad button", "click", "Daily Feed");
    }

    /**
     * Only the exact string "subscription_monthly_1" counts as monthly; every other id is reported
     * under the yearly category. A null subscription throws here.
     */
    public void onSubscribeClicked(String subscription) {
        boolean isMonthly = subscription.equals("subscription_monthly_1");

        sendLabeledEvent(isMonthly
                        ? "purchase monthly subscription"
                        : "purchase yearly subscription",
                "click",
                subscription);
    }

    public void onDetailAdLoaded(String format) {
        sendLabeledEvent("detailAdView", "loaded", format);
    }

    public void onDetailAdFailed(String format) {
        sendLabeledEvent("detailAdView", "failed", format);
    }

    /**
     * VideoApi overload: sends a GA event only, since the bundle goes to ignoreContentEvent. The
     * Meme overload further down has the same name and action but uses the position as the value.
     */
    public void onFactClick(VideoApi content, String digestDate, int position) {
        Bundle d = new Bundle();
        d.putString("digest date", digestDate);
        d.putInt("position", position);
        d.putString("screen", "detail");
        sendLabeledEvent("fact", "tap", content.slug);
        ignoreContentEvent("Video keyfact clicked", content, d);
    }

    /**
     * The index is the GA value, so position 0 is kept; only -1 would be dropped.
     */
    public void onPromotedTopicClick(ContentApi api, int index) {
        sendValuedEvent("promoted", "click", api.slug, index);
    }

    public void onPromotedTopicImpression(ContentApi api, int index) {
        sendValuedEvent("promoted", "view", api.slug, index);
    }

    /**
     * The GA value is the content's index, while the reference offset only goes into the bundle
     * that is not forwarded.
     */
    public void onReferenceClick(ContentApi content, String digestDate, int index, int offset) {
        Bundle d = new Bundle();
        d.putString("digest date", digestDate);
        d.putInt("position", index);
        d.putInt("refIndex", offset);
        d.putString("screen", "detail");
        sendValuedEvent("reference", "click", content.slug, index);
        ignoreContentEvent("Reference click", content, d);
    }

    /**
     * The digest date is optional here, unlike the other detail handlers that always store it.
     */
    public void onRelatedVideoClick(ContentApi content, String digestDate, int position) {
        Bundle d = new Bundle();
        if (digestDate != null)
            d.putString("digest date", digestDate);

        d.putInt("position", position);
        d.putString("screen", "detail");
        sendValuedEvent("detail path", "click", content.slug, position);
        ignoreContentEvent("Detail path click", content, d);
    }

    public void onRelatedTopicClick(ContentApi api, String digestDate, int index) {
        sendValuedEvent("related topic", "click", api.slug, index);
    }

    public void onRelatedTopicImpression(ContentApi api, int index) {
        sendValuedEvent("related topic", "view", api.slug, index);
    }

    /**
     * The campaign type becomes part of the action, for example type "banner" gives the action
     * "banner click".
     */
    public void onCampaignClick(String slug, String type) {
        sendLabeledEvent("campaign", type + " click", slug);
    }

    public void onTopicTtsStart(ContentApi api) {
        sendLabeledEvent("topic tts", "start", api.slug);
    }

    public void onTopicTtsStop(ContentApi api) {
        sendLabeledEvent("topic tts", "stop", api.slug);
    }

    public void onTopicTtsToBackground(ContentApi api) {
        sendLabeledEvent("topic tts", "background", api.slug);
    }

    public void onTopicTtsToForeground(ContentApi api) {
        sendLabeledEvent("topic tts", "foreground", api.slug);
    }

    /**
     * Start is the only media event that reaches every service: a GA hit (with a screen view when
     * path is non-null), Firebase "video_started", a Branch action, and a "started" event-client
     * bundle.
     */
    public void onMediaStart(ContentApi content, String digestDate, String source, int position, String path) {
        Bundle d = new Bundle();
        d.putString("digest date", digestDate);
        d.putInt("position", position);
        d.putString("screen", source);
        sendHit("mediaPlayer", "start", content.slug, -1, path);
        ignoreContentEvent("Video start", content, d);
        firebaseAnalytics.logEvent("video_started", null);
        Branch.getInstance(context).userCompletedAction("Video Started");

        // The event-client path is built from the content itself, "/" + contentType + "s/" + slug,
        // for example "/videos/x". It ignores the path argument, which is used only for GA.
        Bundle contentBundle = createContentBundle(("/" + content.contentType + "s/" + content.slug), content.getId(), content.getType());
        contentBundle.putInt("position", position);
        trackEvent("started", contentBundle);
    }

    /**
     * Play, pause and end send a GA hit with this screen path; their bundles go to
     * ignoreContentEvent and reach no other service.
     */
    public void onMediaPlay(ContentApi content, String digestDate, String source, int position, String path) {
        Bundle d = new Bundle();
        d.putString("digest date", digestDate);
        d.putInt("position", position);
        d.putString("screen", source);
        sendHit("mediaPlayer", "play", content.slug, -1, path);
        ignoreContentEvent("Video play", content, d);
    }

    public void onMediaPause(ContentApi content, String digestDate, String source, int position, String path) {
        Bundle d = new Bundle();
        d.putString("digest date", digestDate);
        d.putInt("position", position);
        d.putString("screen", source);
        sendHit("mediaPlayer", "pause", content.slug, -1, path);
        ignoreContentEvent("Video pause", content, d);
    }

    public void onMediaEnd(ContentApi content, String digestDate, String source, int position, String path) {
        Bundle d = new Bundle();
        d.putString("digest date", digestDate);
        d.putInt("position", position);
        d.putString("screen", source);
        sendHit("mediaPlayer", "end", content.slug, -1, path);
        ignoreContentEvent("Video end", content, d);
    }

    /**
     * Progress events skip GA and go to CleverTap and the event client. CleverTap.sendWatchedEvent
     * casts the content to VideoApi, so the argument must be a VideoApi.
     */
    public void onMediaProgress(ContentApi video, String digestDate, String source, int position, int percentage) {
        CleverTap.sendWatchedEvent(video, percentage);

        Bundle bundle = createContentBundle(("/" + video.contentType + "s/" + video.slug), video.getId(), video.getType());
        bundle.putInt("position", position);
        bundle.putInt("percent", percentage);
        // The percentage is sent as a plain int here, while CleverTap receives it formatted with a
        // "%" suffix.
        trackEvent("watched", bundle);
    }

    /**
     * Only the GA labeled event is sent; the screen becomes the action and the slug the label.
     */
    public void onFeedCarouselPositionChanged(ContentApi content, String screen, int position) {
        Bundle d = new Bundle();
        d.putString("slug", content.slug);
        d.putString("content-type", content.contentType);
        sendLabeledEvent("carousel changed", screen, content.slug);
    }

    public void onShareIntent(ContentApi content, String screen, int position) {
        Bundle d = new Bundle();
        d.putString("action", "share");
        d.putString("type", "content");
        d.putString("screen", screen);
        d.putInt("position", position);
        sendLabeledEvent(screen, "shared", content.slug);
        ignoreContentEvent("Shared", content, d);
    }

    /**
     * Records a completed share with Branch, CleverTap and the event client; the event-client
     * bundle also carries the target package as "network".
     */
    public void onShareCompleted(ContentApi content, String packageName, String screen, String path, int position) {
        Bundle d = new Bundle();
        d.putString("network", packageName);
        d.putString("screen", screen);
        d.putInt("position", position);
        ignoreContentEvent("Share completed", content, d);
        Branch.getInstance(context).userCompletedAction("Share Completed");

        CleverTap.sendSharedEvent(content, packageName);

        Bundle contentBundle = createContentBundle(path, content.getId(), content.getType());
        contentBundle.putString("network", packageName);
        trackEvent("shared", contentBundle);
    }

    /**
     * The hour is the value picked in notification settings; the bundle goes through
     * sendBundleEvent and is not forwarded.
     */
    public void onDailyDigestHourOfDayPreferenceChanged(int preferenceValue) {
        Bundle d = new Bundle();
        d.putInt("hour", preferenceValue);
        d.putString("screen", "notification_settings");
        sendBundleEvent("Daily digest hour preference changed", d);
    }

    /**
     * Sends two GA events: one labeled "true"/"false" and one labeled "enabled"/"disabled".
     */
    public void onNotificationRegistrationChanged(boolean register) {
        sendLabeledEvent("daily notification", "enabled", register + "");
        sendLabeledEvent("notification", "registration", register ? "enabled" : "disabled");
    }

    /**
     * Firebase gets the id, campaign id and title. campaign_name is removed only after the
     * Firebase call, so the event client receives just the two ids. The three handlers below
     * follow the same order.
     */
    public void onReceiveRemoteNotification(String notificationId, String campaignId, String title) {
        sendLabeledEvent("notification", "received", title);
        Bundle bundle = new Bundle();
        bundle.putString("notification_id", notificationId);
        bundle.putString("campaign_id", campaignId);
        bundle.putString("campaign_name", title);
        firebaseAnalytics.logEvent("notification_received", bundle);
        // Must stay after logEvent; moving it earlier would drop the title from the Firebase event
        // too.
        bundle.remove("campaign_name");
        trackEvent("notification_received", bundle);
    }

    public void onOpenRemoteNotification(String notificationId, String campaignId, String title) {
        sendLabeledEvent("notification", "opened", title);
        Bundle bundle = new Bundle();
        bundle.putString("notification_id", notificationId);
        bundle.putString("campaign_id", campaignId);
        bundle.putString("campaign_name", title);
        firebaseAnalytics.logEvent("notification_opened", bundle);
        bundle.remove("campaign_name");
        trackEvent("notification_opened", bundle);
    }

    public void onViewRemoteNotification(String notificationId, String campaignId, String title) {
        sendLabeledEvent("notification", "viewed", title);
        Bundle bundle = new Bundle();
        bundle.putString("notification_id", notificationId);
        bundle.putString("campaign_id", campaignId);
        bundle.putString("campaign_name", title);
        firebaseAnalytics.logEvent("notification_viewed", bundle);
        bundle.remove("campaign_name");
        trackEvent("notification_viewed", bundle);
    }

    public void onDismissRemoteNotification(String notificationId, String campaignId, String title) {
        sendLabeledEvent("notification", "dismissed", title);
        Bundle bundle = new Bundle();
        bundle.putString("notification_id", notificationId);
        bundle.putString("campaign_id", campaignId);
        bundle.putString("campaign_name", title);
        firebaseAnalytics.logEvent("notification_dismissed", bundle);
        bundle.remove("campaign_name");
        trackEvent("notification_dismissed", bundle);
    }

    /**
     * Built by hand rather than with createContentBundle because there is no numeric content id,
     * so event_type is set to "search" directly.
     */
    public void onSearchTermClicked(String path, String element, String searchTerm) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("element", element);
        bundle.putString("query", searchTerm);
        bundle.putString("event_type", "search");
        trackEvent("clicked", bundle);
    }

    /**
     * The element is fixed to "search_bar" to tell submissions apart from clicks on suggested
     * terms.
     */
    public void onSearchTermSubmitted(String path, String searchTerm) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("element", "search_bar");
        bundle.putString("query", searchTerm);
        bundle.putString("event_type", "search");
        trackEvent("submitted", bundle);
    }

    /**
     * The result's id must parse as an integer, as in every createContentBundle call.
     */
    public void onSearchResultClicked(String path, ContentApi content) {
        trackEvent("clicked", createContentBundle(path, content.getId(), content.getType()));
    }

    /**
     * Each widget handler sends both a "today" and a "widget" GA event for the same action.
     */
    public void onWidgetInstalled() {
        sendUnlabeledEvent("today", "install");
        sendUnlabeledEvent("widget", "installed");
    }

    public void onWidgetScreenView(Date date) {
        // The screen name starts with "today/", so trackScreen only sends the GA screen view and
        // never a visited event.
        trackScreen("today/" + DateUtils.getDefaultDateFormat().format(date));
    }

    public void onWidgetTopicOpened(String id) {
        sendLabeledEvent("today", "open topic", id);
        sendUnlabeledEvent("widget", "topic opened");
    }

    public void onWidgetResized(Date dest) {
        sendLabeledEvent("today", "resized", DateUtils.getDefaultDateFormat().format(dest));
    }

    // digest pager and meme detail -------------------------------------------------------------------

    public void onLaunchWithLocalNotification() {
        // A null label is handled like sendUnlabeledEvent, leaving the label off the hit.
        sendLabeledEvent("app open", "local notification", null);
    }

    public void onNavOpen() {
        sendUnlabeledEvent("nav", "open");
    }

    public void onNavClose() {
        sendUnlabeledEvent("nav", "close");
    }

    public void onDigestOffline(String digestDate) {
        sendLabeledEvent("digest", "offline", digestDate);
    }

    public void onCountdownRollover(String digestDate) {
        sendLabeledEvent("countdown", "rollover", digestDate);
    }

    public void onDigestBeginningView(String digestDate) {
        // Sends a screen view for "digest/<date>/beginning", for example
        // "digest/2020-01-01/beginning", before the event.
        sendHit("digest", "beginning view", digestDate, GA_DEFAULT_VALUE_NONE, "digest/" + digestDate + "/beginning");
    }

    public void onDigestEndcard(String digestDate) {
        sendHit("digest", "endcard view", digestDate, GA_DEFAULT_VALUE_NONE, "digest/" + digestDate + "/endcard");
    }

    public void onDigestRefresh(String digestDate) {
        sendLabeledEvent("digest", "refresh", digestDate);
    }

    /**
     * The digest index is sent as the GA value and the slug as the label; digestDate is not sent.
     */
    public void onDigestView(String digestDate, int index, String slug) {
        sendValuedEvent("digest", "view", slug, index);
    }

    public void onDigestShare(CuriosityClient.Meme meme, String digestDate, int index) {
        sendValuedEvent("digest", "shared", meme.slug, index);
    }

    public void onDetailView(CuriosityClient.Meme meme, String digestDate, int position) {
        sendValuedEvent("detail", "view", meme.slug, position);
    }

    /**
     * orientation is a Configuration.ORIENTATION_* value, sent as the label; time is the playback
     * second, sent as the value.
     */
    public void onDetailRotate(CuriosityClient.Meme meme, String digestDate, int position, int orientation, int time) {
        // For example, slug "x", orientation 2 and time 15 give the label "x:2" with value 15.
        sendValuedEvent("detail", "rotate", meme.slug + ":" + orientation, time);
    }

    public void onDetailGoBack(CuriosityClient.Meme meme, String digestDate, String source, int position, int time) {
        // The source is joined into the action, for example source "button" gives "back button";
        // the value is the time argument.
        sendValuedEvent("detail", "back " + source, meme.slug, time);
    }

    public void onDetailShare(CuriosityClient.Meme meme, String digestDate, int position) {
        sendValuedEvent("detail", "shared", meme.slug, position);
    }

    public void onWikiClick(CuriosityClient.Meme meme, String digestDate, int position) {
        sendValuedEvent("wiki", "click", meme.slug, position);
    }

    public void onWikiExpand(CuriosityClient.Meme meme, String digestDate, int position) {
        sendValuedEvent("wiki", "expand", meme.slug, position);
    }

    public void onFactClick(CuriosityClient.Meme meme, String digestDate, int position) {
        sendValuedEvent("fact", "tap", meme.slug, position);
    }

    public void onReferenceClick(CuriosityClient.Meme meme, String digestDate, int position, int index) {
        sendValuedEvent("reference", "click", meme.slug, index);
    }

    public void onMediaStart(CuriosityClient.Meme meme, String digestDate, int position) {
        // Screen path is "detail/" + date + "/" + slug. Firebase gets "video_started", matching
        // the ContentApi overload.
        sendHit("mediaPlayer", "start", meme.slug, -1, "detail/" + digestDate + "/" + meme.slug);
        firebaseAnalytics.logEvent("video_started", null);
    }

    public void onMediaPlay(CuriosityClient.Meme meme, String digestDate, int position) {
        sendLabeledEvent("mediaPlayer", "play", meme.slug);
    }

    public void onMediaPause(CuriosityClient.Meme meme, String digestDate, int position) {
        sendLabeledEvent("mediaPlayer", "pause", meme.slug);
    }

    public void onMediaEnd(CuriosityClient.Meme meme, String digestDate, int position) {
        sendLabeledEvent("mediaPlayer", "end", meme.slug);
    }


    // ignore methods --------------------------------------------------------------------------------


    private void ignoreEvent(String event) {
        // Returns immediately, so event names routed here are sent to no service.
        return;
    }

    private void ignoreContentEvent(String event, ContentApi content, Bundle data) {
        // Returns immediately; every ignoreContentEvent and sendBundleEvent call ends here without
        // sending data.
        return;
    }

    // infrastructure methods ------------------------------------------------------------------------

    public void flush() {
    }

    /**
     * Static wrapper around one CleverTapAPI client. It keeps local copies of profile counters
     * that updateProfile loads; the send methods then increment them and push the new totals, so
     * the counters are only accurate after a profile load.
     */
    public static class CleverTap {

        /**
         * Fallback for tag and creator fields when the content has none.
         */
        public static final String DEFAULT_VALUE = "Not set";
        public static final String DEFAULT_CREATOR = "Curiosity";

        /**
         * Null until setup succeeds, and reset to null when setup throws one of the two caught
         * exceptions.
         */
        private static CleverTapAPI api;

        /**
         * appOpenCount is reread from the profile on each app open; the other counters are loaded
         * once in updateProfile and then changed locally.
         */
        private static int appOpenCount;
        private static int loginCount;
        private static int shareCount;
        private static int likeCount;
        private static int watchCount;
        private static int invitedCount;

        /**
         * Reports whether the last setup attempt produced a client.
         */
        public static boolean isActive() {
            return (api != null);
        }

        /**
         * On either caught setup exception, api is left null and later calls rely on their own
         * guards. The finally block sets the debug level to 0 whether or not setup worked.
         */
        public static void setup(Context context) {
            try {
                api = CleverTapAPI.getInstance(context);
                api.enablePersonalization();
            } catch (CleverTapMetaDataNotFoundException | CleverTapPermissionsNotSatisfied e) {
                api = null;
            } finally {
                CleverTapAPI.setDebugLevel(0);
            }
        }

        /**
         * Runs only for a user with an id, and starts the client first if it is not active. Builds
         * the profile map from the user, lets non-null Name, Photo and Gender from the optional
         * bundle replace or add fields, pushes it, then loads the counters.
         */
        private static void updateProfile(Context context, UserApi user, Bundle profile) {
            if (user != null && user.getId() != null) {
                if (!isActive())
                    setup(context);

                Map<String, Object> map = new HashMap<>();
                map.put("Name", user.getName());
                map.put("Identity", user.getAnalyticsId());
                map.put("Email", user.getEmail());
                map.put("Photo", user.getPhotoUrl());
                map.put("Register Date", user.getCreated());
                map.put("Tz", TimeZone.getDefault().getID());
                // SMS messaging is always marked off.
                map.put("MSG-sms", false);
                // Push is switched off in the profile only when CleverTap currently has it on and
                // the subscription manager is disabled; otherwise the existing MSG-push value is
                // left alone.
                if (isPushEnabled() && !SubscriptionManager.getsInstance(context).isEnabled())
                    map.put("MSG-push", false);

                if (profile != null) {
                    if (profile.containsKey("Name") && profile.getString("Name") != null) {
                        map.put("Name", profile.getString("Name"));
                    }

                    if (profile.containsKey("Photo") && profile.getString("Photo") != null) {
                        map.put("Photo", profile.getString("Photo"));
                    }

                    if (profile.containsKey("Gender") && profile.getString("Gender") != null) {
                        map.put("Gender", profile.getString("Gender"));
                    }
                }

                // Counters are read from the profile after this push; a missing property counts as
                // 0.
                CleverTap.pushProfile(map);

                // Cache values
                if (api.profile.getProperty("Login Count") == null)
                    loginCount = 0;
                else
                    loginCount = (Integer) api.profile.getProperty("Login Count");

                if (api.profile.getProperty("Share Count") == null)
                    shareCount = 0;
                else
                    shareCount = (Integer) api.profile.getProperty("Share Count");

                if (api.profile.getProperty("Like Count") == null)
                    likeCount = 0;
                else
                    likeCount = (Integer) api.profile.getProperty("Like Count");

                if (api.profile.getProperty("Watch Count") == null)
                    watchCount = 0;
                else
                    watchCount = (Integer) api.profile.getProperty("Watch Count");

                if (api.profile.getProperty("# of Invited") == null)
                    invitedCount = 0;
                else
                    invitedCount = (Integer) api.profile.getProperty("# of Invited");
            }
        }

        /**
         * Logging out only pushes a push opt-out; other profile fields stay.
         */
        public static void logout() {
            setPushEnabled(false);
        }

        /**
         * Returns false when the profile or property is missing or reading it throws; any
         * exception is swallowed, including one from a null api.
         */
        public static boolean isPushEnabled() {
            try {
                if (api.profile != null && api.profile.getProperty("MSG-push") != null)
                    return (boolean) api.profile.getProperty("MSG-push");
            } catch (Exception ignored) {
            }

            return false;
        }

        /**
         * Always goes through pushProfile, so a failing push is logged rather than thrown.
         */
        public static void setPushEnabled(boolean optIn) {
            Map<String, Object> map = new HashMap<>();
            map.put("MSG-push", optIn);

            pushProfile(map);
        }

        /**
         * Sends "App Opened" first, then rereads the stored open count and pushes it plus one, for
         * example a stored 4 becomes 5. "First App Opened" is written only when it is absent, so
         * it keeps the first date.
         */
        public static void sendAppOpenEvent(String source) {
            sendEvent("App Opened",
                    "Source", source
            );

            if (api.profile.getProperty("App Open Count") == null)
                appOpenCount = 0;
            else
                appOpenCount = (Integer) api.profile.getProperty("App Open Count");

            final Map<String, Object> map = new HashMap<>();
            if (api.profile.getProperty("First App Opened") == null)
                map.put("First App Opened", DateUtils.getToday());

            map.put("App Open Count", ++appOpenCount);
            map.put("Last App Opened", DateUtils.getToday());
            map.put("App Version", "3.6.0");

            pushProfile(map);
        }

        /**
         * Increments the cached login count, which starts from whatever updateProfile last loaded,
         * or 0 if it never ran.
         */
        public static void sendLoginEvent(String authType) {
            sendEvent("Logged In", "Auth Type", authType);

            ++loginCount;

            final Map<String, Object> map = new HashMap<>();
            map.put("Login Count", loginCount);
            map.put("Last Auth Type", authType);
            map.put("Last Logged In", DateUtils.getToday());
            map.put("Last Client", "Android");

            pushProfile(map);
        }

        /**
         * "Photo Uploaded" is true when the photo URL does not end with the fixed default-image
         * address.
         */
        public static void sendRegisterEvent(UserApi user, String type) {
            sendEvent("Registered", "Auth Type", type);

            final Map<String, Object> map = new HashMap<>();
            map.put("Register Network", type);
            map.put("Register Date", DateUtils.getToday());
            map.put("Username", user.getUsername());
            map.put("Photo Uploaded", !user.getPhotoUrl()
                    .endsWith("https://static.example/profile-default.gif"));

            pushProfile(map);

        }

        /**
         * Sends the share event with fallbacks for tag, creator and advertiser. It then updates
         * the share counters and adds the tag to the multi-value "Tags Shared" list.
         */
        public static void sendSharedEvent(ContentApi content, String type) {
            String preferredTagName = content.getPreferredTagName();
            String tag = (preferredTagName != null)
                    ? preferredTagName
                    : DEFAULT_VALUE;
            // Creator is taken only from VideoApi instances; other content types report "Not set".
            String creator = (content instanceof VideoApi)
                    ? ((VideoApi) content).provider.title
                    : DEFAULT_VALUE;
            // The shared event uses the campaign name, while sendLikedEvent uses the campaign
            // slug.
            String advertiser = (content.hasCampaign())
                    ? content.campaign.name
                    : "Not set";


            sendEvent("Shared",
                    "Network", FormatUtils.capitalize(type),
                    "Content ID", content.getId(),
                    "Content Slug", content.getSlug(),
                    "Content Type", FormatUtils.capitalize(content.getType()),
                    "Tag", tag,
                    "Creator", creator,
                    "Advertiser", advertiser
            );

            final Map<String, Object> map = new HashMap<>();
            if (api.profile.getProperty("First Shared") == null)
                map.put("First Shared", DateUtils.getToday());
            // Uses the cached count, so values pushed before updateProfile has run start again
            // from 1.
            shareCount++;
            map.put("Share Count", shareCount);
            map.put("Last Shared", DateUtils.getToday());

            pushProfile(map);

            // A plain string value is dropped so the key can hold multiple values
            final String tagName = "Tags Shared";
            Object existingTags = api.profile.getProperty(tagName);
            // Removing the tag before adding it back leaves it in the list once, however many
            // times it is shared. The list gets preferredTagName itself, so the "Not set" fallback
            // appears only in the event.
            if (existingTags != null) {
                if (existingTags instanceof String)
                    api.profile.removeValueForKey(tagName);
                else
                    api.profile.removeMultiValueForKey(tagName, preferredTagName);
            }
            api.profile.addMultiValueForKey(tagName, preferredTagName);
        }

        /**
         * Follow events carry only tag fields; no profile counters change.
         */
        public static void sendFollowedEvent(TagApi tag) {
            sendEvent("Followed",
                    "Content ID", tag.id,
                    "Content Name", tag.name,
                    "Content Namespace", tag.namespace,
                    "Content Type", FormatUtils.capitalize(tag.getType())
            );
        }

        public static void sendLikedEvent(ContentApi content) {
            String preferredTagName = content.getPreferredTagName();
            String contentTag = (preferredTagName != null)
                    ? preferredTagName
                    : DEFAULT_VALUE;
            // Chooses the creator by isType("video") and then casts, so video-typed content must
            // be a VideoApi.
            String creator = (content.isType("video"))
                    ? ((VideoApi) content).provider.title
                    : DEFAULT_VALUE;
            String advertiser = (content.hasCampaign())
                    ? content.campaign.slug
                    : "Not set";

            sendEvent("Liked",
                    "Content ID", content.getId(),
                    "Content Slug", content.getSlug(),
                    "Content Type", FormatUtils.capitalize(content.getType()),
                    "Tag", contentTag,
                    "Creator", creator,
                    "Advertiser", advertiser
            );

            final Map<String, Object> map = new HashMap<>();
            if (api.profile.getProperty("First Liked") == null)
                map.put("First Liked", DateUtils.getToday());
            likeCount++;
            map.put("Like Count", likeCount);
            map.put("Last Liked", DateUtils.getToday());

            pushProfile(map);

            // Same single-copy multi-value update as "Tags Shared", applied to "Tags Liked".
            final String tagName = "Tags Liked";
            Object existingTags = api.profile.getProperty(tagName);
            if (existingTags != null) {
                if (existingTags instanceof String)
                    api.profile.removeValueForKey(tagName);
                else
                    api.profile.removeMultiValueForKey(tagName, preferredTagName);
            }
            api.profile.addMultiValueForKey(tagName, preferredTagName);
        }

        /**
         * Casts to VideoApi without checking, and formats the percentage with a suffix, for
         * example 75 becomes "75%".
         */
        public static void sendWatchedEvent(ContentApi content, int percentage) {
            String preferredTagName = content.getPreferredTagName();
            String contentTag = (preferredTagName != null)
                    ? preferredTagName
                    : DEFAULT_VALUE;

            sendEvent("Watched",
                    "Content ID", content.getId(),
                    "Content Slug", content.getSlug(),
                    "Creator", ((VideoApi) content).provider.slug,
                    "Tag", contentTag,
                    "Percentage", percentage + "%"
            );

            final Map<String, Object> map = new HashMap<>();
            if (api.profile.getProperty("First Watched") == null)
                map.put("First Watched", DateUtils.getToday());

            // Only a call with exactly 50 percent raises Watch Count; calls such as 25 or 75
            // update just Last Watched and First Watched.
            if (percentage == 50) {
                watchCount++;
                map.put("Watch Count", watchCount);
            }

            map.put("Last Watched", DateUtils.getToday());

            pushProfile(map);
        }

        /**
         * Pushes the last-viewed profile fields before sending the event, the reverse of the order
         * in sendAppOpenEvent.
         */
        public static void sendViewedEvent(String path) {
            final Map<String, Object> map = new HashMap<>();
            map.put("Last Viewed Path", path);
            map.put("Last Viewed", DateUtils.getToday());

            pushProfile(map);

            sendEvent("Viewed",
                    "Path", path
            );
        }

        public static void sendVisitedEvent(ContentApi content, String path) {
            sendEvent("Visited",
                    "Path", path,
                    "Content ID", content.getId()
            );
        }

        /**
         * Increments the cached invite count loaded by updateProfile, then pushes it with today's
         * date.
         */
        public static void sendInvitedEvent(String network) {
            invitedCount++;
            final Map<String, Object> map = new HashMap<>();
            map.put("# of Invited", invitedCount);
            map.put("Last Invited", DateUtils.getToday());

            pushProfile(map);

            sendEvent("Invited", "Invite network", network);
        }

        public static void sendRemoteNotificationReceivedEvent(String notificationId, String campaignId) {
            sendEvent("Notification Received",
                    "Notification ID", notificationId,
                    "Campaign ID", campaignId);
        }

        public static void sendRemoteNotificationOpenedEvent(String notificationId, String campaignId) {
            sendEvent("Notification Opened",
                    "Notification ID", notificationId,
                    "Campaign ID", campaignId);
        }

        public static void sendRemoteNotificationViewedEvent(String notificationId, String campaignId) {
            sendEvent("Notification Viewed",
                    "Notification ID", notificationId,
                    "Campaign ID", campaignId);
        }

        public static void sendRemoteNotificationDismissedEvent(String notificationId, String campaignId) {
            sendEvent("Notification Dismissed",
                    "Notification ID", notificationId,
                    "Campaign ID", campaignId);
        }

        /**
         * Reads params as alternating key and value, for example ("Source", "push") becomes
         * {Source=push}. Keys go through String.valueOf, a repeated key keeps its last value, and
         * an odd number of params throws ArrayIndexOutOfBoundsException on the missing value.
         */
        public static void sendEvent(String event, Object... params) {
            final Map<String, Object> map = new HashMap<>();
            for (int i = 0, length = params.length; i < length; i += 2)
                map.put(String.valueOf(params[i]), params[i + 1]);

            pushEvent(event, map);
        }

        /**
         * Any exception from the push is logged and dropped, including one caused by a null api,
         * so callers continue after a failed setup.
         */
        private static void pushProfile(Map<String, Object> data) {
            try {
                api.profile.push(data);
            } catch (Exception e) {
                // Keep CleverTap exceptions from reaching callers
                Log.e(TAG, "CleverTap.pushProfile", e);
            }
        }

        /**
         * A null map is replaced with an empty one so the fixed fields can still be added.
         */
        private static void pushEvent(String event, Map<String, Object> params) {
            if (params == null) {
                params = new HashMap<>();
            }

            // Written after the caller's entries, so these values replace any caller keys named
            // Client or Version.
            params.put("Client", "Android");
            params.put("Version", "3.6.0");

            try {
                api.event.push(event, params);
            } catch (Exception e) {
                // Failures are logged with the event name and not rethrown.
                Log.e(TAG, "CleverTap.sendCleverTap: eventName=" + event, e);
            }
        }
    }
}
