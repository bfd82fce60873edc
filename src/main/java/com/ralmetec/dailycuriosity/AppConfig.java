package com.ralmetec.dailycuriosity;

import android.app.Application;
import android.net.Uri;

import com.twitter.sdk.android.Twitter;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Process-wide settings: the server URLs of the selected environment, and display and device
 * values that MainApplication fills in at start.
 * <p/>
 * The dev environment, the first of environmentNames and the default one, takes every base URL
 * from a single setting, the system property "dailycuriosity.server" (default
 * http://localhost:8080), which points at the content server stand-in on this machine. Other
 * environments are production-style hosts under apiDomain.
 */
public class AppConfig {

    public static final String SERVER_PROPERTY = "dailycuriosity.server";
    public static final String DEFAULT_SERVER = "http://localhost:8080";

    public static final String[] environmentNames = {"Development", "QA1", "QA2", "QA3"};

    public static final boolean LOW_MEMORY = false;
    public static final boolean SL0_PREFIX_ENABLED = false;
    public static final String analyticsId = "UA-00000000-1";
    public static final String applicationId = "com.ralmetec.dailycuriosity";
    public static final Date releaseDate = new GregorianCalendar(2016, 0, 1).getTime();
    // the digest pager's days back from today
    public static final int MAX_DIGEST_DAYS = 7;

    // the host of the dev server; any apiDomain containing it selects the dev config
    public static String domain = Uri.parse(devServer()).getHost();
    public static String apiDomain = domain;
    public static String packageName;

    public static boolean coldStart;
    public static boolean lowMemoryDevice;
    public static boolean slowNetwork;
    public static boolean isTablet;
    public static boolean stagingEnabled;
    public static float scale = 1f;
    public static int densityDpi;
    public static int screenShortSide;
    public static int screenLongSide;

    private static String baseUrl;
    private static String webUrl;
    private static String eventsUrl;

    static {
        useDevConfig();
    }

    private static String devServer() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    public static void useDevConfig() {
        baseUrl = devServer();
        webUrl = baseUrl;
        eventsUrl = baseUrl;
    }

    public static void useProductionConfig() {
        baseUrl = "https://" + apiDomain;
        webUrl = "https://www." + apiDomain;
        eventsUrl = "https://events." + apiDomain;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getWebUrl() {
        return webUrl;
    }

    public static String getEventsUrl() {
        return eventsUrl;
    }

    public static String getApiUrl() {
        return baseUrl + "/api";
    }

    public static String getApiV2Url() {
        return baseUrl + "/api_v2";
    }

    public static String getApiV3Url() {
        return baseUrl + "/api_v3";
    }

    public static String getAuthUrl() {
        return baseUrl;
    }

    public static void initTwitter(Application application) {
        Twitter.initialize(application);
    }
}
