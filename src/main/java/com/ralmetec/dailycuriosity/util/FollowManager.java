package com.ralmetec.dailycuriosity.util;

import android.text.TextUtils;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.CuriosityClient.ObjectsResponse;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentApi.FollowingItem;
import com.ralmetec.dailycuriosity.model.client.UserApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Loads and caches which content the current user follows, and follows or unfollows
 * content on the server.
 */
public class FollowManager {

    // follow manager singleton
    private static FollowManager instance;

    public static FollowManager getInstance() {
        if (instance == null) {
            instance = new FollowManager();
        }
        return instance;
    }

    public static class NoOpFollowCallback implements FollowCallback {
        @Override
        public void onFollowingsLoaded(List<FollowingItem> followingItems, boolean isSuccess) {
            // no-op
        }
    }

    public interface FollowCallback {
        void onFollowingsLoaded(List<FollowingItem> followingItems, boolean isSuccess);
    }

    public static final String EMPTY = "";
    private static final Object lock = new Object();
    private final ConcurrentHashMap<String, FollowingItem> followingItems = new ConcurrentHashMap<>();
    private String analyticsId;

    private FollowManager() {
    }

    public String getAnalyticsId() {
        if (analyticsId == null) {
            UserApi user = UserManager.getInstance().getCurrentUser();
            analyticsId = (user != null) ? user.getAnalyticsId() : null;
        }
        return analyticsId;
    }

    public FollowingItem getFollowingItem(String id) {
        return followingItems.get(id);
    }

    /**
     * Fetch and apply a single following item.
     *
     * @param id       The followable API object id.
     * @param callback The following item callback.
     */
    public void fetchFollowingForId(final String id, final FollowCallback callback) {
        List<String> follows = Arrays.asList(id);
        fetchFollowings(follows, callback);
    }

    /**
     * Fetch and apply following items.
     *
     * @param ids      The followable API object ids.
     * @param callback The following item callback.
     */
    public void fetchFollowings(final List<String> ids, final FollowCallback callback) {
        fetchFollowingsExcludingCached(ids, false, callback);
    }

    /**
     * Fetch and apply following items.
     *
     * @param ids            The followable API object ids.
     * @param excludeCaching True to skip ids whose following items are already cached.
     * @param callback       The following item callback.
     */
    public void fetchFollowingsExcludingCached(final List<String> ids, final boolean excludeCaching, final FollowCallback callback) {
        final String analyticsId = getAnalyticsId();
        if (analyticsId != null) {
            List<String> refreshIds = ids;
            if (excludeCaching) {
                refreshIds = new ArrayList<>();
                for (String id : ids) {
                    if (!followingItems.containsKey(id)) {
                        refreshIds.add(id);
                    }
                }
            }
            CuriosityClient.getApiV3Service().getContentFollowsForIds(TextUtils.join(",", refreshIds.toArray()), analyticsId, new Callback<ObjectsResponse<FollowingItem>>() {
                @Override
                public void success(ObjectsResponse<ContentApi.FollowingItem> followingItemObjectsResponse, Response response) {
                    applyFollowings(followingItemObjectsResponse, response);
                }

                private void applyFollowings(ObjectsResponse<FollowingItem> followingItemObjectsResponse, Response response) {
                    List<FollowingItem> followingItems = new ArrayList<>();
                    if (followingItemObjectsResponse != null && followingItemObjectsResponse.objects != null) {
                        followingItems.addAll(followingItemObjectsResponse.objects);
                        for (FollowingItem followingItem : followingItems) {
                            FollowManager.this.followingItems.put(followingItem.id, followingItem);
                        }
                    }
                    if (callback != null) {
                        callback.onFollowingsLoaded(followingItems, true);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback != null) {
                        callback.onFollowingsLoaded(new ArrayList<ContentApi.FollowingItem>(), false);
                    }
                }
            });
        }
    }

    /**
     * Follows a new followable item for this user.
     *
     * @param id The followable API object id.
     */
    public void followContent(String id) {
        final String analyticsId = getAnalyticsId();
        if (analyticsId != null) {
            CuriosityClient.getApiV3Service().createContentFollowForUser(lock, id, analyticsId, new Callback<Object>() {
                @Override
                public void success(Object integer, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Unfollow a followable item for this user.
     *
     * @param id The followable API object id.
     */
    public void unfollowContent(String id) {
        final String analyticsId = getAnalyticsId();
        if (analyticsId != null) {
            CuriosityClient.getApiV3Service().removeContentFollowForUser(id, analyticsId, new Callback<Object>() {
                @Override
                public void success(final Object integer, final Response response) {
                }

                @Override
                public void failure(final RetrofitError error) {
                }
            });
        }
    }
}
