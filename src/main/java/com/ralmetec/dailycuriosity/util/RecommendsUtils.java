/*
 * Tracks a user's likes on topics and videos. It caches per-item like data and the user's total
 * like counts in memory, sends like, unlike and lookup requests to the API with the user's
 * analytics ID, and reports results through OnRecommendsListener callbacks. One shared instance
 * holds all of this state, so every caller sees the same caches. A request method that finds no
 * analytics ID returns without sending anything and without calling back. Liked topics are also
 * kept on the stored user entity in Realm, so pages can be served without a request.
 */
package com.ralmetec.dailycuriosity.util;

import android.text.TextUtils;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.Session;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.model.cache.UserEntity;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecommendsUtils
{
	public static final String TAG = "RecommendsUtils";

	public static final String TYPE_TOPIC = "topic";
	public static final String TYPE_VIDEO = "video";

	/**
	 * Age limit passed to retrieveUserFromRealmBasedOnTTL when deciding whether the stored user's
	 * liked topics may serve a page.
	 */
	public static final int SMARTER_TTL_IN_MINUTES = 5;

	/**
	 * Shared object passed as the first argument of every createContentLikeForUser call.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Page size for liked-topic queries. It is public and non-final, so a change affects every
	 * later request and every cache-size check.
	 */
	public static int QUERY_LIMIT = 20;

	/**
	 * Callbacks for like operations. A failed request reports success false with null data.
	 */
	public static interface OnRecommendsListener<T>
	{
		void onBeforeRecommended ();

		void onRecommended (ContentApi.RecommendCountItem recommendedItem, boolean success);

		void onBeforeUnrecommended ();

		void onUnrecommended (ContentApi.RecommendCountItem recommendedItem, boolean success);

		void onGetRecommendsForUser (List<T> recommends, boolean success);

		void onGetRecommendsForIds (List<ContentApi.RecommendCountItem> likes, boolean success);
	}

	/**
	 * No-op implementation, so callers override only the callbacks they need.
	 */
	public static class SimpleRecommendsListener<T> implements OnRecommendsListener<T>
	{
		@Override
		public void onBeforeRecommended ()
		{

		}

		@Override
		public void onRecommended (ContentApi.RecommendCountItem recommendedItem, boolean success)
		{
		}

		@Override
		public void onBeforeUnrecommended ()
		{

		}

		@Override
		public void onUnrecommended (ContentApi.RecommendCountItem recommendedItem, boolean success)
		{
		}

		@Override
		public void onGetRecommendsForUser (List<T> recommends, boolean success)
		{

		}

		@Override
		public void onGetRecommendsForIds (List<ContentApi.RecommendCountItem> likes, boolean success)
		{

		}
	}

	private static RecommendsUtils instance;
	/**
	 * Filled once by getAnalyticsId and kept until clear sets it back to null.
	 */
	private String analyticsId;

	/**
	 * Per-item like data keyed by content ID. The ByIds lookups fill these maps, and like and
	 * unlike update their entries in place.
	 */
	private final ConcurrentHashMap<String, ContentApi.RecommendCountItem> topicLikeCounts = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, ContentApi.RecommendCountItem> videoLikeCounts = new ConcurrentHashMap<>();

	/**
	 * Listeners keyed by the content ID given to addOnRecommendsListener. The map is a plain
	 * HashMap and is read or written only under listenerLock. Each list is copy-on-write, so
	 * callbacks can iterate over it while other threads add or remove listeners.
	 */
	private final HashMap<String, CopyOnWriteArrayList<OnRecommendsListener>> listenersByType = new HashMap<>();
	private final Object listenerLock = new Object();

	/**
	 * Set from the server count, then moved by one on each successful like or unlike.
	 */
	private final AtomicInteger topicLikesCount = new AtomicInteger(0);
	private final AtomicInteger videoLikesCount = new AtomicInteger(0);

	/**
	 * Synchronized so that concurrent first callers all get the same instance.
	 */
	public static synchronized RecommendsUtils getInstance ()
	{
		if (instance == null)
		{
			instance = new RecommendsUtils();
		}

		return instance;
	}

	private RecommendsUtils ()
	{

	}

	/**
	 * Reads the session user once and keeps the ID. If there is no user the field stays null, so
	 * the next call checks the session again.
	 */
	private String getAnalyticsId ()
	{
		if (analyticsId == null)
		{
			UserApi user = Session.get().getUser();
			analyticsId = user != null ? user.getAnalyticsId() : null;
		}

		return analyticsId;
	}

	/**
	 * Convenience method to clear out all our state.
	 */
	public void clear ()
	{
		// Registered listeners are not touched, so they survive a clear.
		analyticsId = null;
		topicLikeCounts.clear();
		videoLikeCounts.clear();
		topicLikesCount.set(0);
		videoLikesCount.set(0);
	}

	/**
	 * The user's total topic like count, as last stored by getTopicLikesCountForUser or a like.
	 */
	public int getTopicLikesCount ()
	{
		return topicLikesCount.get();
	}

	/**
	 * Generic method to return the given content item, either a video or a topic based on the type.
	 * @param contentId The ID of the item.
	 * @param type The type of the content item.
	 * @return A RecommendCountItem instance if one is available in the cache.
	 */
	public ContentApi.RecommendCountItem getCachedLikesById (String contentId, String type)
	{
		ContentApi.RecommendCountItem item;
		switch (type)
		{
			case TYPE_TOPIC:
				item = getCachedTopicLikeById(contentId);
				break;
			case TYPE_VIDEO:
				item = getCachedVideoLikeById(contentId);
				break;
			default:
				item = null;
		}

		return item;
	}

	/**
	 * Check to see if we have cached information regarding the likes for a topic.
	 * @param topicId The ID of the topic.
	 * @return A RecommendCountItem instance if one is available in the cache.
	 */
	public ContentApi.RecommendCountItem getCachedTopicLikeById (String topicId)
	{
		return topicLikeCounts.get(topicId);
	}

	/**
	 * Check to see if we have cached information regarding the likes for a video.
	 * @param videoId The ID of the video.
	 * @return A RecommendCountItem instance if one is available in the cache.
	 */
	public ContentApi.RecommendCountItem getCachedVideoLikeById (String videoId)
	{
		return videoLikeCounts.get(videoId);
	}

	/**
	 * The count is stored only when a success response has status 200, and the listener then gets
	 * onGetRecommendsForUser with a null list and true. A success response with any other status
	 * calls back nothing.
	 */
	public void getTopicLikesCountForUser (final OnRecommendsListener listener)
	{
		String user = getAnalyticsId();
		if (user != null)
		{
			CuriosityClient.getApiV3Service().getUserContentLikesCount(user, TYPE_TOPIC, new Callback<CuriosityClient.CountResponse>()
			{
				@Override
				public void success (CuriosityClient.CountResponse countResponse, Response response)
				{
					if (response != null && response.getStatus() == 200)
					{
						topicLikesCount.set(countResponse.count);
						if (listener != null)
						{
							listener.onGetRecommendsForUser(null, true);
						}
					}
				}

				@Override
				public void failure (RetrofitError error)
				{
					if (listener != null)
					{
						listener.onGetRecommendsForUser(null, false);
					}
				}
			});
		}
	}

	/**
	 * Reports through the same onGetRecommendsForUser callback as the topic count, so the callback
	 * alone does not say which count arrived.
	 */
	public void getVideoLikesCountForUser (final OnRecommendsListener listener)
	{
		String user = getAnalyticsId();
		if (user != null)
		{
			CuriosityClient.getApiV3Service().getUserContentLikesCount(user, TYPE_VIDEO, new Callback<CuriosityClient.CountResponse>()
			{
				@Override
				public void success (CuriosityClient.CountResponse countResponse, Response response)
				{
					if (response != null && response.getStatus() == 200)
					{
						videoLikesCount.set(countResponse.count);
						if (listener != null)
						{
							listener.onGetRecommendsForUser(null, true);
						}
					}
				}

				@Override
				public void failure (RetrofitError error)
				{
					if (listener != null)
					{
						listener.onGetRecommendsForUser(null, false);
					}
				}
			});
		}
	}

	/**
	 * Returns the user's liked topics from the locally stored user when it is fresh and holds
	 * enough entries for the requested page, otherwise requests them from the server.
	 * @param offset Index of the first topic to return.
	 */
	public void getTopicLikesForUser (final int offset, final OnRecommendsListener listener)
	{
		String user = getAnalyticsId();
		if (user != null)
		{
			// The Realm instance is closed on both paths: before the listener is called in the
			// cached branch, and before the network request otherwise.
			Realm realm = Realm.getDefaultInstance();
			UserEntity userRealm = UserEntity.retrieveUserFromRealmBasedOnTTL(realm, SMARTER_TTL_IN_MINUTES);
			if (userRealm != null)
			{
				List<TopicApi> likedTopics = userRealm.getLikedTopics();
				// The stored list serves the request only when it holds a full page. With
				// QUERY_LIMIT 20 and offset 20 it needs at least 40 topics, so a list of 35 goes
				// to the server even though 15 topics are past the offset.
				if (likedTopics != null && !likedTopics.isEmpty() && likedTopics.size() >= (QUERY_LIMIT + offset))
				{
					// The check above guarantees that exactly QUERY_LIMIT entries are copied into
					// the immutable list before the Realm instance is closed.
					ImmutableList<TopicApi> sublist = FluentIterable.from(likedTopics).skip(offset).limit(QUERY_LIMIT).toList();
					realm.close();
					listener.onGetRecommendsForUser(sublist, true);

					return;
				}
			}
			realm.close();

			CuriosityClient.getApiV3Service().getUserTopicLikes(user, offset, QUERY_LIMIT, new Callback<CuriosityClient.ObjectsResponse<TopicApi>>()
			{
				@Override
				public void success (CuriosityClient.ObjectsResponse<TopicApi> objectsResponse, Response response)
				{
					if (response != null && response.getStatus() == 200)
					{
						// The listener gets the page before it is appended to the stored user by
						// storeLikedTopics. This method calls the listener without a null check,
						// so callers must pass one.
						listener.onGetRecommendsForUser(objectsResponse.objects, true);
						storeLikedTopics(objectsResponse.objects);
					}
				}

				@Override
				public void failure (RetrofitError error)
				{
					listener.onGetRecommendsForUser(null, false);
				}
			});
		}
	}

	/**
	 * Answers from the cache only when every ID is cached; the first null or uncached ID stops the
	 * loop, and then all IDs are requested. For example, IDs [a, b] with only a cached sends
	 * "a,b". An empty ID list reports an empty list with success at once. If an ID is missing and
	 * there is no analytics ID, nothing is called.
	 */
	public void getTopicLikesByIds (ArrayList<String> topicIds, final OnRecommendsListener listener)
	{
		boolean needRetrieve = false;

		List<ContentApi.RecommendCountItem> list = new ArrayList<>();
		for (String id : topicIds)
		{
			if (id == null || !topicLikeCounts.containsKey(id))
			{
				needRetrieve = true;
				break;
			}

			list.add(topicLikeCounts.get(id));
		}

		String user = getAnalyticsId();
		if (!needRetrieve)
		{
			listener.onGetRecommendsForIds(list, true);
		}
		else if (user != null)
		{
			CuriosityClient.getApiV3Service().getContentLikesForIds(TYPE_TOPIC, TextUtils.join(",", topicIds.toArray()), user, new Callback<CuriosityClient.ObjectsResponse<ContentApi.RecommendCountItem>>()
			{
				@Override
				public void success (CuriosityClient.ObjectsResponse<ContentApi.RecommendCountItem> likeCountResponse, Response response)
				{
					if (response != null && response.getStatus() == 200)
					{
						List<ContentApi.RecommendCountItem> objects = likeCountResponse.objects;
						for (ContentApi.RecommendCountItem item : objects)
						{
							// Each returned item is cached under its own id, and the listener
							// receives the list exactly as the server returned it.
							topicLikeCounts.put(item.id, item);
						}
						listener.onGetRecommendsForIds(objects, true);
					}
				}

				@Override
				public void failure (RetrofitError error)
				{
					listener.onGetRecommendsForIds(null, false);
				}
			});
		}
	}

	/**
	 * Video counterpart of getTopicLikesByIds, reading and filling videoLikeCounts under the same
	 * rules.
	 */
	public void getVideoLikesByIds (ArrayList<String> videoIds, final OnRecommendsListener listener)
	{
		boolean needRetrieve = false;

		List<ContentApi.RecommendCountItem> list = new ArrayList<>();
		for (String id : videoIds)
		{
			if (id == null || !videoLikeCounts.containsKey(id))
			{
				needRetrieve = true;
				break;
			}

			list.add(videoLikeCounts.get(id));
		}

		String user = getAnalyticsId();
		if (!needRetrieve)
		{
			listener.onGetRecommendsForIds(list, true);
		}
		else if (user != null)
		{
			CuriosityClient.getApiV3Service().getContentLikesForIds(TYPE_VIDEO, TextUtils.join(",", videoIds.toArray()), user, new Callback<CuriosityClient.ObjectsResponse<ContentApi.RecommendCountItem>>()
			{
				@Override
				public void success (CuriosityClient.ObjectsResponse<ContentApi.RecommendCountItem> likeCountResponse, Response response)
				{
					if (response != null && response.getStatus() == 200)
					{
						List<ContentApi.RecommendCountItem> objects = likeCountResponse.objects;
						for (ContentApi.RecommendCountItem item : objects)
						{
							videoLikeCounts.put(item.id, item);
						}
						listener.onGetRecommendsForIds(objects, true);
					}
				}

				@Override
				public void failure (RetrofitError error)
				{
					listener.onGetRecommendsForIds(null, false);
				}
			});
		}
	}

	/**
	 * A listener that is already registered is removed and appended again, so it is held once and
	 * moves to the end. Only the lookup or creation of the list happens under listenerLock; the
	 * add and remove act on the copy-on-write list outside it.
	 */
	public void addOnRecommendsListener (String id, OnRecommendsListener listener)
	{
		CopyOnWriteArrayList<OnRecommendsListener> list;
		synchronized (listenerLock)
		{
			list = listenersByType.get(id);
			if (list == null)
			{
				list = new CopyOnWriteArrayList<OnRecommendsListener>();
				listenersByType.put(id, list);
			}
		}

		if (list.contains(listener))
		{
			list.remove(listener);
		}

		list.add(listener);
	}

	/**
	 * An unknown ID or an unregistered listener leaves everything unchanged. An emptied list stays
	 * in the map.
	 */
	public void removeOnRecommendsListener (String id, OnRecommendsListener listener)
	{
		CopyOnWriteArrayList<OnRecommendsListener> list;
		synchronized (listenerLock)
		{
			list = listenersByType.get(id);
		}
		if (list != null && list.contains(listener))
		{
			list.remove(listener);
		}
	}

	public void like (final String id, final String type)
	{
		like(id, type, null);
	}

	/**
	 * When a listener is passed, only that listener is notified. Otherwise every listener
	 * registered under this ID is notified. onBeforeRecommended runs on the calling thread before
	 * the request is sent.
	 */
	public void like (final String id, final String type, final OnRecommendsListener listener)
	{
		final String user = getAnalyticsId();
		if (user != null)
		{
			if (listener != null)
			{
				listener.onBeforeRecommended();
			}
			else
			{
				CopyOnWriteArrayList<OnRecommendsListener> list;
				synchronized (listenerLock)
				{
					list = listenersByType.get(id);
				}

				if (list != null && !list.isEmpty())
				{
					for (OnRecommendsListener l : list)
					{
						l.onBeforeRecommended();
					}
				}
			}

			CuriosityClient.getApiV3Service().createContentLikeForUser(LOCK, type, id, user, new Callback<Object>()
			{
				@Override
				public void success (Object o, Response response)
				{
					ContentApi.RecommendCountItem finalCount;
					// Updates the cached entry for this ID in place when the ID is cached. Any
					// type other than TYPE_TOPIC is treated as a video.
					if (type.equals(TYPE_TOPIC))
					{
						finalCount = topicLikeCounts.get(id);
						if (finalCount != null)
						{
							finalCount.totalCount++;
							finalCount.liked = true;
						}
						// The user's total rises by one even when the item is not in the cache.
						// For topics, clearLikedTopics then resets the stored user entity.
						topicLikesCount.incrementAndGet();
						clearLikedTopics();
					}
					else // video
					{
						finalCount = videoLikeCounts.get(id);
						if (finalCount != null)
						{
							finalCount.totalCount++;
							finalCount.liked = true;
						}
						videoLikesCount.incrementAndGet();
					}

					if (listener != null)
					{
						// finalCount is null when the ID was never cached, so listeners can
						// receive a null item together with success true.
						listener.onRecommended(finalCount, true);
					}
					else
					{
						CopyOnWriteArrayList<OnRecommendsListener> list;
						synchronized (listenerLock)
						{
							list = listenersByType.get(id);
						}

						if (list != null && !list.isEmpty())
						{
							for (OnRecommendsListener l : list)
							{
								l.onRecommended(finalCount, true);
							}
						}
					}
				}

				@Override
				public void failure (RetrofitError error)
				{
					// On failure the caches and totals are left unchanged and listeners receive a
					// null item with false.
					if (listener != null)
					{
						listener.onRecommended(null, false);
					}
					else
					{
						CopyOnWriteArrayList<OnRecommendsListener> list;
						synchronized (listenerLock)
						{
							list = listenersByType.get(id);
						}

						if (list != null && !list.isEmpty())
						{
							for (OnRecommendsListener l : list)
							{
								l.onRecommended(null, false);
							}
						}
					}
				}
			});
		}
	}

	public void unlike (final String id, final String type)
	{
		unlike(id, type, null);
	}

	/**
	 * Mirrors like. On success a cached entry with totalCount 5 and liked true becomes 4 and
	 * false, and the user's total drops by one whether or not the ID is cached.
	 */
	public void unlike (final String id, final String type, final OnRecommendsListener listener)
	{
		final String user = getAnalyticsId();
		if (user != null)
		{
			if (listener != null)
			{
				listener.onBeforeUnrecommended();
			}
			else
			{
				CopyOnWriteArrayList<OnRecommendsListener> list;
				synchronized (listenerLock)
				{
					list = listenersByType.get(id);
				}

				if (list != null && !list.isEmpty())
				{
					for (OnRecommendsListener l : list)
					{
						l.onBeforeUnrecommended();
					}
				}
			}

			CuriosityClient.getApiV3Service().removeContentLikeForUser(type, id, user, new Callback<Object>()
			{
				@Override
				public void success (Object o, Response response)
				{
					ContentApi.RecommendCountItem finalCount;
					if (type.equals(TYPE_TOPIC))
					{
						// If we unlike a topic, make sure that it is no longer in the cache.
						ContentUtils.deleteTopic(id);
						finalCount = topicLikeCounts.get(id);
						if (finalCount != null)
						{
							finalCount.totalCount--;
							finalCount.liked = false;
						}
						topicLikesCount.decrementAndGet();
						// Resets the stored user entity here as well, so topics liked before this
						// unlike are not served from Realm by the old stored list.
						clearLikedTopics();
					}
					else // video
					{
						finalCount = videoLikeCounts.get(id);
						if (finalCount != null)
						{
							finalCount.totalCount--;
							finalCount.liked = false;
						}
						videoLikesCount.decrementAndGet();
					}

					if (listener != null)
					{
						listener.onUnrecommended(finalCount, true);
					}
					else
					{
						CopyOnWriteArrayList<OnRecommendsListener> list;
						synchronized (listenerLock)
						{
							list = listenersByType.get(id);
						}

						if (list != null && !list.isEmpty())
						{
							for (OnRecommendsListener l : list)
							{
								l.onUnrecommended(finalCount, true);
							}
						}
					}
				}

				@Override
				public void failure (RetrofitError error)
				{
					if (listener != null)
					{
						listener.onUnrecommended(null, false);
					}
					else
					{
						CopyOnWriteArrayList<OnRecommendsListener> list;
						synchronized (listenerLock)
						{
							list = listenersByType.get(id);
						}

						if (list != null && !list.isEmpty())
						{
							for (OnRecommendsListener l : list)
							{
								l.onUnrecommended(null, false);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Appends the given topics to the stored user's liked list in a single transaction. With no
	 * stored user, nothing is written. The Realm instance is closed in both cases.
	 */
	public void storeLikedTopics (List<TopicApi> topics)
	{
		Realm realm = Realm.getDefaultInstance();
		UserEntity userRealm = UserEntity.findFirst(realm);
		if (userRealm != null)
		{
			realm.beginTransaction();
			userRealm.addLikedTopics(topics);
			realm.copyToRealmOrUpdate(userRealm);
			realm.commitTransaction();
		}
		realm.close();
	}

	/**
	 * Called after each successful topic like or unlike. It resets the first stored user inside a
	 * transaction and always closes Realm.
	 */
	private void clearLikedTopics ()
	{
		Realm realm = Realm.getDefaultInstance();
		UserEntity userRealm = UserEntity.findFirst(realm);
		if (userRealm != null)
		{
			realm.beginTransaction();
			userRealm.reset();
			realm.copyToRealmOrUpdate(userRealm);
			realm.commitTransaction();
		}
		realm.close();
	}
}
