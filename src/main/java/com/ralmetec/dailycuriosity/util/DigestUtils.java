package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentApiWrapper;
import com.google.gson.Gson;

import retrofit.Callback;

/**
 * The digests of the days the digest pager shows, fetched from the server by date and kept in
 * memory, and the Gson that passes a meme between screens as JSON.
 */
public class DigestUtils {

    private static DigestUtils sInstance;

    public static synchronized DigestUtils getsInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DigestUtils();
        }
        return sInstance;
    }

    private final Gson mGson = new Gson();
    // one entry a page of the pager: the digest days and today
    private final LruCache<String, CuriosityClient.DigestResult> mDigests =
            new LruCache<>(AppConfig.MAX_DIGEST_DAYS + 1);

    private DigestUtils() {
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * A digest already held is handed to the callback at once (with no Response); otherwise it is
     * requested for the date ("yyyy-MM-dd"), and the callback stores it with setDigestResults.
     */
    public void getDigestResults(String date, Callback<CuriosityClient.DigestResult> callback) {
        CuriosityClient.DigestResult digestResult = mDigests.get(date);
        if (digestResult != null) {
            callback.success(digestResult, null);
        } else {
            CuriosityClient.getApiService().getDigest(date, callback);
        }
    }

    public void setDigestResults(String date, CuriosityClient.DigestResult digestResult) {
        mDigests.put(date, digestResult);
    }

    public void clear() {
        mDigests.evictAll();
    }

    /**
     * The meme as content for the share chooser (ShareUtils.showShareChooser): its id, slug,
     * title, link and meme image.
     */
    public static ContentApi toShareContent(CuriosityClient.Meme meme) {
        Bundle bundle = new Bundle();
        bundle.putString(ContentApiWrapper.ARG_ID, meme.id);
        bundle.putString(ContentApiWrapper.ARG_SLUG, meme.slug);
        bundle.putString(ContentApiWrapper.ARG_TYPE, ContentApi.TYPE_TOPIC);
        bundle.putString(ContentApiWrapper.ARG_TITLE, meme.title);
        bundle.putString(ContentApiWrapper.ARG_LINK, meme.link);
        bundle.putString(ContentApiWrapper.ARG_IMAGE, meme.getMemeImage());
        return new ContentApiWrapper(bundle);
    }
}
