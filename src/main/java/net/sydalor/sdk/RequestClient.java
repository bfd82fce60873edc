/*
 * Sends the SDK's network requests on one background thread and hands the results back through
 * callbacks. init must run first: it builds the singleton, starts the thread behind the handler
 * and reads a browser user-agent string from a WebView, and every request then sends that string.
 * requestPlacement builds query parameters in buildParams, fetches JSON, stores a returned visitor
 * ID and turns the first entry of the placements array into an AdContent through parsePlacements.
 * requestUrl flattens a JSON response into a map, pingUrl only checks for HTTP 200, and loadHtml
 * renders markup in the shared WebView.
 */
package net.sydalor.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static net.ads.sdk.SdkLogger.log;

class RequestClient {

    /**
     * Path used when ad serving is enabled; requestPlacement picks DFP_PATH instead when AdConfig
     * reports adServingDisabled.
     */
    static public String PLACEMENT_PATH = "/sdk/placement";
    static public String DFP_PATH = "/dfp";

    @SuppressLint("StaticFieldLeak")
    private static RequestClient instance;
    /**
     * Bound to the looper of a single HandlerThread, so posted requests run one at a time in
     * posting order, off the caller's thread; every callback in this class is also invoked on that
     * thread.
     */
    private Handler handler;
    private WebView webView;
    /**
     * Read once in init from the WebView settings and set as the User-Agent header on each
     * request.
     */
    private String userAgent;
    /**
     * Set by buildParams when no stored visitor ID exists; the next placement response that
     * carries sys.visitorID stores it and clears the flag. Both the write and the read run on the
     * handler thread.
     */
    private boolean visitorIdPending;

    /**
     * Throws rather than returning null, so callers fail at once when init has not run.
     */
    static RequestClient getInstance() {
        if (null == instance) {
            throw new RuntimeException("NativoSDK.init() must be called before accessing instance.");
        }
        return instance;
    }

    /**
     * Runs its setup only on the first call; later calls keep the existing instance. Exceptions
     * are only logged, which can leave the instance created with some fields still null. The
     * WebView gets the application context, so the static instance holds no Activity.
     */
    static void init(Context context) {
        try {
            if (null == RequestClient.instance) {
                RequestClient.instance = new RequestClient();
                HandlerThread thread = new HandlerThread("net.ads.requests");
                thread.start();
                RequestClient.instance.handler = new Handler(thread.getLooper());
                RequestClient.instance.webView = new WebView(context.getApplicationContext());
                RequestClient.instance.userAgent = RequestClient.instance.webView.getSettings().getUserAgentString();
            }
        } catch (AndroidRuntimeException e) {
            log(e.getMessage());
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    /**
     * Receives either a parsed ad or an error; sysInfo can be non-null alongside an error.
     */
    interface PlacementCallback {
        void onPlacement(AdContent ad, JSONObject sysInfo, Exception error);
    }

    void requestPlacement(final String sectionUrl, final Map<String, String> extraParams, final PlacementCallback callback) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Example: with adServingDisabled true the request goes to the host plus /dfp,
                    // otherwise to the host plus /sdk/placement.
                    String pathPlacements = AdConfig.getInstance().adServingDisabled
                            ? DFP_PATH
                            : PLACEMENT_PATH;
                    String encodedPath = "https://adserver.example" + pathPlacements;

                    Uri.Builder uriBuider = new Uri.Builder().encodedPath(encodedPath);
                    // buildParams runs here on the handler thread, so its write to
                    // visitorIdPending and the read further down happen on the same thread.
                    Map<String, String> params = buildParams(sectionUrl, extraParams);
                    for (String key: params.keySet()) {
                        uriBuider.appendQueryParameter(key, params.get(key));
                    }
                    String urlString = uriBuider.build().toString();

                    log("Requesting ad placement with URL - " + urlString);
                    try {
                        URL url = new URL(urlString);

                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty("User-Agent", userAgent);
                        // Any status other than 200, including other 2xx codes, ends the request
                        // with an error that carries the code.
                        if (urlConnection.getResponseCode() != 200) {
                            callback.onPlacement(
                                    null,
                                    null,
                                    new Exception(
                                            "Error retrieving data. HTTP " +
                                                    urlConnection.getResponseCode()));
                            return;
                        }

                        String responseJson = readStream(urlConnection.getInputStream());
                        // An empty body is reported as the server having no placement for the
                        // section URL sent as ntv_url.
                        if (TextUtils.isEmpty(responseJson)) {
                            callback.onPlacement(
                                    null,
                                    null,
                                    new Exception("No placements setup with publication section ntv_url"));
                            return;
                        }

                        JSONObject rootJson = new JSONObject(responseJson);
                        ViewUtils.logLong(rootJson.toString(2));

                        JSONObject sysInfo = null;

                        // A missing or malformed sys object is only logged; sysInfo stays null and
                        // parsing of the placements continues.
                        try {
                            sysInfo = rootJson.getJSONObject("sys");
                            String visitorId = sysInfo.optString("visitorID");
                            // The ID is stored only when an earlier buildParams found none, so an
                            // existing stored ID is not replaced.
                            if (!TextUtils.isEmpty(visitorId) && visitorIdPending) {
                                VisitorIdStore.setVisitorId(visitorId);
                                visitorIdPending = false;
                            }
                        } catch (JSONException e) {
                            log("SysInfo returned from server improperly formatted.");
                        }

                        try {
                            // A missing placements array is reported as an error while still
                            // passing any sysInfo already read.
                            JSONArray json = rootJson.getJSONArray("placements");
                            try {
                                // parsePlacements catches its own errors and returns null, so an
                                // empty array gives a callback with no ad and no error. This catch
                                // mainly sees exceptions thrown by the callback itself, which is
                                // then called a second time with that exception.
                                AdContent ad = parsePlacements(json);
                                callback.onPlacement(ad, sysInfo, null);
                            } catch (Exception e) {
                                callback.onPlacement(null, sysInfo, e);
                            }
                        } catch (JSONException e) {
                            log("ERROR - Response incorrectly formatted. Expected 'placements' property.");
                            callback.onPlacement(null, sysInfo, e);
                        }

                    } catch (IOException | JSONException e) {
                        // Connection, read and top-level JSON failures reach the callback with no
                        // ad and no sysInfo.
                        callback.onPlacement(null, null, e);
                    }
                }
            });
        } catch (Exception e) {
            // Only a failure to post the task lands here; it is logged and the callback is never
            // invoked.
            log(e.getStackTrace()[0].getMethodName() + " " +
                    e.getStackTrace()[0].getLineNumber() + " " + e.getMessage());
        }
    }

    /**
     * Receives a map of the response's top-level keys or an error.
     */
    interface ResponseCallback {
        void onResponse(HashMap<String, Object> response, Exception error);
    }

    /**
     * Unlike requestPlacement, the caller supplies the full base URL, and toQueryString joins the
     * parameters as raw key=value text.
     */
    void requestUrl(final String baseUrl, final Map<String, String> params, final ResponseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null params map throws here, inside the try, so it reaches the callback as
                    // an error.
                    String query = toQueryString(params);
                    log("requestWithURL: " + baseUrl + query);
                    URL url = new URL(baseUrl + query);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", userAgent);
                    if (urlConnection.getResponseCode() != 200) {
                        callback.onResponse(null, new Exception("Error retrieving data. HTTP " + urlConnection.getResponseCode()));
                        return;
                    }

                    String responseJson = readStream(urlConnection.getInputStream());
                    if (TextUtils.isEmpty(responseJson)) {
                        callback.onResponse(null, new Exception("Error retrieving data. Empty response"));
                        return;
                    }

                    JSONObject rootJson = new JSONObject(responseJson);
                    ViewUtils.logLong(rootJson.toString(2));

                    HashMap<String, Object> result = new HashMap<>();
                    // Values are read with getString, so every map value is a String even though
                    // the map is typed Object.
                    for (Iterator<String> iter = rootJson.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        result.put(key, rootJson.getString(key));
                    }
                    callback.onResponse(result, null);

                } catch (Exception e) {
                    log("response returned from server improperly formatted.");
                    callback.onResponse(null, e);
                }
            }
        });
    }

    /**
     * Example: {a=1, b=x} gives "?a=1&b=x", with entry order following the map. An empty map gives
     * an empty string, so the base URL is used unchanged. Keys and values are appended as given.
     */
    private static String toQueryString(final Map<String, String> map) {
        if (map.size() == 0) {
            return "";
        }
        StringBuffer builder = new StringBuffer();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The buffer is empty only before the first entry, and that is what selects "?" over
            // "&".
            builder.append(builder.length() == 0 ? "?" : "&");
            final String key = entry.getKey();
            builder.append(key).append("=").append(map.get(key));
            log("Param: " + entry.getKey() + " : " + entry.getValue());
        }
        return builder.toString();
    }

    /**
     * Only the first placement is used. Its "ad" object becomes the result with adAvailable true,
     * or an empty object with adAvailable false when "ad" is absent; every other placement key is
     * then copied onto it, replacing same-named ad keys. Any error is logged and null is returned.
     */
    private AdContent parsePlacements(JSONArray jsonPlacements) {
        AdContent ad = null;
        try {
            // Use the first placement result
            int size = jsonPlacements != null ? jsonPlacements.length() : 0;
            if (jsonPlacements.length() > 0) {
                JSONObject placement = jsonPlacements.getJSONObject(0);
                JSONObject jsonAd;

                if (placement.has("ad")) {
                    jsonAd = placement.getJSONObject("ad");
                    jsonAd.put("adAvailable", true);
                } else {
                    jsonAd = new JSONObject();
                    jsonAd.put("adAvailable", false);
                }

                // Populate the ad with base info from placement
                for (Iterator<String> iter = placement.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (key.equals("ad")) {
                        continue;
                    }

                    jsonAd.put(key, placement.get(key));
                }

                ad = AdContent.fromJson(jsonAd);
            }


        } catch (Exception e) {
            log(e.getMessage());
        }
        return ad;
    }

    /**
     * Later puts override earlier ones: extraParams can replace ntv_url, test IDs and filter
     * lists, while ntv_visitor, ntv_sdk and ntv_idfa are written after them. On any exception the
     * parameters gathered so far are returned.
     */
    private Map<String, String> buildParams(String sectionUrl, Map<String, String> extraParams) {
        Map<String, String> params = new HashMap<>();
        try {
            String url;

            // In this mode, always use a test section URL
            if (AdConfig.getInstance().isVerbose()) {
                // SDK Disabled override
                if (AdConfig.getInstance().sdkDisabled) {
                    // Adds a test ad ID that matches the configured ad type; PLACEHOLDER sends
                    // ntv_tp=1 instead, and any other type adds nothing.
                    switch (AdConfig.getInstance().adType) {
                        case NATIVE:
                            params.put("ntv_a", SdkConfig.getInstance().nativeAdTestId);
                            break;

                        case CLICK_OUT:
                            params.put("ntv_a", SdkConfig.getInstance().clickOutTestId);
                            break;

                        case IN_FEED_VIDEO:
                            params.put("ntv_a", SdkConfig.getInstance().inFeedVideoTestId);
                            break;

                        case IN_FEED_AUTO_PLAY_VIDEO:
                            params.put("ntv_a", SdkConfig.getInstance().inFeedAutoPlayVideoTestId);
                            break;
                        case PLACEHOLDER:
                            params.put("ntv_tp", "1");
                            break;
                    }
                }

                if (AdConfig.getInstance().adServingDisabled) {
                    url = "http://www.publisher.example/mobiledfptest";
                } else {
                    url = "http://www.publisher.example/test";
                }
            } else {
                url = sectionUrl;
            }

            // Only logged; a null URL is still put into the map.
            if (null == url && !AdConfig.getInstance().isVerbose()) {
                log("The section URL cannot be null.");
            }
            params.put("ntv_url", url);

            // The registry lookup uses the caller's sectionUrl even in verbose mode, where ntv_url
            // carries a test URL.
            SectionState sectionState = SectionRegistry.getInstance().getSection(sectionUrl);
            if (sectionState != null && null != sectionState.filteringLevel) {
                String paramName;
                Set<Integer> items;

                // ADVERTISER and AD each select their own id set; every other level sends campaign
                // ids as ntv_ctf.
                switch (sectionState.filteringLevel) {
                    case ADVERTISER:
                        paramName = "ntv_avtf";
                        items = sectionState.advertiserIds;
                        break;

                    case AD:
                        paramName = "ntv_atf";
                        items = sectionState.adIds;
                        break;

                    default:
                        paramName = "ntv_ctf";
                        items = sectionState.campaignIds;
                        break;
                }

                // Example: ids {4, 9} produce "4,9" in HashSet iteration order; an empty set adds
                // no parameter.
                if (items.size() > 0) {
                    Integer[] array = items.toArray(new Integer[0]);
                    String csvItems = "";

                    for (int i = 0; i < items.size(); i++) {
                        if (i == 0) {
                            csvItems += array[i];
                        } else {
                            csvItems += "," + array[i];
                        }
                    }
                    params.put(paramName, csvItems);
                    log(paramName + ":" + csvItems);
                }
            }

            // Include any passed in params
            if (null != extraParams && extraParams.size() > 0) {
                params.putAll(extraParams);
            }

            String visitorId = VisitorIdStore.getVisitorId();
            if (!TextUtils.isEmpty(visitorId)) {
                log("The visitor ID is " + visitorId);
                params.put("ntv_visitor", visitorId);
            } else {
                // Marks that the visitorID in the next placement response should be stored.
                visitorIdPending = true;
                log("No visitor ID is found. Will renew.");
            }

            params.put("ntv_sdk", "4.2.0");
            if (AdConfig.getInstance().baseUrl != null) {
                params.put("ntv_idfa", AdConfig.getInstance().baseUrl);
            }

        } catch (Exception e) {
            log(e.getStackTrace()[0].getMethodName() + " " +
                    e.getStackTrace()[0].getLineNumber() + " " + e.getMessage());
        }
        return params;
    }

    /**
     * onSuccess runs only after a 200 response; any other status is thrown with its response
     * message, so onError runs instead. Either runnable may be null. The connection is
     * disconnected before either one runs, and an exception thrown by onSuccess also leads to
     * onError.
     */
    void pingUrl(final String url, final Runnable onSuccess, final Runnable onError) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    URL target = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) target.openConnection();
                    try {
                        urlConnection.setRequestProperty("User-Agent", userAgent);
                        urlConnection.connect();
                        if (urlConnection.getResponseCode() != 200) {
                            throw new Exception(urlConnection.getResponseMessage());
                        }
                    } finally {
                        urlConnection.disconnect();
                    }
                    if (null != onSuccess) {
                        onSuccess.run();
                    }

                } catch (Exception e) {
                    log(e.getStackTrace()[0].getMethodName() + " " +
                            e.getStackTrace()[0].getLineNumber() + " " + e.getMessage());
                    if (null != onError) {
                        onError.run();
                    }
                }
            }
        });
    }

    /**
     * Does nothing when init failed before the WebView was created. The load is issued on the
     * calling thread, not on the handler thread.
     */
    void loadHtml(String baseUrl, String html) {
        if (webView != null) {
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * The \A delimiter matches only the start of input, so next() returns the whole stream as one
     * string, and an empty stream gives "". The stream is closed in every case, and close errors
     * are only printed.
     */
    private String readStream(InputStream is) {
        try {
            Scanner s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
