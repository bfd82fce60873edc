/*
 * Central access point for digest, topic, video and feed content, combining a small in-memory
 * digest map, the default Realm store and remote calls through CuriosityClient's v3 service.
 * Digest lookups check the memory map first, then Realm, then the server. A server answer goes
 * straight to the caller's callback and is remembered only once the caller passes it to
 * storeDigestResult. The memory map is guarded by a private lock object, while each Realm helper
 * opens the default instance, works in it and closes it before returning. A single instance is
 * created lazily from the first Context passed in.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.Intent;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.DigestApi;
import com.ralmetec.dailycuriosity.model.client.FeedApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.model.data.DigestRealm;
import com.ralmetec.dailycuriosity.model.data.TagRealm;
import com.ralmetec.dailycuriosity.model.cache.TopicEntity;
import com.ralmetec.dailycuriosity.model.data.VideoRealm;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import retrofit.Callback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentUtils {
    public static final String DEFAULT_DIGEST_VIEW = "app_3.0";
    public static final String NOTIFICATION_DIGEST_VIEW = "app_local_notification";
    public static final String TAG = ContentUtils.class.getSimpleName();

    /**
     * Created by the first getInstance call and then kept; the Context given on later calls is
     * ignored.
     */
    private static ContentUtils instance;

    public static synchronized ContentUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ContentUtils(context);
        }

        return instance;
    }

    /* Class */
    private final Context context;
    private final Gson gson;
    private final DateFormat titleFormat;

    private final MaxSizeHashMap<String, DigestApi> digestCache;
    /**
     * Guards every read and write of digestCache, as LinkedHashMap has no synchronisation of its
     * own.
     */
    private final Object lock;

    private ContentUtils(Context context) {
        titleFormat = new SimpleDateFormat("dd MMMM yyyy");
        lock = new Object();
        // Holds one digest when AppConfig.lowMemoryDevice is set and two otherwise. The oldest inserted
        // digest is evicted first.
        int maxCacheSize = (AppConfig.lowMemoryDevice ? 1 : 2);
        digestCache = new MaxSizeHashMap<>(maxCacheSize);
        this.context = context;

        // Skips any field declared by RealmObject itself, so Realm's base-class fields are left
        // out of the JSON while fields of subclasses are still written.
        this.gson = new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    public boolean shouldSkipField(FieldAttributes f) {
                        return f.getDeclaringClass().equals(RealmObject.class);
                    }

                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();
    }

    public Gson getGson() {
        return gson;
    }

    public Intent buildWatchIntent(ContentApi api, String isoDate, int index) {
        return buildWatchIntent(api.slug, api.contentType, isoDate, index);
    }

    /**
     * The slug is stored under an extra whose key is the content type, so the receiver finds it by
     * type; isoDate and index use fixed keys.
     */
    public Intent buildWatchIntent(String slug, String type, String isoDate, int index) {
        Intent watchIntent = new Intent(context, TopicActivity.class);
        watchIntent.putExtra("isoDate", isoDate);
        watchIntent.putExtra("index", index);
        watchIntent.putExtra(type, slug);
        return watchIntent;
    }

    public void clear() {
        synchronized (lock) {
            if (digestCache != null){
                digestCache.clear();
            }
        }
    }

    /**
     * Empties the memory map first, then deletes every object of every type in the default Realm
     * in one transaction.
     */
    public void destroy() {
        clear();

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.deleteAll();
            }
        });
        realm.close();
    }

    public String getDigestTitle(Date digestDate) {
        return titleFormat.format(digestDate);
    }

    public void getDigestByDate(String isoDate, Callback<DigestApi> callback) {
        getDigestByDate(isoDate, DEFAULT_DIGEST_VIEW, callback);
    }

    /*
        view = DEFAULT_DIGEST_VIEW, NOTIFICATION_DIGEST_VIEW
     */
    public void getDigestByDate(String isoDate, String view, Callback<DigestApi> callback) {
        DigestApi result;

        // The lock covers only the map read; the Realm query and network check below run without
        // it.
        synchronized (lock) {
            result = digestCache.get(isoDate);
        }

        if (result == null) {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<DigestRealm> digests = realm.where(DigestRealm.class)
                    .equalTo("isoDate", isoDate)
                    .findAll();

            boolean connected = NetworkUtils.isNetworkAvailable(context);
            // A null or empty result means no stored digest for the date, which forces a server
            // fetch whatever the connection state.
            boolean hasDigests = digests != null && !digests.isEmpty();

            // A stored digest is used when offline, or when it was added within the last 30 minutes.
            // Otherwise, when online and it is older, it is fetched again.
            Calendar cutoff = Calendar.getInstance();
            cutoff.add(Calendar.MINUTE, -30);
            // Only the first matching row's added time is checked. Example: a digest added 20
            // minutes ago is reused while online; one added 45 minutes ago is fetched again when
            // online but reused when offline.
            if (hasDigests && (!connected || !digests.get(0).getAdded().before(cutoff.getTime()))) {
                //retrieve and return local
                DigestRealm digestRealm = digests.first();
                result = DigestApi.fromRealm(digestRealm);
                realm.close();

                synchronized (lock) {
                    digestCache.put(isoDate, result);
                }
            } else {
                //retrieve from server
                realm.close();
                // The callback is handed straight to the request, and the return skips the final
                // success call; nothing is stored here, so caching waits for storeDigestResult.
                fetchDigestForDate(isoDate, view, callback);
                return;
            }
        }

        // Reached on a memory or Realm hit; success is called synchronously on the calling thread
        // with a null Response.
        callback.success(result, null);
    }

    public void getTopicBySlug(String slug, Callback<TopicApi> callback) {
        CuriosityClient.getApiV3Service().getTopic(slug, callback);
    }

    public void getVideoBySlug(String slug, Callback<VideoApi> callback) {
        CuriosityClient.getApiV3Service().getVideo(slug, callback);
    }

    public void fetchDigestForDate(String isoDate, String view, Callback<DigestApi> callback) {
        CuriosityClient.getApiV3Service().getTopicDigest(isoDate, view, callback);
    }

    public void fetchDailyFeed(String topicId, int pageNum, int perPage, Callback<FeedApi> callback) {
        CuriosityClient.getApiV3Service().getDailyFeed(topicId, pageNum, perPage, callback);
    }

    /**
     * Writes or replaces the Realm row for the date, then puts the digest into the memory map,
     * which may evict the oldest entry.
     */
    public void storeDigestResult(String isoDate, DigestApi digest) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(DigestRealm.fromApi(digest, isoDate));
        realm.commitTransaction();

        realm.close();

        synchronized (lock) {
            digestCache.put(isoDate, digest);
        }
    }

    /**
     * The static helpers use only the default Realm and never touch the digest map.
     */
    public static void storeSavedSubjectResult(TagApi tag) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(TagRealm.fromApi(tag));
        realm.commitTransaction();
        realm.close();
    }

    public static void storeTopicResults(TopicApi topic) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(TopicEntity.fromApi(topic));
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Any failure is printed and not rethrown. Topics are matched on their "uid" field against the
     * given slug.
     */
    public static void deleteTopic(String slug) {
        try {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.where(TopicEntity.class).equalTo("uid", slug)
                    .findAll().deleteAllFromRealm();
            realm.commitTransaction();
            realm.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Topics are matched on uid here and in deleteTopic, but on slug in retrieveTopicDetail.
     */
    public static boolean isTopicExist(String slug) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TopicEntity> result = realm.where(TopicEntity.class)
                .equalTo("uid", slug)
                .findAll();

        boolean exists = !result.isEmpty();
        realm.close();
        return exists;
    }

    public void storeVideoResults(VideoApi video) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(VideoRealm.fromApi(video));
        realm.commitTransaction();
        realm.close();
    }

    public Realm dropTables() {
        return dropTables(null);
    }

    public Realm dropTables(Realm realm) {
        return realm;
    }

    /**
     * Each stored topic is converted to an API object before the Realm is closed, because
     * Realm-managed objects cannot be read after their instance closes.
     */
    public static List<ContentApi> retrieveArticlesFromRealm() {
        Realm realm = Realm.getDefaultInstance();
        List<TopicEntity> topics = TopicEntity.findAll(realm);
        List<ContentApi> articles = new ArrayList<>();

        for (TopicEntity topic : topics) {
            articles.add(TopicApi.fromRealm(topic));
        }

        realm.close();
        return articles;
    }

    public static TopicApi retrieveTopicDetail(String topicId) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TopicEntity> topics = realm.where(TopicEntity.class)
                .equalTo("slug", topicId)
                .findAll();
        // Takes the first match, or null when there is none, in which case the method returns
        // null.
        TopicEntity topic = topics.size() > 0 ? topics.first() : null;

        if (topic != null) {
            TopicApi detail = TopicApi.fromRealm(topic);
            realm.close();
            return detail;
        }

        realm.close();
        return null;
    }

    /**
     * True when at least one topic entity is stored.
     */
    public static boolean hasLikedTopics() {
        Realm realm = Realm.getDefaultInstance();
        List<TopicEntity> topics = TopicEntity.findAll(realm);
        boolean liked = topics != null && !topics.isEmpty();
        realm.close();
        return liked;
    }

    /* Cache for our Digests */
    public static class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        private final int maxSize;

        public MaxSizeHashMap(int maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * LinkedHashMap calls this after each put, and returning true drops the eldest entry in
         * insertion order. With maxSize 2, putting a third date removes the first one inserted.
         * Re-putting an existing key keeps its original position.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxSize;
        }
    }
}
