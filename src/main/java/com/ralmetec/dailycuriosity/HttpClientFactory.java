/*
 * Builds a new OkHttp client on each call; the clients differ only in their timeouts and in
 * whether a disk cache or connection retry is set. Every one goes through create, which attaches
 * the shared cookie handler and applies one timeout to connect, read and write. The factory itself
 * holds no client.
 */
package com.ralmetec.dailycuriosity;

import com.ralmetec.dailycuriosity.util.CookieUtils;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Builds the OkHttp clients of the app's services. Every client keeps its cookies in CookieUtils'
 * cookie manager, where the session cookie lives.
 */
public class HttpClientFactory {

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the cap on the disk cache of createCachedClient.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private static HttpClientFactory instance;

    /**
     * Synchronized so that two threads calling at once cannot build two factories.
     */
    public static synchronized HttpClientFactory getInstance() {
        if (instance == null) {
            instance = new HttpClientFactory();
        }
        return instance;
    }

    private OkHttpClient create(int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient();
        client.setCookieHandler(CookieUtils.getInstance().getCookieManager());
        // One value sets all three timeouts: 15 gives 15 seconds to connect, 15 for each read and
        // 15 for each write.
        client.setConnectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        client.setReadTimeout(timeoutSeconds, TimeUnit.SECONDS);
        client.setWriteTimeout(timeoutSeconds, TimeUnit.SECONDS);
        return client;
    }

    public OkHttpClient createDefaultClient() {
        return create(15);
    }

    public OkHttpClient createMediaClient() {
        return create(30);
    }

    /**
     * @param cached whether responses are kept in an HTTP cache in the temporary directory
     */
    public OkHttpClient createCachedClient(boolean cached) {
        OkHttpClient client = create(15);
        if (cached) {
            client.setCache(new Cache(new File(System.getProperty("java.io.tmpdir"), "http"), CACHE_SIZE));
        }
        return client;
    }

    public OkHttpClient createStaticClient() {
        return create(15);
    }

    public OkHttpClient createRetryClient() {
        OkHttpClient client = create(15);
        client.setRetryOnConnectionFailure(true);
        return client;
    }

    public OkHttpClient createAnalyticsClient() {
        return create(10);
    }

    public OkHttpClient createUploadClient() {
        return create(30);
    }
}
