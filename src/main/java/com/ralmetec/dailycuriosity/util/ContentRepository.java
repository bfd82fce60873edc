/*
 * Serves as a single shared repository for loading and storing content. getInstance builds the one
 * instance from the first Context it receives, and later calls return that instance whatever
 * context they pass. Digests are looked up first in a bounded in-memory map, then in Realm rows
 * keyed by isoDate, and only then fetched from the API service. Topic, video and feed requests go
 * straight to the service with the caller's Retrofit callback. Saved topics are TopicEntity rows
 * handled by static methods, each of which opens and closes its own default Realm. The in-memory
 * map is guarded by a private lock, and clearAll empties both the map and the database.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.Intent;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.cache.TopicEntity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.DigestApi;
import com.ralmetec.dailycuriosity.model.client.FeedApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.model.data.DigestRealm;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;

/**
 * Loads topics, videos, digests and feeds from the server. Digests are kept in a small
 * in-memory cache and in Realm; saved topics are stored in Realm.
 */
public class ContentRepository {
    public static final String EMPTY = "";
    private static ContentRepository instance;

    /**
     * Synchronized so that two threads calling first at the same moment cannot each build an
     * instance. The Context from that first call is kept for the life of the process.
     */
    public synchronized static ContentRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ContentRepository(context);
        }
        return instance;
    }

    private final DateFormat dateFormat = new SimpleDateFormat(EMPTY);
    private final Gson gson;
    private final Context context;
    /**
     * Maps isoDate to the last digest loaded for it. Every read and write goes through lock,
     * because LinkedHashMap is not thread-safe.
     */
    private final DigestLruCache<String, DigestApi> digestCache;
    final private Object lock = new Object();

    private ContentRepository(Context context) {
        // Low-memory devices keep one digest in memory and others keep two. With size 2, putting a
        // third date drops the entry that was put first.
        final int digestCacheSize = (AppConfig.lowMemoryDevice) ? 1 : 2;
        digestCache = new DigestLruCache<>(digestCacheSize);
        this.context = context;
        // Skips fields declared on RealmObject itself, so serializing a Realm model subclass
        // covers only that subclass's own fields.
        gson = new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(final FieldAttributes f) {
                        return f.getDeclaringClass().equals(RealmObject.class);
                    }

                    @Override
                    public boolean shouldSkipClass(final Class<?> clazz) {
                        return false;
                    }
                }).create();
    }

    public Intent buildTopicIntentForContent(final ContentApi content, final String isoDate, final int dailyPosition) {
        return buildTopicIntent(content.slug, content.contentType, isoDate, dailyPosition);
    }

    /**
     * The content type is used as the extra's key and the slug as its value, so the kind of
     * content travels as the key name rather than as a value.
     */
    public Intent buildTopicIntent(String slug, String contentType, final String isoDate, final int dailyPosition) {
        Intent intent = new Intent(context, TopicActivity.class);
        intent.putExtra("isoDate", isoDate);
        intent.putExtra("index", dailyPosition);
        intent.putExtra(contentType, slug);
        return intent;
    }

    /**
     * Clear the in-memory digest cache.
     */
    public void clearCache() {
        synchronized (lock) {
            if (digestCache != null) {
                digestCache.clear();
            }
        }
    }

    /**
     * Clear the digest cache and delete everything stored in Realm, including saved topics.
     */
    public void clearAll() {
        // The memory cache is cleared first so that no cached digest outlives its deleted Realm
        // row.
        clearCache();
        // clear our database
        Realm realm = Realm.getDefaultInstance();
        // executeTransaction commits if execute returns normally and cancels the transaction if it
        // throws.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.deleteAll();
            }
        });
        realm.close();
    }

    /**
     * A hit in memory calls callback.success synchronously. On a miss, the stored Realm row is
     * used unless there is none, or unless the device is online and the row is more than 30
     * minutes old; in those cases the callback goes straight to the service and Retrofit calls it
     * later. While offline, a stale row is still used.
     */
    public void loadDigest(final String isoDate, final String gradientMask, final Callback<DigestApi> callback) {
        DigestApi digestApi;
        synchronized (lock) {
            digestApi = digestCache.get(isoDate);
        }

        if (digestApi == null) {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<DigestRealm> contentImageEntities =
                    realm.where(DigestRealm.class).equalTo("isoDate", isoDate).findAll();
            boolean isConnected = NetworkUtils.isNetworkAvailable(context);

            // if: it's been a while since an update
            Calendar cutoff = Calendar.getInstance();
            // Example: at 12:00 the cutoff is 11:30. A row added at 11:20 is refetched when
            // connected, while one added at 11:45 is used as is.
            cutoff.add(Calendar.MINUTE, -30);
            if (contentImageEntities == null || contentImageEntities.isEmpty() ||
                    (isConnected && contentImageEntities.get(0).getAdded().before(cutoff.getTime()))) {
                // fetch it
                realm.close();
                // The Realm is closed before the asynchronous fetch because the query results are
                // not needed on this path.
                fetchTopicDigest(isoDate, gradientMask, callback);
            } else {
                // use it
                DigestRealm contentImageEntity = contentImageEntities.first();
                // The row is converted before close, because a managed Realm object cannot be read
                // once its Realm is closed.
                digestApi = DigestApi.fromRealm(contentImageEntity);
                realm.close();

                synchronized (lock) {
                    digestCache.put(isoDate, digestApi);
                }

                // The Response is null because no HTTP request was made.
                callback.success(digestApi, null);
            }
        } else {
            // we have it in memory
            callback.success(digestApi, null);
        }
    }

    /**
     * This method and the fetch methods below forward directly to the API service, and Retrofit
     * delivers the result or error to the callback asynchronously.
     */
    public void fetchTopic(String slug, Callback<TopicApi> callback) {
        CuriosityClient.getApiV3Service().getTopic(slug, callback);
    }

    public void fetchVideo(String slug, Callback<VideoApi> callback) {
        CuriosityClient.getApiV3Service().getVideo(slug, callback);
    }

    public void fetchTopicDigest(String isoDate, final String gradientMask, Callback<DigestApi> callback) {
        CuriosityClient.getApiV3Service().getTopicDigest(isoDate, gradientMask, callback);
    }

    public void fetchDailyFeed(String isoDate, int perPage, int page, Callback<FeedApi> callback) {
        CuriosityClient.getApiV3Service().getDailyFeed(isoDate, perPage, page, callback);
    }

    public static void saveTopic(TopicApi topicApi) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // copyToRealmOrUpdate replaces a row that has the same primary key, so saving a topic
        // twice updates it rather than adding a duplicate.
        realm.copyToRealmOrUpdate(TopicEntity.fromApi(topicApi));
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Saved topics are matched on their stored id ("uid"): the callers pass the topic's id.
     */
    public static void deleteTopic(String slug) {
        // Failures are printed and not rethrown, so callers cannot tell whether a row was removed.
        try {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            // Every row matching the uid is deleted; if nothing matches, nothing happens.
            realm.where(TopicEntity.class)
                    .equalTo("uid", slug)
                    .findAll()
                    .deleteAllFromRealm();
            realm.commitTransaction();
            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matched on the stored id ("uid"), like deleteTopic.
     */
    public static boolean hasTopic(String slug) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TopicEntity> results = realm.where(TopicEntity.class).equalTo("uid", slug).findAll();
        boolean exists = !results.isEmpty();
        realm.close();
        return exists;
    }

    /**
     * Each row is converted to a TopicApi before the Realm is closed, so the list returned holds
     * detached objects. An empty table gives an empty list.
     */
    public static List<ContentApi> getSavedTopics() {
        Realm realm = Realm.getDefaultInstance();
        List<TopicEntity> results = TopicEntity.findAll(realm);
        List<ContentApi> topicApis = new ArrayList<>();
        for (TopicEntity topicEntity : results) {
            TopicApi topicApi = TopicApi.fromRealm(topicEntity);
            topicApis.add(topicApi);
        }

        realm.close();
        return topicApis;
    }

    /**
     * Unlike hasTopic and deleteTopic, this looks rows up by the slug field. It returns null when
     * nothing matches and otherwise converts the first match.
     */
    public static TopicApi getSavedTopic(String slug) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TopicEntity> results = realm.where(TopicEntity.class).equalTo("slug", slug).findAll();
        TopicEntity topicEntity = (results.size() > 0) ? results.first() : null;
        TopicApi topicApi = (topicEntity != null) ? TopicApi.fromRealm(topicEntity) : null;
        realm.close();
        return topicApi;
    }

    public static boolean hasSavedTopics() {
        Realm realm = Realm.getDefaultInstance();
        List<TopicEntity> results = TopicEntity.findAll(realm);
        boolean saved = results != null && !results.isEmpty();
        realm.close();
        return saved;
    }

    /**
     * Uses LinkedHashMap's default insertion order. removeEldestEntry runs after each put and
     * drops the first-inserted entry once size exceeds maxSize. Putting an existing key again does
     * not change its position.
     */
    public static class DigestLruCache<K, V> extends LinkedHashMap<K, V> {

        private final int maxSize;

        public DigestLruCache(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxSize;
        }
    }
}
