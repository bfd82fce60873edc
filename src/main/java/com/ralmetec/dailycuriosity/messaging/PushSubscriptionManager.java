/*
 * Keeps an in-memory cache of this device's push subscriptions from the CuriosityClient v2 API,
 * and keeps preferences, CleverTap push and the digest alarm in step with it. Token registration
 * goes through registerToken, which saves the Firebase token in AppPrefs on success and then
 * either refetches the list or reports the cache. Fetch, opt-in and opt-out responses all pass
 * through storeSubscriptions, which replaces the cache. The daily digest is never cached; it is
 * read and toggled through DigestScheduler. refresh, fetchSubscriptions, subscribe, unsubscribe
 * and registerToken are synchronized, but their network callbacks run later and touch the
 * concurrent queue outside the lock.
 */
package com.ralmetec.dailycuriosity.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushSubscriptionManager {
    public static final String TAG = "b";
    private static PushSubscriptionManager instance;

    /**
     * Holds only the android push entries that storeSubscription accepts, possibly for more than
     * one token; readers filter by token through findSubscription. It is emptied by disableAll and
     * replaced by any non-empty server list.
     */
    private final ConcurrentLinkedQueue<Subscription> subscriptions = new ConcurrentLinkedQueue<>();

    private SharedPreferences prefs;
    private Context context;
    private DigestScheduler digestScheduler;

    /**
     * Keeps the first context it is given; the constructor also creates or reuses the
     * DigestScheduler singleton.
     */
    public static PushSubscriptionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushSubscriptionManager(context);
        }
        return instance;
    }

    private PushSubscriptionManager(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.digestScheduler = DigestScheduler.getInstance(this.context);
    }

    /**
     * Example: saved "A" and Firebase "B" gives true; nothing saved and Firebase "B" gives true; a
     * null Firebase token gives false whatever is saved.
     */
    public boolean needsTokenUpdate() {
        String token = FirebaseInstanceId.getInstance().getToken();
        String savedToken = AppPrefs.getMessagingToken(context);

        return token != null && !token.equals(savedToken);
    }

    /**
     * A changed token is registered under content, with the saved token as the old token.
     * Otherwise the list is fetched only when the cache is empty, so a non-empty cache with an
     * unchanged token makes no request.
     */
    public synchronized void refresh() {
        if (needsTokenUpdate()) {
            String token = FirebaseInstanceId.getInstance().getToken();
            String oldToken = AppPrefs.getMessagingToken(context);

            subscribeToken(token, oldToken, null);
        } else if (subscriptions.isEmpty()) {
            syncSubscriptions();
        }
    }

    public boolean hasSubscriptions() {
        return !subscriptions.isEmpty();
    }

    public boolean isPushEnabled() {
        return prefs.getBoolean("preference_notifications_enable", false);
    }

    /**
     * Any key missing from default preferences reads as false.
     */
    public boolean isPrefEnabled(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean isContentEnabled() {
        return isTypeEnabled("content");
    }

    /**
     * Every other type needs a cached, enabled entry for the current token, so an empty cache
     * reads as disabled.
     */
    public boolean isTypeEnabled(String type) {
        if (type.equals("daily_digest")) {
            return digestScheduler.isDigestEnabled();
        } else {
            Subscription subscription = getSubscription(type);
            return subscription != null && subscription.enabled;
        }
    }

    /**
     * updatePreferences runs before the clear, so the featured and following preferences it writes
     * still come from the cached entries; only the main enable flag is forced to false.
     */
    public void disableAll() {
        updatePreferences(false);
        subscriptions.clear();
    }

    public boolean hasSubscription(String type) {
        String token = currentToken();
        return findSubscription(type, token) != null;
    }

    public Subscription getSubscription(String type) {
        String token = currentToken();
        return findSubscription(type, token);
    }

    /**
     * Ignores the token and returns the first cached entry of the type in queue order; subscribe
     * uses it to find a previous token.
     */
    public Subscription getSubscriptionOrDefault(String type) {
        return findSubscription(type, null);
    }

    /**
     * A null token matches an entry with any token.
     */
    public Subscription findSubscription(String type, String token) {
        for (Subscription subscription : subscriptions) {
            if (subscription.subType.equals(type) && (token == null || token.equals(subscription.token))) {
                return subscription;
            }
        }
        return null;
    }

    public void syncSubscriptions() {
        fetchSubscriptions(null);
    }

    /**
     * On success the listener gets the live queue after storeSubscriptions; on failure it gets the
     * unchanged cache. With a null listener the call only updates the cache.
     */
    public synchronized void fetchSubscriptions(final SubscriptionListener listener) {
        Callback<CuriosityClient.SubscriptionsResponse> callback = new Callback<CuriosityClient.SubscriptionsResponse>() {
            @Override
            public void success(CuriosityClient.SubscriptionsResponse response, Response raw) {
                if (response != null && response.subscriptions != null) {
                    storeSubscriptions(response.subscriptions);
                }
                if (listener != null) {
                    listener.onSuccess(subscriptions);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {
                    listener.onFailure(subscriptions);
                }
            }
        };

        CuriosityClient.getApiV2Service().getPushSubscriptions(callback);
    }

    /**
     * The saved token wins over the one Firebase currently has, so after a token change and before
     * re-registration, lookups still match the entries of the old token.
     */
    private String currentToken() {
        String tok = AppPrefs.getMessagingToken(context);
        if (tok == null) {
            tok = FirebaseInstanceId.getInstance().getToken();
        }
        return tok;
    }

    /**
     * An empty array leaves the cache as it was; a non-empty one replaces it completely, even if
     * storeSubscription then accepts none of its entries.
     */
    private void storeSubscriptions(JsonObject[] data) {
        if (data.length > 0) {
            subscriptions.clear();
            String currentToken = currentToken();
            for (JsonObject subData : data) {
                storeSubscription(subData, currentToken);
            }
        }
    }

    private void storeSubscription(JsonObject subData, String currentToken) {
        boolean deleted = JsonHelper.isNullOrJsonNull(subData.get("deleted"));
        String token = JsonHelper.getString(subData, "token");
        String transport = JsonHelper.getString(subData, "transport");
        String platform = JsonHelper.getString(subData, "platform");

        // only keep android push subscriptions without a deleted value or with the current token
        boolean appSubscription = "push".equals(transport) && "android".equals(platform);
        // Example: a push/android entry with no deleted value is kept whatever its token; one with
        // a deleted value is kept only when its token equals the current token.
        boolean validSubscription = deleted || (currentToken != null && currentToken.equals(token));

        if (appSubscription && validSubscription) {
            Subscription subscription = Subscription.fromJson(subData);

            // don't record digest subscriptions, digests are stored as preference
            if (subscription.subType.equals("daily_digest")) {
                // Returning before add keeps daily_digest entries out of the cache; isTypeEnabled
                // reads the digest preference instead.
                return;
            }

            subscriptions.add(subscription);

            if (subscription.subType.equals("content")) {
                // mirror the content subscription state in the preferences
                prefs.edit().putBoolean("preference_notifications_enable", subscription.enabled).apply();
            } else if (subscription.subType.equals("featured")) {
                // featured also corresponds to clever tap notifications
                boolean enabled = CuriosityAnalytics.CleverTapTracker.isPushEnabled();
                // CleverTap's flag is written only when it differs from the featured entry's
                // enabled value.
                if (subscription.enabled != enabled) {
                    CuriosityAnalytics.CleverTapTracker.setPushEnabled(subscription.enabled);
                }
            }
        }
    }

    public void subscribeContent(UpdateCallback listener) {
        subscribe("content", listener);
    }

    /**
     * currentToken is read even before the null-type check. daily_digest toggles the local digest.
     * A type with no cached entry for the current token registers the token, sending the token of
     * any cached entry of that type as the old token. An existing entry is opted in by its id.
     */
    public synchronized void subscribe(final String type, final UpdateCallback callback) {
        final String currentToken = currentToken();
        if (type == null) {
            return;
        }

        if ("daily_digest".equals(type)) {
            digestScheduler.setDigestEnabled(true);

            if (callback != null) {
                callback.onUpdateComplete(type, true);
            }
        } else if (findSubscription(type, currentToken) == null) {
            String oldToken = null;
            Subscription oldSubscription = getSubscriptionOrDefault(type);

            if (oldSubscription != null) {
                oldToken = oldSubscription.token;
            }

            final String finalType = type;

            SubscriptionListener listener = new SubscriptionListener() {
                @Override
                public void onSuccess(ConcurrentLinkedQueue<Subscription> subscriptions) {
                    if (callback != null) {
                        // The result reported is isContentEnabled read after the refetch, whatever
                        // type was subscribed.
                        callback.onUpdateComplete(finalType, isContentEnabled());
                    }
                }

                @Override
                public void onFailure(ConcurrentLinkedQueue<Subscription> subscriptions) {
                    if (callback != null) {
                        callback.onUpdateComplete(finalType, false);
                    }
                }
            };

            registerToken(currentToken, oldToken, finalType, listener);
        } else {
            Subscription subscription = findSubscription(type, currentToken);

            // The opt-in request sends an empty object as its body and names the entry by its id.
            CuriosityClient.getApiV2Service().optInToPushById(new Object(), subscription.id, new Callback<CuriosityClient.SubscriptionsResponse>() {
                @Override
                public void success(CuriosityClient.SubscriptionsResponse response, Response raw) {
                    onOptInResponse(response, raw);
                }

                public void onOptInResponse(CuriosityClient.SubscriptionsResponse response, Response raw) {
                    if (response != null && response.subscriptions != null) {
                        storeSubscriptions(response.subscriptions);
                    }
                    // Only content refreshes the mirrored preferences and the CleverTap flag; for
                    // other types, storeSubscriptions is the only sync.
                    if ("content".equals(type)) {
                        updatePreferences(true);
                    }
                    if (callback != null) {
                        callback.onUpdateComplete(type, true);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback != null) {
                        callback.onUpdateComplete(type, false);
                    }
                }
            });
        }
    }

    public void unsubscribeContent() {
        unsubscribe("content", null);
    }

    public void unsubscribeContentWithCallback(UpdateCallback callback) {
        unsubscribe("content", callback);
    }

    /**
     * With an empty cache and any type except daily_digest, no opt-out is sent. Instead a content
     * registration with a null token and no listener is made, which then refetches the list, and
     * callback is never called. A non-digest type with no cached entry for the current token also
     * leaves callback uncalled.
     */
    public synchronized void unsubscribe(final String type, final UpdateCallback callback) {
        if (subscriptions.isEmpty() && !"daily_digest".equals(type)) {
            subscribeWithListener(null, null);
        } else if (hasSubscription(type)) {
            Subscription subscription = getSubscription(type);

            CuriosityClient.getApiV2Service().optOutOfPushById(subscription.id, new Callback<CuriosityClient.SubscriptionsResponse>() {
                @Override
                public void success(CuriosityClient.SubscriptionsResponse response, Response raw) {
                    onOptOutResponse(response, raw);
                }

                public void onOptOutResponse(CuriosityClient.SubscriptionsResponse response, Response raw) {
                    if (response != null && response.subscriptions != null) {
                        storeSubscriptions(response.subscriptions);
                    }
                    if ("content".equals(type)) {
                        updatePreferences(false);
                    }
                    if (callback != null) {
                        callback.onUpdateComplete(type, true);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the cache and preferences stay as they were.
                    Crashlytics.logException(error);
                    if (callback != null) {
                        callback.onUpdateComplete(type, false);
                    }
                }
            });

        } else if ("daily_digest".equals(type)) {
            // "daily_digest" always reaches this branch, since digest entries are never cached.
            digestScheduler.setDigestEnabled(false);

            if (callback != null) {
                callback.onUpdateComplete(type, true);
            }
        }
    }

    /**
     * success is false only when a request failed; digest toggles always report true.
     */
    public interface UpdateCallback {
        void onUpdateComplete(String subscriptionType, boolean success);
    }

    /**
     * Both methods receive the live cache queue, not a copy.
     */
    public interface SubscriptionListener {
        void onSuccess(ConcurrentLinkedQueue<Subscription> subscriptions);

        void onFailure(ConcurrentLinkedQueue<Subscription> subscriptions);
    }

    /**
     * Registers the content type without an old token.
     */
    public void subscribeWithListener(String token, final SubscriptionListener listener) {
        final String oldToken = null;
        subscribeToken(token, oldToken, listener);
    }
    public void subscribeToken(String token, String oldToken, SubscriptionListener listener) {
        registerToken(token, oldToken, "content", listener);
    }

    /**
     * The request always carries platform android and transport push under the given sub_type.
     * Example for old_token: with a non-empty cache, no saved token and token "T", old_token is
     * put even though oldToken is null; with an empty cache it is never sent.
     */
    public synchronized void registerToken(final String token, final String oldToken, final String type, final SubscriptionListener listener) {
        HashMap<String, Object> params = new HashMap<>();

        params.put("token", token);
        params.put("platform", "android");
        params.put("transport", "push");
        params.put("sub_type", type);

        boolean tokenPreviouslySet = AppPrefs.hasMessagingToken(context);
        boolean tokenSet = token != null;
        boolean newToken = !tokenPreviouslySet && tokenSet;

        // only send the old token when subscriptions exist and a token is newly set or an old one is known
        if (!this.subscriptions.isEmpty() && (newToken || !TextUtils.isEmpty(oldToken))) {
            params.put("old_token", oldToken);
        }

        Callback<CuriosityClient.SubscriptionResponse> callback = new Callback<CuriosityClient.SubscriptionResponse>() {
            @Override
            public void success(CuriosityClient.SubscriptionResponse subscriptionResponse, Response response) {
                onRegistered(subscriptionResponse, response);
            }

            public void onRegistered(CuriosityClient.SubscriptionResponse subscriptionResponse, Response response) {
                // The token is saved only after the server accepts it, and only when it is
                // non-null.
                if (token != null) {
                    AppPrefs.setMessagingToken(context, token);
                }

                // With both tokens null, or when the registered type is not cached for this token,
                // the list is refetched and the listener gets the result.
                // Otherwise the listener gets the cached list unchanged.
                if ((token == null && oldToken == null) || findSubscription(type, token) == null) {
                    fetchSubscriptions(listener);
                } else if (listener != null) {
                    listener.onSuccess(subscriptions);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The token is not saved, so needsTokenUpdate stays true and refresh retries it.
                Crashlytics.logException(error);
                if (listener != null) {
                    listener.onFailure(subscriptions);
                }
            }
        };

        CuriosityClient.getApiV2Service().subscribeToPush(params, callback);
    }

    // sync preferences with subscription (the source of truth)
    private synchronized void updatePreferences(boolean pushEnabled) {
        // Every call goes through setDigestEnabled, which rewrites the digest preference with its
        // current value, reschedules or cancels the alarm, and tracks the toggle in analytics.
        digestScheduler.setDigestEnabled(isTypeEnabled("daily_digest"));

        boolean featuredEnabled = isTypeEnabled("featured");
        boolean followingEnabled = isTypeEnabled("following");

        boolean enableClevertapPush = CuriosityAnalytics.CleverTapTracker.isPushEnabled();

        // Example: featured enabled, CleverTap off and content disabled leaves CleverTap off;
        // featured disabled with CleverTap on turns it off.
        if (featuredEnabled != enableClevertapPush) {
            // only allow clevertapPush if content notifications are enabled
            enableClevertapPush = isContentEnabled() && featuredEnabled;
            CuriosityAnalytics.CleverTapTracker.setPushEnabled(enableClevertapPush);
        }

        // The featured and following values come from the cache entries for the current token,
        // while the main flag takes the argument.
        prefs.edit()
                .putBoolean("preference_notifications_enable", pushEnabled)
                .putBoolean("preference_notifications_featured", featuredEnabled)
                .putBoolean("preference_notifications_following", followingEnabled)
                .apply();
    }

    /**
     * Plain holder for one server subscription entry; fromJson copies the id, label, sub_type,
     * user_id, token and enabled fields, and storeSubscription caches only the entries it accepts.
     */
    public static class Subscription {
        public String id;
        public String label;
        public boolean enabled;
        public String subType;
        public String userId;
        public String token;

        public static Subscription fromJson(JsonObject data) {
            Subscription subscription = new Subscription();
            subscription.id = JsonHelper.getString(data, "id");
            subscription.label = JsonHelper.getString(data, "label");
            subscription.subType = JsonHelper.getString(data, "sub_type");
            subscription.userId = JsonHelper.getString(data, "user_id");
            subscription.token = JsonHelper.getString(data, "token");
            subscription.enabled = JsonHelper.getBoolean(data, "enabled");
            return subscription;
        }
    }

}
