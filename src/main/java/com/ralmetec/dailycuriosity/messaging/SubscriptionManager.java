/*
 * Keeps a local cache of this device's push subscriptions and drives the subscribe, unsubscribe
 * and token registration calls to the API, reporting back through the two listener interfaces. One
 * shared instance holds a queue of Subscription objects. handleSubscriptions replaces that queue
 * from each server response that lists subscriptions, and lookups filter it by sub type and,
 * optionally, by messaging token. The daily digest type is only switched on the device through
 * DailyDigestNotificationManager and is never added to the queue. Enabled flags are copied into
 * default shared preferences and into EventLogger.CleverTap push state, and checkMessagingToken
 * either registers a changed Firebase token or fills an empty cache.
 */
package com.ralmetec.dailycuriosity.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.util.JsonUtils;
import com.ralmetec.dailycuriosity.util.PreferenceUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles subscription management for push notifications
 */
public class SubscriptionManager {
    public static final String TAG = "SubscriptionManager";

    /**
     * Sub type values are sent as "sub_type" and matched against Subscription.subType. TYPE_DIGEST
     * is the one type switched on the device rather than taken from the server list.
     */
    public static final String TYPE_ALL = "content";
    public static final String TYPE_NEW = "featured";
    public static final String TYPE_FOLLOWING = "following";
    public static final String TYPE_DIGEST = "daily_digest";

    /**
     * Sent as "transport" on registration, and server entries must carry this transport to be
     * cached.
     */
    public static final String DEFAULT_TRANSPORT = "push";

    /**
     * Created by the first getsInstance call. Later calls ignore their context argument and return
     * this same object.
     */
    private static SubscriptionManager instance;

    private Context context;
    private SharedPreferences preferences;
    private DailyDigestNotificationManager dailyDigestManager;
    /**
     * A concurrent queue, so the iteration in getSubscription doesn't throw if a callback clears
     * and refills it meanwhile. Order follows the server response, so when several entries match,
     * the first one wins.
     */
    private final ConcurrentLinkedQueue<Subscription> subscriptions = new ConcurrentLinkedQueue<>();

    public static SubscriptionManager getsInstance(Context context) {
        if (instance == null) {
            instance = new SubscriptionManager(context);
        }
        return instance;
    }

    private SubscriptionManager(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        dailyDigestManager = DailyDigestNotificationManager.getInstance(this.context);
    }

    /**
     * True only when Firebase has issued a token and it differs from the stored one. A Firebase
     * token of null gives false, and a missing stored token with a Firebase token present gives
     * true.
     */
    public boolean newTokenAvailable() {
        String newToken = FirebaseInstanceId.getInstance().getToken();
        String currentToken = PreferenceUtils.getMessagingToken(context);
        return newToken != null && !newToken.equals(currentToken);
    }

    /**
     * A changed token is registered with the stored token as oldToken so the server can move
     * subscriptions to it. Only when the token is unchanged and nothing is cached does it fall
     * back to fetching the list.
     */
    public synchronized void checkMessagingToken() {
        if (newTokenAvailable()) {
            register(FirebaseInstanceId.getInstance().getToken(), PreferenceUtils.getMessagingToken(context), null);
        } else if (subscriptions.isEmpty()) {
            syncSubscriptions();
        }
    }

    public boolean hasSubscriptions() {
        return !subscriptions.isEmpty();
    }

    /**
     * Master flag written by applySubscription for TYPE_ALL and by saveSubscriptionState. It reads
     * false until one of them has run.
     */
    public boolean isEnabled() {
        return preferences.getBoolean("preference_notifications_enable", false);
    }

    /**
     * Uses the type string itself as the preference key, default false.
     */
    public boolean isEnabled(String type) {
        return preferences.getBoolean(type, false);
    }

    public boolean isSubscribed() {
        return isSubscribed(TYPE_ALL);
    }

    /**
     * The digest is answered by the local manager. Any other type needs a cached entry for the
     * current token whose enabled flag is set, and a missing entry counts as not subscribed.
     */
    public boolean isSubscribed(String type) {
        if (type.equals(SubscriptionManager.TYPE_DIGEST)) {
            return dailyDigestManager.isEnabled();
        }
        Subscription subscription = getSubscriptionForCurrentToken(type);
        return subscription != null && subscription.enabled;
    }

    /**
     * Writes the preferences from the cache before emptying it, so the stored flags reflect the
     * last known server state, with the master flag off.
     */
    public void clear() {
        saveSubscriptionState(false);
        subscriptions.clear();
    }

    public boolean hasSubscription(String type) {
        return getSubscription(type) != null;
    }

    public boolean hasSubscriptionForCurrentToken(String type) {
        return getSubscription(type, getCurrentToken()) != null;
    }

    public Subscription getSubscriptionForCurrentToken(String type) {
        return getSubscription(type, getCurrentToken());
    }

    public Subscription getSubscription(String type) {
        return getSubscription(type, null);
    }

    /**
     * A null token matches entries with any token. The first match in queue order is returned, and
     * null is returned when nothing matches.
     */
    public Subscription getSubscription(String type, String token) {
        for (Subscription subscription : subscriptions) {
            if (subscription.subType.equals(type) && (token == null || token.equals(subscription.token))) {
                return subscription;
            }
        }
        return null;
    }

    public void syncSubscriptions() {
        syncSubscriptions(null);
    }

    /**
     * Synchronizes subscription data from the server.
     *
     * @param listener optional callback to execute on sync completion
     */
    public synchronized void syncSubscriptions(final OnSubscriptionsSyncListener listener) {
        CuriosityClient.getApiV2Service().getPushSubscriptions(new Callback<CuriosityClient.SubscriptionsResponse>() {
            @Override
            public void success(CuriosityClient.SubscriptionsResponse subscriptionsResponse, Response response) {
                if (subscriptionsResponse != null && subscriptionsResponse.subscriptions != null) {
                    handleSubscriptions(subscriptionsResponse.subscriptions);
                }
                if (listener != null) {
                    listener.onSyncComplete(subscriptions);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {
                    listener.onSyncError(subscriptions);
                }
            }
        });
    }

    /**
     * Prefers the stored token, which is only written after a successful register call, and falls
     * back to the Firebase token before that first registration.
     */
    private String getCurrentToken() {
        String token = PreferenceUtils.getMessagingToken(context);
        return token != null ? token : FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * An empty array leaves the cache untouched, so a response without entries does not wipe local
     * state. A non-empty one replaces the whole cache.
     */
    private void handleSubscriptions(JsonObject[] source) {
        if (source.length > 0) {
            subscriptions.clear();
            String currentToken = getCurrentToken();
            for (JsonObject jsonObject : source) {
                applySubscription(jsonObject, currentToken);
            }
        }
    }

    /**
     * Only Android entries with the push transport are cached. Entries carrying a "deleted" value
     * are kept only when they belong to the current token: with current token A, a deleted entry
     * for A is cached and one for B is dropped. TYPE_ALL updates the master preference, and
     * TYPE_NEW changes CleverTap push state only when the two differ.
     */
    private void applySubscription(JsonObject jsonObject, String currentToken) {
        boolean valid = JsonUtils.isEmpty(jsonObject.get("deleted"));
        String token = JsonUtils.getString(jsonObject, "token");
        String transport = JsonUtils.getString(jsonObject, "transport");
        String platform = JsonUtils.getString(jsonObject, "platform");
        if (DEFAULT_TRANSPORT.equals(transport) && "android".equals(platform)) {
            if (valid || (currentToken != null && currentToken.equals(token))) {
                Subscription subscription = Subscription.fromJson(jsonObject);
                if (!subscription.subType.equals(SubscriptionManager.TYPE_DIGEST)) {
                    subscriptions.add(subscription);
                    if (subscription.subType.equals(SubscriptionManager.TYPE_ALL)) {
                        preferences.edit()
                                .putBoolean("preference_notifications_enable", subscription.enabled)
                                .apply();
                    } else if (subscription.subType.equals(SubscriptionManager.TYPE_NEW) &&
                            subscription.enabled != EventLogger.CleverTap.isPushEnabled()) {
                        EventLogger.CleverTap.setPushEnabled(subscription.enabled);
                    }
                }
            }
        }
    }

    /**
     * Sends an email opt-in for TYPE_ALL and ignores both the result and any error.
     */
    public void subscribeToEmail() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sub_type", TYPE_ALL);
        CuriosityClient.getApiV2Service().subscribeToEmail(params, new Callback<CuriosityClient.EmailSubscriptionResponse>() {
            @Override
            public void success(CuriosityClient.EmailSubscriptionResponse apiResponse, Response response) {}

            @Override
            public void failure(RetrofitError error) {}
        });
    }

    public void subscribe() {
        subscribe(TYPE_ALL, null);
    }

    public void subscribe(OnSubscriptionUpdateListener listener) {
        subscribe(TYPE_ALL, listener);
    }

    /**
     * A null type does nothing and calls no listener. The digest type is enabled locally and
     * reported as successful at once, with no server call.
     */
    public synchronized void subscribe(final String type, final OnSubscriptionUpdateListener listener) {
        String token = getCurrentToken();
        if (type != null) {
            if (TYPE_DIGEST.equals(type)) {
                dailyDigestManager.setEnabled(true);
                if (listener != null) {
                    listener.onUpdateComplete(type, true);
                }
            } else {
                Subscription subscription = getSubscription(type, token);
                if (subscription == null) {
                    // An entry of this type stored under another token supplies oldToken, so
                    // registration can carry it over to the current token.
                    Subscription existingSubscription = getSubscription(type);
                    String oldToken = existingSubscription != null ? existingSubscription.token : null;
                    // The requested type is registered, and success reports TYPE_ALL status
                    // whatever type was asked for.
                    register(token, oldToken, type, new OnSubscriptionsSyncListener() {
                        @Override
                        public void onSyncComplete(ConcurrentLinkedQueue<Subscription> subscriptions) {
                            if (listener != null) {
                                listener.onUpdateComplete(type, isSubscribed());
                            }
                        }

                        @Override
                        public void onSyncError(ConcurrentLinkedQueue<Subscription> subscriptions) {
                            if (listener != null) {
                                listener.onUpdateComplete(type, false);
                            }
                        }

                    });
                } else {
                    // An entry already exists for the current token, so it is opted in by id and
                    // the cache is refreshed from the response. saveSubscriptionState runs after
                    // that refresh, so the featured and following flags it writes come from the
                    // updated cache.
                    CuriosityClient.getApiV2Service().optInToPushById(new Object(), subscription.id,
                            new Callback<CuriosityClient.SubscriptionsResponse>() {
                        @Override
                        public void success(CuriosityClient.SubscriptionsResponse subscriptionsResponse, Response response) {
                            if (subscriptionsResponse != null && subscriptionsResponse.subscriptions != null) {
                                handleSubscriptions(subscriptionsResponse.subscriptions);
                            }
                            if (TYPE_ALL.equals(type)) {
                                saveSubscriptionState(true);
                            }
                            if (listener != null) {
                                listener.onUpdateComplete(type, true);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (listener != null) {
                                listener.onUpdateComplete(type, false);
                            }
                        }
                    });
                }
            }
        }
    }

    public void unsubscribe() {
        unsubscribe(TYPE_ALL, null);
    }

    public void unsubscribe(OnSubscriptionUpdateListener listener) {
        unsubscribe(TYPE_ALL, listener);
    }

    public synchronized void unsubscribe(final String type, final OnSubscriptionUpdateListener listener) {
        // With nothing cached, a non-digest request sends no opt-out. It registers with no token,
        // and the success path of that call then resyncs the whole list.
        if (subscriptions.isEmpty() && !TYPE_DIGEST.equals(type)) {
            register(null, null);
        } else if (hasSubscriptionForCurrentToken(type)) {
            Subscription subscription = getSubscriptionForCurrentToken(type);
            // Opts out by id and refreshes the cache from the response. Only TYPE_ALL rewrites the
            // stored preference flags, with the master flag set to false.
            CuriosityClient.getApiV2Service().optOutOfPushById(subscription.id,
                    new Callback<CuriosityClient.SubscriptionsResponse>() {
                @Override
                public void success(CuriosityClient.SubscriptionsResponse subscriptionsResponse, Response response) {
                    if (subscriptionsResponse != null && subscriptionsResponse.subscriptions != null) {
                        handleSubscriptions(subscriptionsResponse.subscriptions);
                    }
                    if (TYPE_ALL.equals(type)) {
                        saveSubscriptionState(false);
                    }
                    if (listener != null) {
                        listener.onUpdateComplete(type, true);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Crashlytics.logException(error);
                    if (listener != null) {
                        listener.onUpdateComplete(type, false);
                    }
                }
            });
        } else if (TYPE_DIGEST.equals(type)) {
            dailyDigestManager.setEnabled(false);
            if (listener != null) {
                listener.onUpdateComplete(type, true);
            }
        }
    }

    public void register(String token, OnSubscriptionsSyncListener listener) {
        register(token, null, listener);
    }

    public void register(String token, String oldToken, OnSubscriptionsSyncListener listener) {
        register(token, oldToken, TYPE_ALL, listener);
    }

    /**
     * The server keys the registration by token, platform, transport and sub_type. The token may
     * be null, as in the unsubscribe path, in which case nothing is stored on success.
     */
    public synchronized void register(final String token, final String oldToken, final String type, final OnSubscriptionsSyncListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("platform", "android");
        params.put("transport", DEFAULT_TRANSPORT);
        params.put("sub_type", type);
        // True when no token has been stored yet and one is supplied now, which is the case for a
        // fresh install's first registration.
        boolean isFirstSubscription = !PreferenceUtils.hasMessagingToken(context) && token != null;
        // "old_token" is sent only when the cache is non-empty. Example: nothing stored, token T,
        // oldToken null and one cached entry puts the key with a null value, while the same call
        // with an empty cache omits it.
        if (!subscriptions.isEmpty() && (isFirstSubscription || !TextUtils.isEmpty(oldToken))) {
            params.put("old_token", oldToken);
        }
        CuriosityClient.getApiV2Service().subscribeToPush(params, new Callback<CuriosityClient.SubscriptionResponse>() {
            @Override
            public void success(CuriosityClient.SubscriptionResponse subscriptionResponse, Response response) {
                if (token != null) {
                    PreferenceUtils.setMessagingToken(context, token);
                }
                // With no token and no old token this call only nudges the server, so a full
                // resync follows, as it does when the registered type is not cached for this
                // token. Otherwise the listener gets the cached list without a refresh.
                if ((token == null && oldToken == null) || getSubscription(type, token) == null) {
                    syncSubscriptions(listener);
                } else if (listener != null) {
                    listener.onSyncComplete(subscriptions);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The token is not stored, so newTokenAvailable stays true and checkMessagingToken
                // retries it.
                Crashlytics.logException(error);
                if (listener != null) {
                    listener.onSyncError(subscriptions);
                }
            }
        });
    }

    /**
     * The argument only sets the master preference. The featured and following flags come from the
     * cached entries for the current token, and the digest manager gets its own current value
     * back.
     */
    private synchronized void saveSubscriptionState(boolean isEnabled) {
        dailyDigestManager.setEnabled(isSubscribed(TYPE_DIGEST));

        boolean isFeaturedEnabled = isSubscribed(TYPE_NEW);
        boolean isFollowingEnabled = isSubscribed(TYPE_FOLLOWING);

        // CleverTap is touched only when its state differs from the featured flag, and is then
        // enabled only if TYPE_ALL is also enabled. For example, featured on, TYPE_ALL off and
        // CleverTap off leads to a write of false, which leaves it unchanged.
        if (isFeaturedEnabled != EventLogger.CleverTap.isPushEnabled()) {
            EventLogger.CleverTap.setPushEnabled(isSubscribed() && isFeaturedEnabled);
        }

        preferences.edit()
                .putBoolean("preference_notifications_enable", isEnabled)
                .putBoolean("preference_notifications_featured", isFeaturedEnabled)
                .putBoolean("preference_notifications_following", isFollowingEnabled)
                .apply();
    }

    /**
     * Mutable record of one server subscription, filled only from server JSON through fromJson and
     * matched by subType and token.
     */
    public static class Subscription {
        public String id;
        public String token;
        public String userId;
        public String subType;
        public String label;
        public boolean enabled;

        public static Subscription fromJson(JsonObject jsonObject) {
            Subscription subscription = new Subscription();
            subscription.id = JsonUtils.getString(jsonObject, "id");
            subscription.label = JsonUtils.getString(jsonObject, "label");
            subscription.subType = JsonUtils.getString(jsonObject, "sub_type");
            subscription.userId = JsonUtils.getString(jsonObject, "user_id");
            subscription.token = JsonUtils.getString(jsonObject, "token");
            subscription.enabled = JsonUtils.getBoolean(jsonObject, "enabled");
            return subscription;
        }
    }

    /**
     * Both methods receive the manager's live queue. onSyncError still passes whatever the cache
     * held before the failed call.
     */
    public interface OnSubscriptionsSyncListener {
        void onSyncComplete(ConcurrentLinkedQueue<Subscription> subscriptions);
        void onSyncError(ConcurrentLinkedQueue<Subscription> subscriptions);
    }

    public interface OnSubscriptionUpdateListener {
        /**
         * success is false after a failed network call. For the digest type it is always true,
         * because that case never reaches the server.
         */
        void onUpdateComplete(String subType, boolean success);
    }
}
