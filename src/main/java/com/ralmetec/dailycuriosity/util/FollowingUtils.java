/*
 * Keeps one shared cache of follow records, keyed by content id, and sends the signed-in user's
 * follow requests to the v3 content-follows API. Each call first resolves the user's analytics id
 * through getUserId, which reads the Session and keeps the result; with no id, no request is made.
 * getFollowingForIds sends all ids as one comma-joined request, stores each returned item in
 * followingCache and passes the list to an OnFollowingListener. follow and unfollow send their
 * requests and ignore the reply. clear empties the cache and forgets the id, so the next call
 * reads the Session again.
 */
package com.ralmetec.dailycuriosity.util;

import android.text.TextUtils;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.Session;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FollowingUtils {
    public static final String TAG = "FollowingUtils";

    private static FollowingUtils instance;

    public static FollowingUtils getInstance() {
        if (instance == null) instance = new FollowingUtils();
        return instance;
    }

    private final static Object lock = new Object();
    /**
     * Maps content id to its follow record; only handleFollowingResponse adds entries, and only
     * clear removes them.
     */
    private final ConcurrentHashMap<String, ContentApi.FollowingItem> followingCache;

    /**
     * Memoized analytics id of the session user; stays null while no user is signed in.
     */
    private String cachedUserId;

    private FollowingUtils() {
        followingCache = new ConcurrentHashMap<>();
    }

    public String getUserId() {
        // A null result is not remembered as "no user", so each call retries the Session until a
        // user exists.
        if (cachedUserId == null) {
            UserApi user = Session.get().getUser();
            cachedUserId = (user == null) ? null : user.getAnalyticsId();
        }

        return cachedUserId;
    }

    public void clear() {
        followingCache.clear();
        // Resetting the id makes the next request use whichever user the Session then holds.
        cachedUserId = null;
    }

    public ContentApi.FollowingItem getFollowsFromCache(String contentId) {
        return followingCache.get(contentId);
    }

    public void getFollowingForIds(String id, OnFollowingListener listener) {
        // Wraps the single id in a fixed-size list; with reload false the list is never filtered.
        getFollowingForIds(Arrays.asList(id), listener);
    }

    public void getFollowingForIds(List<String> ids, OnFollowingListener listener) {
        getFollowingForIds(ids, false, listener);
    }

    public void getFollowingForIds(
            List<String> ids,
            boolean reload,
            final OnFollowingListener listener
    ) {
        String userId = getUserId();
        // Without a user id nothing is requested, and the listener is never called.
        if (userId != null) {
            // With reload true, ids already in followingCache are left out of the request; with
            // reload false every given id is sent. If every id is cached, the joined string is
            // empty and the request is still made.
            if (reload) {
                // Only request ids that are not cached yet
                List<String> cached = new ArrayList<>();
                for (String id : ids) {
                    if (!followingCache.containsKey(id)) {
                        cached.add(id);
                    }
                }

                ids = cached;
            }

            // The ids go as one comma-separated string, so ["a","b"] becomes "a,b".
            CuriosityClient.getApiV3Service().getContentFollowsForIds(
                    TextUtils.join(",", ids.toArray()),
                    userId,
                    new Callback<CuriosityClient.ObjectsResponse<ContentApi.FollowingItem>>() {
                        @Override
                        public void success(CuriosityClient.ObjectsResponse<ContentApi.FollowingItem> item, Response response) {
                            handleFollowingResponse(item, response);
                        }

                        public void handleFollowingResponse(CuriosityClient.ObjectsResponse<ContentApi.FollowingItem> item, Response response) {
                            List<ContentApi.FollowingItem> follows = new ArrayList<>();

                            // A null response or null objects list still ends in a success
                            // callback, with an empty list.
                            if (item != null && item.objects != null) {
                                follows.addAll(item.objects);

                                for (ContentApi.FollowingItem follow : follows) {
                                    // A later item with the same id replaces the earlier cache
                                    // entry.
                                    followingCache.put(follow.id, follow);
                                }
                            }

                            if (listener != null) listener.onGetFollowingForIds(follows, true);
                        }

                        @Override
                        public void failure(RetrofitError e) {
                            // On failure the cache is left as it was, and the listener gets a
                            // fresh empty list with success false.
                            if (listener != null) listener.onGetFollowingForIds(new ArrayList<ContentApi.FollowingItem>(), false);
                        }
                    }
            );
        }
    }

    public void follow(String itemId) {
        String userId = getUserId();
        if (userId != null) {
            // Neither the reply nor an error is handled, and followingCache is not updated.
            CuriosityClient.getApiV3Service().createContentFollowForUser(lock, itemId, userId, new Callback<Object>() {
                @Override
                public void success(Object item, Response response) {}

                @Override
                public void failure(RetrofitError e) {}
            });
        }
    }

    public void unfollow(String itemId) {
        String userId = getUserId();
        if (userId != null) {
            // As with follow, the outcome is ignored and any cached entry for itemId is kept.
            CuriosityClient.getApiV3Service().removeContentFollowForUser(itemId, userId, new Callback<Object>() {
                @Override
                public void success(Object item, Response response) {}

                @Override
                public void failure(RetrofitError e) {}
            });
        }
    }

    /**
     * In this file only onGetFollowingForIds is called; the other callbacks are left to callers.
     */
    public interface OnFollowingListener {
        void onGetFollowingForIds(List<ContentApi.FollowingItem> items, boolean success);

        void onBeforeFollowed();

        void onFollowed(ContentApi.FollowingItem item, boolean success);

        void onBeforeUnfollowed();

        void onUnfollowed(ContentApi.FollowingItem item, boolean success);
    }

    /**
     * Empty implementations, so a subclass overrides only the callbacks it needs.
     */
    public static class SimpleOnFollowingAdapter implements OnFollowingListener {
        @Override
        public void onGetFollowingForIds(List<ContentApi.FollowingItem> items, boolean success) {}

        @Override
        public void onBeforeFollowed() {}

        @Override
        public void onFollowed(ContentApi.FollowingItem item, boolean success) {}

        @Override
        public void onBeforeUnfollowed() {}

        @Override
        public void onUnfollowed(ContentApi.FollowingItem item, boolean success) {}
    }
}
