/*
 * Keeps one process-wide CookieManager that accepts every cookie and is installed as the default
 * CookieHandler, so HttpURLConnection requests share its store. All cookies are stored and read
 * against a single base URI parsed from the configured base URL. Strings saved in preferences can
 * be parsed back into the store, and getCookieStrings renders the live cookies as Set-Cookie-style
 * strings. A private lock serializes access to the store.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.util.Log;

import com.ralmetec.dailycuriosity.AppConfig;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CookieUtils {
    private static final String TAG = "";

    private static CookieUtils instance;
    public static synchronized CookieUtils getInstance() {
        if (instance == null) {
            instance = new CookieUtils();
        }
        return instance;
    }

    private final Object lock = new Object();
    private final DateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
    private final CookieManager cookieManager;
    private URI baseUri;

    private CookieUtils() {
        URI uri;

        try {
            uri = new URI(AppConfig.getBaseUrl());
        } catch (URISyntaxException e) {
            // If the base URL does not parse, baseUri stays null and cookies are stored and looked
            // up under a null URI.
            uri = null;
            Log.e(TAG, "uri=" + AppConfig.getBaseUrl());
        }

        setBaseUri(uri);
        // Expiry dates are rendered in GMT to match the literal 'GMT' in the pattern.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }

    public CookieManager getCookieManager() {
        synchronized (lock) {
            return cookieManager;
        }
    }

    /**
     * Restores cookies that were saved as header strings; a null or empty list leaves the store
     * unchanged.
     */
    public void loadCookiesFromPrefs(final Context ctx) {
        List<String> cookies = AppPrefs.getSessionUserIds(ctx);
        if (cookies != null && !cookies.isEmpty()) {
            addCookies(cookies);
        }
    }

    public List<HttpCookie> getCookies() {
        synchronized (lock) {
            // Only cookies that the store matches to baseUri are returned. A null result becomes
            // an empty fixed-size list.
            List<HttpCookie> cookies = cookieManager.getCookieStore().get(baseUri);
            if (cookies == null) {
                cookies = Arrays.asList();
            }
            return cookies;
        }
    }

    /**
     * Skips expired cookies and turns each relative max age into an absolute Expires date.
     * Example: a max age of 3600 read at 10:00 GMT is written as Expires at 11:00 GMT that day.
     * Secure cookies also get the HttpOnly marker.
     */
    public List<String> getCookieStrings() {
        Calendar expires = Calendar.getInstance();

        List<HttpCookie> cookies = getCookies();
        List<String> cookieStrings = new ArrayList<>(cookies.size());

        for (HttpCookie cookie : cookies) {
            if (cookie.hasExpired()) {
                continue;
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(cookie.getName()).append("=").append(cookie.getValue())
                    .append("; Domain=");
                    stringBuilder.append(cookie.getDomain());
                    // A max age of -1 marks a session cookie, so no Expires attribute is written.
                    // The multiplication by 1000 is done in long because getMaxAge returns a long.
                    if (cookie.getMaxAge() != -1) {
                        expires.setTimeInMillis(System.currentTimeMillis() + (cookie.getMaxAge() * 1000));
                        String formattedDate = dateFormat.format(expires.getTime()).replace("+00:00", "");
                        stringBuilder.append("; Expires=").append(formattedDate);
                    }
                    stringBuilder.append("; ")
                    .append(cookie.getSecure() ? "Secure; HttpOnly;" : "")
                    .append(" Path=").append(cookie.getPath());
            cookieStrings.add(stringBuilder.toString());
        }
        return cookieStrings;
    }

    public void setBaseUri(final URI baseUri) {
        this.baseUri = baseUri;
    }

    public void addCookies(final List<String> cookies) {
        for (String cookie : cookies) {
            addCookie(cookie);
        }
    }

    public void addCookie(final String cookie) {
        synchronized (lock) {
            // Double quotes are removed before parsing. One string can yield several cookies, and
            // each is stored under baseUri. A malformed string makes HttpCookie.parse throw.
            for (HttpCookie httpCookie : HttpCookie.parse(cookie.replace("\"", ""))) {
                cookieManager.getCookieStore().add(baseUri, httpCookie);
            }
        }
    }

    public void clearCookies() {
        synchronized (lock) {
            cookieManager.getCookieStore().removeAll();
            // Also unsets the default handler, so connections opened afterwards no longer use this
            // manager.
            CookieHandler.setDefault(null);
        }
    }
}
