/*
 * Fetches root tags and pages of topics for a tag from the API, appends every fetched page to
 * in-memory lists, and passes results to an OnTagListener, with null data and false on failure. It
 * also builds Intents that open TagFeedActivity for a tag or a search term, and writes tags to
 * Realm. One lazily created shared instance holds the lists.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.Intent;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.TagFeedActivity;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.data.TagRealm;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TagUtils
{
	public static final String TAG = "TagUtils";

	/**
	 * Page size sent with every tag and tagged-topic request.
	 */
	public static final int DEFAULT_QUERY_LIMIT = 20;

	public static final String DEFAULT_NAMESPACE = "subject";

	/**
	 * Extra keys that buildTagIntent writes into the Intent.
	 */
	public static final String ARG_ID = "tagId";
	public static final String ARG_SLUG = "tagSlug";
	public static final String ARG_NAME = "tagName";
	public static final String ARG_NAMESPACE = "tagNamespace";
	public static final String ARG_LABEL = "tagLabel";

	/**
	 * These lists grow with each successful page and are never deduplicated, so fetching the same
	 * page twice stores its entries twice.
	 */
	private final CopyOnWriteArrayList<TagApi> cachedTags = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<TopicApi> cachedTopics = new CopyOnWriteArrayList<>();

	private final Date cacheCutoff;

	public static interface OnTagListener
	{
		void onGetRootTags (List<TagApi> tags, boolean success);
		void onGetTaggedTopics (List<TopicApi> topics, boolean success);
	}

	private static TagUtils instance;

	public static synchronized TagUtils getInstance ()
	{
		if (instance == null)
		{
			instance = new TagUtils();
		}

		return instance;
	}

	/**
	 * The cutoff is fixed once, at one hour before the shared instance is first created, and does
	 * not move later.
	 */
	private TagUtils ()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, -60);
		cacheCutoff = calendar.getTime();
	}

	/**
	 * Null safe way to generate an Intent to show the topic feed for the given tag.
	 * @param ctx Current activity context.
	 * @param tag Tag to display feed for.
	 * @return New Intent that's ready to be launched.
	 */
	public Intent buildTagIntent (Context ctx, TagApi tag)
	{
		// A null tag still yields a launchable Intent, just without extras.
		Intent intent = new Intent(ctx, TagFeedActivity.class);
		if (tag != null)
		{
			intent.putExtra(ARG_ID, tag.id);
			intent.putExtra(ARG_SLUG, tag.slug);
			intent.putExtra(ARG_NAME, tag.name);
			intent.putExtra(ARG_NAMESPACE, tag.namespace);
			intent.putExtra(ARG_LABEL, tag.getLabel());
		}

		return intent;
	}

	/**
	 * Null safe way to generate an Intent to search the given term.
	 * @param ctx Current activity context.
	 * @param search Term to search. Will fallback to DEFAULT_NAMESPACE.
	 * @return New Intent that's ready to be launched.
	 */
	public Intent buildTagIntent (Context ctx, String search)
	{
		return buildTagIntent(ctx, search, DEFAULT_NAMESPACE);
	}

	/**
	 * Marks a search rather than a known tag: the id, slug and label are empty strings, and the
	 * search term goes in as the name.
	 */
	public Intent buildTagIntent (Context ctx, String search, String namespace)
	{
		Intent intent = new Intent(ctx, TagFeedActivity.class);
		intent.putExtra(ARG_ID, "");
		intent.putExtra(ARG_SLUG, "");
		intent.putExtra(ARG_NAME, search);
		intent.putExtra(ARG_NAMESPACE, namespace);
		intent.putExtra(ARG_LABEL, "");

		return intent;
	}

	public void getRootTags (Context ctx, int offset, final OnTagListener listener)
	{
		Callback<CuriosityClient.ObjectsResponse<TagApi>> callback = new Callback<CuriosityClient.ObjectsResponse<TagApi>>()
		{
			@Override
			public void success (CuriosityClient.ObjectsResponse<TagApi> objectsResponse, Response response)
			{
				// Unlike getTaggedTopics, this does not check the HTTP status; only a null body is
				// skipped, and in that case no callback runs.
				if (objectsResponse != null)
				{
					List<TagApi> objects = objectsResponse.objects;
					cachedTags.addAll(objects);

					if (listener != null)
					{
						listener.onGetRootTags(objects, true);
					}
				}
			}

			@Override
			public void failure (RetrofitError error)
			{
				if (listener != null)
				{
					listener.onGetRootTags(null, false);
				}
			}
		};

		CuriosityClient.getApiV3Service().getRootTags(offset, DEFAULT_QUERY_LIMIT, callback);
	}

	public void getTaggedTopics (String namespace, String slug, int offset, final OnTagListener listener)
	{
		CuriosityClient.getApiV3Service().getTopicsByTag(namespace, slug, offset, DEFAULT_QUERY_LIMIT, new Callback<CuriosityClient.ObjectsResponse<TopicApi>>()
		{
			@Override
			public void success (CuriosityClient.ObjectsResponse<TopicApi> topicApiResponse, Response response)
			{
				// Only a 200 status caches the topics and notifies the listener. Any other success
				// status calls back nothing.
				if (response != null && response.getStatus() == 200)
				{
					cachedTopics.addAll(topicApiResponse.objects);

					if (listener != null)
					{
						listener.onGetTaggedTopics(topicApiResponse.objects, true);
					}
				}
			}

			@Override
			public void failure (RetrofitError error)
			{
				if (listener != null)
				{
					listener.onGetTaggedTopics(null, false);
				}
			}
		});
	}

	/**
	 * Converts every tag first, then writes them all in one transaction. copyToRealmOrUpdate
	 * updates existing rows that share a primary key instead of adding duplicates. A null list
	 * throws in the loop before Realm is opened.
	 */
	public void storeTagResults (List<TagApi> tags)
	{
		List<TagRealm> tagRealms = new ArrayList<>();
		for (TagApi tagApi : tags)
		{
			tagRealms.add(TagRealm.fromApi(tagApi));
		}

		Realm realm = Realm.getDefaultInstance();

		realm.beginTransaction();
		realm.copyToRealmOrUpdate(tagRealms);
		realm.commitTransaction();

		realm.close();
	}
}
