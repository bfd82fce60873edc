package com.ralmetec.dailycuriosity.util;

import android.text.TextUtils;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.model.cache.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.realm.Realm;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Manage topic and video like data with local caches and listeners for updates.
 */
public class LikesManager {
    /**
     * Singleton holding per-content like counts and the user's totals. Its caches live only in
     * memory and are emptied by reset().
     */
    public final static String TAG = "v";

    public static int pageLimit = 20;

    private static LikesManager instance;

    /**
     * Created lazily. The synchronized method ensures concurrent first calls share one instance.
     */
    public static synchronized LikesManager getInstance() {
        if (instance == null) {
            instance = new LikesManager();
        }
        return instance;
    }

    private final static Object instanceLock = new Object();

    /**
     * Id for the analytics api.  Null if there is no current user.
     */
    private String analyticsId;

    /**
     * Filled only by loadTopicCounts and loadVideoCounts. Like and unlike change these cached
     * items in place, so anyone holding an item sees the new count.
     */
    private final ConcurrentHashMap<String, ContentApi.RecommendCountItem> topicCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ContentApi.RecommendCountItem> videoCounts = new ConcurrentHashMap<>();
    /**
     * A plain HashMap that is only read or written while holding listenersLock. The copy-on-write
     * lists inside it can be iterated outside the lock while listeners are added or removed.
     */
    private final HashMap<String, CopyOnWriteArrayList<LikeListener>> listeners = new HashMap<>();
    private final Object listenersLock = new Object();
    /**
     * The user's totals. fetchTopicLikeCount sets the topic total, and each successful like or
     * unlike moves the matching total by one.
     */
    private final AtomicInteger topicLikeCount = new AtomicInteger(0);
    private final AtomicInteger videoLikeCount = new AtomicInteger(0);

    // private constructor only called once.
    private LikesManager() {
    }

    /**
     * Get the analytics Id for the current user.
     * Only the first time this is called does it get the user information.
     * To refresh the analyticsId just call {@link #reset()}.
     *
     * @return The analytics Id for the current user.  Null if there is no current user.
     */
    private String getAnalyticsId() {
        // Only a non-null id is kept. While there is no user, each call asks UserManager again, so
        // a later sign-in is picked up without reset().
        if (analyticsId == null) {
            final UserApi user = UserManager.getInstance().getCurrentUser();
            analyticsId = (user != null) ? user.getAnalyticsId() : null;
        }
        return analyticsId;
    }

    /**
     * Reset manager for a new user or just to refresh the analyticsId.
     */
    public void reset() {
        // Clears ids, caches and totals but keeps registered listeners.
        analyticsId = null;
        topicCounts.clear();
        videoCounts.clear();
        topicLikeCount.set(0);
        videoLikeCount.set(0);
    }

    /**
     * Get the like count for a single piece of content.
     *
     * @param contentId   Id for the topic or video.
     * @param contentType Content type, either "topic" for "video".
     */
    public ContentApi.RecommendCountItem getCountByType(final String contentId, final String contentType) {
        // A null contentType throws NullPointerException from the switch. Any type other than
        // "topic" or "video" returns null.
        switch (contentType) {
            case "topic":
                return getTopicCount(contentId);
            case "video":
                return getVideoCount(contentId);
            default:
                return null;
        }
    }

    /**
     * Get the like count for a single Topic.
     *
     * @param topicId Id for the topic.
     */
    public ContentApi.RecommendCountItem getTopicCount(final String topicId) {
        return topicCounts.get(topicId);
    }

    /**
     * Get the like count for a single video.
     *
     * @param videoId Id for the video.
     */
    public ContentApi.RecommendCountItem getVideoCount(final String videoId) {
        return videoCounts.get(videoId);
    }

    /**
     * Load user's total topic like count.
     *
     * @param listener Listens for count load progress.
     */
    public void fetchTopicLikeCount(final LikeListener listener) {
        final String analyticsId = getAnalyticsId();

        // With no current user, no request is made and the listener is never called.
        if (analyticsId != null) {
            CuriosityClient.getApiV3Service().getUserContentLikesCount(analyticsId, "topic", new Callback<CuriosityClient.CountResponse>() {
                @Override
                public void success(final CuriosityClient.CountResponse countResponse, final Response response) {
                    // A non-200 response updates nothing and calls no listener. On success the
                    // listener gets a null list; only the flag carries meaning.
                    if (response != null && response.getStatus() == 200) {
                        topicLikeCount.set(countResponse.count);
                        if (listener != null) {
                            listener.onTopicCountLoaded((ArrayList<ContentApi.RecommendCountItem>) null, true);
                        }
                    }
                }

                @Override
                public void failure(final RetrofitError error) {
                    if (listener != null) {
                        listener.onTopicCountLoaded((ArrayList<ContentApi.RecommendCountItem>) null, false);
                    }
                }
            });
        }
    }

    /**
     * Loads a list of topic like counts and keeps cache copies. If a like count is already in our cache, don't make an api call.
     *
     * @param topicIds
     * @param listener
     */
    public void loadTopicCounts(final ArrayList<String> topicIds, final LikeListener listener) {
        final List<ContentApi.RecommendCountItem> result = new ArrayList<>();

        boolean hasUncachedTopics = false;
        // Stops at the first null or uncached id, and any miss sends the whole list to the server.
        // With a and b cached and c missing, the request asks for "a,b,c".
        for (final String topicId : topicIds) {
            if (topicId != null && topicCounts.containsKey(topicId)) {
                result.add(topicCounts.get(topicId));
            } else {
                hasUncachedTopics = true;
                break;
            }
        }

        final String analyticsId = getAnalyticsId();

        // An empty id list counts as fully cached and reports an empty result with success. Cached
        // results reach the listener synchronously on the calling thread.
        if (!hasUncachedTopics) {
            listener.onCountsLoaded(result, true);

        } else if (analyticsId != null) {
            // Ids are joined with commas: ["a","b"] is sent as "a,b". A null id in the list makes
            // the cache check fail.
            CuriosityClient.getApiV3Service().getContentLikesForIds("topic", TextUtils.join(",", topicIds.toArray()), analyticsId, new Callback<CuriosityClient.ObjectsResponse<ContentApi.RecommendCountItem>>() {
                @Override
                public void success(final CuriosityClient.ObjectsResponse<ContentApi.RecommendCountItem> objectsResponse, final Response response) {
                    if (response != null && response.getStatus() == 200) {
                        final List<ContentApi.RecommendCountItem> items = objectsResponse.objects;
                        for (final ContentApi.RecommendCountItem item : items) {
                            // Entries are keyed by the id each returned item carries. Ids the
                            // server leaves out stay uncached, so the next load requests them
                            // again.
                            topicCounts.put(item.id, item);
                        }
                        // The listener gets the server's items, which need not match the requested
                        // ids in order or number. A non-200 response calls no listener.
                        listener.onCountsLoaded(items, true);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    listener.onCountsLoaded((ArrayList<ContentApi.RecommendCountItem>) null, false);
                }
            });
        }
    }

    /**
     * Load multiple Video like counts.
     *
     * @param videoIds Ids for the videos to load.
     * @param listener Listens for load progress.
     */
    public void loadVideoCounts(final ArrayList<String> videoIds, final LikeListener listener) {
        // Same caching and request rules as loadTopicCounts, using the video cache and the "video"
        // type.
        final List<ContentApi.RecommendCountItem> result = new ArrayList<>();

        boolean hasUncachedVideos = false;
        for (final String videoId : videoIds) {
            if (videoId != null && videoCounts.containsKey(videoId)) {
                result.add(videoCounts.get(videoId));
            } else {
                hasUncachedVideos = true;
                break;
            }
        }

        final String analyticsId = getAnalyticsId();

        if (!hasUncachedVideos) {
            listener.onCountsLoaded(result, true);

        } else if (analyticsId != null) {
            CuriosityClient.getApiV3Service().getContentLikesForIds("video", TextUtils.join(",", videoIds.toArray()), analyticsId, new Callback<CuriosityClient.ObjectsResponse<ContentApi.RecommendCountItem>>() {
                @Override
                public void success(final CuriosityClient.ObjectsResponse<ContentApi.RecommendCountItem> objectsResponse, final Response response) {
                    if (response != null && response.getStatus() == 200) {
                        final List<ContentApi.RecommendCountItem> items = objectsResponse.objects;
                        for (final ContentApi.RecommendCountItem item : items) {
                            videoCounts.put(item.id, item);
                        }
                        listener.onCountsLoaded(items, true);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    listener.onCountsLoaded((ArrayList<ContentApi.RecommendCountItem>) null, false);
                }
            });
        }
    }

    /**
     * Add LikeListeners for the eventual count result of like/unlike calls.
     * Will not be called in response to calls to {@link #fetchTopicLikeCount(LikeListener)}
     * or {@link #loadTopicCounts(ArrayList, LikeListener)}.
     *
     * @param contentId Content id for the call to like or unlike.
     * @param listener  Listener for the async call.
     */
    public void addListener(final String contentId, final LikeListener listener) {
        CopyOnWriteArrayList<LikeListener> likeListeners;
        // Get-or-create runs under the lock, so two threads registering for the same id share one
        // list.
        synchronized (listenersLock) {
            likeListeners = listeners.get(contentId);
            if (likeListeners == null) {
                likeListeners = new CopyOnWriteArrayList<>();
                listeners.put(contentId, likeListeners);
            }
        }
        // Prevent duplicate listeners.
        if (likeListeners.contains(listener)) {
            // Removing first moves an existing listener to the end of the list instead of leaving
            // it in place.
            likeListeners.remove(listener);
        }
        likeListeners.add(listener);
    }

    /**
     * Remove listeners of the previously added type.
     *
     * @param contentId Content id for the call to like or unlike.
     * @param listener  Listener for the async call.
     * @see {@link #addListener(String, LikeListener)}
     */
    public void removeListener(final String contentId, final LikeListener listener) {
        CopyOnWriteArrayList<LikeListener> likeListeners;
        synchronized (listenersLock) {
            // A list left empty after its last listener is removed stays in the map.
            likeListeners = listeners.get(contentId);
        }
        if (likeListeners != null && likeListeners.contains(listener)) {
            likeListeners.remove(listener);
        }
    }

    /**
     * Like a topic or video.
     *
     * @param contentId The topic or video's Id.
     */
    public void likeContent(final String contentId, final String type) {
        // With no explicit listener, progress goes to the listeners registered for this content
        // id.
        likeContent(contentId, type, null);
    }

    /**
     * Like a topic or video.
     *
     * @param contentId The topic or video's Id.
     * @param type
     * @param listener  Listens for like progress and completion.
     */
    public void likeContent(final String contentId, final String type, final LikeListener listener) {
        // An explicit listener replaces the registered ones: events go to one or the other, never
        // both. With no current user nothing happens, not even onLikeStarted.
        final String analyticsId = getAnalyticsId();

        if (analyticsId != null) {
            if (listener != null) {
                listener.onLikeStarted();
            } else {
                CopyOnWriteArrayList<LikeListener> likeListeners;
                synchronized (listenersLock) {
                    likeListeners = listeners.get(contentId);
                }
                if (likeListeners != null && !likeListeners.isEmpty()) {
                    for (final LikeListener l : likeListeners) {
                        l.onLikeStarted();
                    }
                }
            }

            CuriosityClient.getApiV3Service().createContentLikeForUser(instanceLock, type, contentId, analyticsId, new Callback<Object>() {
                @Override
                public void success(final Object o, final Response response) {
                    final ContentApi.RecommendCountItem countItem;
                    // Any type other than "topic" is treated as a video. An item not in the cache
                    // is left alone and reported to listeners as null.
                    if (type.equals("topic")) {
                        countItem = topicCounts.get(contentId);
                        if (countItem != null) {
                            countItem.totalCount++;
                            countItem.liked = true;
                        }
                        topicLikeCount.incrementAndGet();
                        // Only topic likes refresh the stored user entity's counts.
                        updateRealmCounts();
                    } else {
                        countItem = videoCounts.get(contentId);
                        if (countItem != null) {
                            countItem.totalCount++;
                            countItem.liked = true;
                        }
                        videoLikeCount.incrementAndGet();
                    }

                    if (listener != null) {
                        // The listener receives the cached instance itself, already incremented.
                        listener.onLikeFinished(countItem, true);

                    } else {
                        CopyOnWriteArrayList<LikeListener> likeListeners;
                        synchronized (listenersLock) {
                            likeListeners = listeners.get(contentId);
                        }
                        if (likeListeners != null && !likeListeners.isEmpty()) {
                            for (final LikeListener likeListener : likeListeners) {
                                likeListener.onLikeFinished(countItem, true);
                            }
                        }
                    }
                }

                @Override
                public void failure(final RetrofitError error) {
                    // Failure leaves caches and totals untouched and reports a null item.
                    if (listener != null) {
                        listener.onLikeFinished((ContentApi.RecommendCountItem) null, false);

                    } else {
                        CopyOnWriteArrayList<LikeListener> likeListeners;
                        synchronized (listenersLock) {
                            likeListeners = listeners.get(contentId);
                        }
                        if (likeListeners != null && !likeListeners.isEmpty()) {
                            for (final LikeListener likeListener : likeListeners) {
                                likeListener.onLikeFinished((ContentApi.RecommendCountItem) null, false);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike a topic or video.
     *
     * @param contentId The topic or video's Id.
     */
    public void unlikeContent(final String contentId, final String type) {
        unlikeContent(contentId, type, null);
    }

    /**
     * Unlike a topic or video.
     *
     * @param contentId The topic or video's Id.
     * @param listener  Listens for unlike progress and completion.
     */
    public void unlikeContent(final String contentId, final String type, final LikeListener listener) {
        final String analyticsId = getAnalyticsId();

        if (analyticsId != null) {
            if (listener != null) {
                listener.onUnlikeStarted();
            } else {
                CopyOnWriteArrayList<LikeListener> likeListeners;
                synchronized (listenersLock) {
                    likeListeners = listeners.get(contentId);
                }
                if (likeListeners != null && !likeListeners.isEmpty()) {
                    for (final LikeListener l : likeListeners) {
                        l.onUnlikeStarted();
                    }
                }
            }

            // Mirrors likeContent: the same listener routing, type rule and cache handling,
            // with the counts moved down by one instead.
            CuriosityClient.getApiV3Service().removeContentLikeForUser(type, contentId, analyticsId, new Callback<Object>() {
                @Override
                public void success(final Object o, final Response response) {
                    final ContentApi.RecommendCountItem countItem;
                    if (type.equals("topic")) {
                        // Runs for topics only, before the cached count and total are changed.
                        TopicUnlikeHandler.onTopicUnliked(contentId);
                        countItem = topicCounts.get(contentId);
                        if (countItem != null) {
                            countItem.totalCount--;
                            countItem.liked = false;
                        }
                        topicLikeCount.decrementAndGet();
                        updateRealmCounts();
                    } else {
                        countItem = videoCounts.get(contentId);
                        if (countItem != null) {
                            countItem.totalCount--;
                            countItem.liked = false;
                        }
                        videoLikeCount.decrementAndGet();
                    }

                    if (listener != null) {
                        listener.onUnlikeFinished(countItem, true);
                    } else {
                        CopyOnWriteArrayList<LikeListener> likeListeners;
                        synchronized (listenersLock) {
                            likeListeners = listeners.get(contentId);
                        }
                        if (likeListeners != null && !likeListeners.isEmpty()) {
                            for (final LikeListener likeListener : likeListeners) {
                                likeListener.onUnlikeFinished(countItem, true);
                            }
                        }
                    }
                }

                @Override
                public void failure(final RetrofitError error) {
                    if (listener != null) {
                        listener.onUnlikeFinished((ContentApi.RecommendCountItem) null, false);
                    } else {
                        CopyOnWriteArrayList<LikeListener> likeListeners;
                        synchronized (listenersLock) {
                            likeListeners = listeners.get(contentId);
                        }
                        if (likeListeners != null && !likeListeners.isEmpty()) {
                            for (final LikeListener likeListener : likeListeners) {
                                likeListener.onUnlikeFinished((ContentApi.RecommendCountItem) null, false);
                            }
                        }
                    }
                }
            });
        }
    }

    private void updateRealmCounts() {
        // Opens its own Realm and always closes it, including when no user entity is stored. The
        // update runs inside a transaction.
        final Realm realm = Realm.getDefaultInstance();
        final UserEntity user = UserEntity.findFirst(realm);
        if (user != null) {
            realm.beginTransaction();
            user.reset();
            realm.copyToRealmOrUpdate(user);
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Empty implementations, so callers override only the callbacks they need.
     */
    public static class LikeListenerAdapter<T> implements LikeListener<T> {
        @Override
        public void onTopicCountLoaded(final List<T> counts, final boolean success) {

        }

        @Override
        public void onCountsLoaded(List<ContentApi.RecommendCountItem> topicCounts, final boolean success) {

        }

        @Override
        public void onLikeStarted() {

        }

        @Override
        public void onLikeFinished(ContentApi.RecommendCountItem post, final boolean success) {

        }

        @Override
        public void onUnlikeStarted() {

        }

        @Override
        public void onUnlikeFinished(ContentApi.RecommendCountItem post, final boolean success) {

        }
    }

    /**
     * Listens for like requests and their callback triggers.
     */
    public interface LikeListener<T> {

        /**
         * fetchTopicLikeCount calls this with a null list. The flag reports success.
         */
        void onTopicCountLoaded(List<T> counts, final boolean success);

        /**
         * Receives null on failure, and cached or server items on success.
         */
        void onCountsLoaded(List<ContentApi.RecommendCountItem> items, final boolean success);

        void onLikeStarted();

        void onLikeFinished(final ContentApi.RecommendCountItem post, final boolean success);

        void onUnlikeStarted();

        void onUnlikeFinished(final ContentApi.RecommendCountItem post, final boolean success);
    }
}
