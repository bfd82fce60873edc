/*
 * Holds the SDK's remotely configurable settings in a lazily created singleton, starting from
 * built-in defaults. fetchConfig requests the config URL. In its response callback it unpacks the
 * nested JSON-string sections with parseJsonToMap, overwrites the matching fields and logs each
 * one. Other code reads these fields directly, and configLoaded becomes true only after a response
 * is applied without error.
 */
package net.sydalor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class SdkConfig {
    static SdkConfig instance;

    static SdkConfig getInstance() {
        if (instance == null) instance = new SdkConfig();
        return instance;
    }

    /**
     * Every field below is a default that fetchConfig can replace. Fields inside a response
     * section (dfpParams, dfpTestMode, url, testAds) change only when that section parses to a
     * non-empty map, so an absent section leaves them as they were. Within a present section, a
     * missing key resets the field to the default written here.
     */
    String configUrl = "https://api.example/sdk/config";
    String tagRegex = "ntv.DFP\\(((.|\\n)+?)(?=\\))";
    String versionPlacement = "a";
    String integrationMode = "mode";
    String adUnitSize = "z";
    String campaignId = "c";

    /**
     * A fixed-size list from Arrays.asList; fetchConfig replaces the whole list rather than adding
     * to it.
     */
    List<String> dfpHtmlPaths = Arrays.asList("rootAdView", "ad", "adHTML");
    /**
     * Set only at the end of a successful parse. An error response, an empty response or an
     * exception part-way leaves it false, though fields assigned before the exception keep their
     * new values.
     */
    boolean configLoaded = false;

    String testPub = "ntv1121306173";
    String dfpTestCampaignId = "114306";
    String testAdUnitSize = "3x3;;";

    String sdkRequestPath = ApiClient.PLACEMENT_PATH;
    String dfpRequestPath = ApiClient.DFP_PATH;
    String dateFormat = "yyyy-MM-dd hh:mm:ss";
    String imageUrlBase = "//cdn.example/image/upload/";
    String rtbImageUrlBase = "//cdn.example/image/fetch/";

    /**
     * These start from ActionDefaults and are replaced from top-level response keys.
     */
    Integer timeOnContentActionType = ActionDefaults.timeOnContentActionTypeDefault;
    Integer userEngagementActionType = ActionDefaults.userEngagementActionTypeDefault;
    Integer userEngagementTimeDelayMs = ActionDefaults.userEngagementTimeDelayMsDefault;

    String nativeAdTestId = "RBIDAAAAAADLMDA";
    String clickOutTestId = "i0wDAAAAAADLMDA";
    String inFeedVideoTestId = "fS8DAAAAAADLMDA";
    String inFeedAutoPlayVideoTestId = "SRIDAAAAAADLMDA";

    /**
     * The request parameters are built first, and a failure there is logged while the request
     * still goes out with whatever was added. All field updates happen inside the callback, so
     * reads before it runs see the defaults or earlier values.
     */
    void fetchConfig() {
        Map<String, String> params = new HashMap<>();
        try {
            params.put("ntv_sdk", "4.2.0");
            // The ntv_dfp parameter is added only when ad serving is disabled and a client id is
            // set; otherwise the request carries just ntv_sdk.
            if (AdConfig.getInstance().adServingDisabled && AdConfig.getInstance().clientId != null) {
                params.put("ntv_dfp", AdConfig.getInstance().clientId);
            } else
                SdkLog.log("Error DFP version not set yet.");
        } catch (Exception ex) {
            SdkLog.log("Error getting config params: " + ex.getMessage());
        }

        ApiClient.getInstance().requestUrl(configUrl, params, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(HashMap response, Exception exception) {
                try {
                    if (exception != null) {
                        SdkLog.log("getConfig ERROR: " + exception.getMessage());
                        return;
                    }
                    // An empty response is ignored without setting configLoaded.
                    if (response == null || response.isEmpty())
                        return;

                    // Each section is expected as a JSON string under its key; a non-string value
                    // throws ClassCastException, which the catch below logs, ending the update at
                    // that point.
                    HashMap dfpParams = parseJsonToMap((String) response.get("dfpParams"));
                    if (dfpParams != null && !dfpParams.isEmpty()) {
                        integrationMode = dfpParams.get("integrationMode") == null ? "mode" : (String) dfpParams.get("integrationMode");
                        SdkLog.log("config integrationMode: " + integrationMode);

                        if (dfpParams.get("dfpHtmlPath") != null) {
                            // dfpHtmlPath is itself a JSON array string, so ["root","html"]
                            // becomes the list root, html in that order.
                            JSONArray jsonArray = new JSONArray((String) dfpParams.get("dfpHtmlPath"));
                            List<String> paths = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String path = jsonArray.optString(i);
                                paths.add(path);
                            }
                            dfpHtmlPaths = paths;
                        } else {
                            dfpHtmlPaths = Arrays.asList("rootAdView", "ad", "adHTML");
                        }
                        SdkLog.log("config dfpHtmlPath: " + dfpHtmlPaths);

                        versionPlacement = dfpParams.get("versionPlacement") == null ? "a" : (String) dfpParams.get("versionPlacement");
                        SdkLog.log("config versionPlacement: " + versionPlacement);

                        tagRegex = dfpParams.get("nativoTagRegex") == null ? "ntv.DFP\\(((.|\\n)+?)(?=\\))" : (String) dfpParams.get("nativoTagRegex");
                        SdkLog.log("config nativoTagRegex: " + tagRegex);

                        campaignId = dfpParams.get("campaignID") == null ? "c" : (String) dfpParams.get("campaignID");
                        SdkLog.log("config campaignID: " + campaignId);

                        adUnitSize = dfpParams.get("adUnitSize") == null ? "z" : (String) dfpParams.get("adUnitSize");
                        SdkLog.log("config adUnitSize: " + adUnitSize);

                    }
                    HashMap dfpTestModeMap = parseJsonToMap((String) response.get("dfpTestMode"));
                    if (dfpTestModeMap != null && !dfpTestModeMap.isEmpty()) {
                        testPub = dfpTestModeMap.get("testPub") == null ? "ntv1121306173" : (String) dfpTestModeMap.get("testPub");
                        SdkLog.log("config testPub: " + testPub);

                        dfpTestCampaignId = dfpTestModeMap.get("kDFPCampaignID") == null ? "114306" : (String) dfpTestModeMap.get("kDFPCampaignID");
                        SdkLog.log("config kDFPCampaignID: " + dfpTestCampaignId);

                        testAdUnitSize = dfpTestModeMap.get("kDFPAdUnitSize") == null ? "3x3;;" : (String) dfpTestModeMap.get("kDFPAdUnitSize");
                        SdkLog.log("config kDFPAdUnitSize: " + testAdUnitSize);
                    }
                    HashMap urlMap = parseJsonToMap((String) response.get("url"));
                    if (urlMap != null && !urlMap.isEmpty()) {
                        sdkRequestPath = urlMap.get("sdkRequestPath") == null ? ApiClient.PLACEMENT_PATH : (String) urlMap.get("sdkRequestPath");
                        SdkLog.log("config sdkRequestPath: " + sdkRequestPath);

                        dfpRequestPath = urlMap.get("dfpRequestPath") == null ? ApiClient.DFP_PATH : (String) urlMap.get("dfpRequestPath");
                        SdkLog.log("config dfpRequestPath: " + dfpRequestPath);
                    }

                    // Top-level keys from here on reset to their defaults when absent, unlike the
                    // section fields above.
                    dateFormat = response.get("dateFormat") == null ? "yyyy-MM-dd hh:mm:ss" : (String) response.get("dateFormat");
                    SdkLog.log("config dateFormat: " + dateFormat);

                    imageUrlBase = response.get("imageUrlBase") == null ? "//cdn.example/image/upload/" : (String) response.get("imageUrlBase");
                    SdkLog.log("config imageUrlBase: " + imageUrlBase);

                    rtbImageUrlBase = response.get("rtbImageUrlBase") == null ? "//cdn.example/image/fetch/" : (String) response.get("rtbImageUrlBase");
                    SdkLog.log("config rtbImageUrlBase: " + rtbImageUrlBase);

                    // String.valueOf lets the value arrive as a number or a string, so 40 and "40"
                    // both give 40. A non-integer such as 40.5 throws NumberFormatException, which
                    // skips the remaining fields and leaves configLoaded false.
                    timeOnContentActionType = response.get("timeOnContentActionType") == null ? ActionDefaults.timeOnContentActionTypeDefault : Integer.parseInt(String.valueOf(response.get("timeOnContentActionType")));
                    SdkLog.log("config timeOnContentActionType: " + timeOnContentActionType);

                    userEngagementActionType = response.get("userEngagementActionType") == null ? ActionDefaults.userEngagementActionTypeDefault : Integer.parseInt(String.valueOf(response.get("userEngagementActionType")));
                    SdkLog.log("config userEngagementActionType: " + userEngagementActionType);

                    userEngagementTimeDelayMs = response.get("userEngagementTimeDelayMS") == null ? ActionDefaults.userEngagementTimeDelayMsDefault : Integer.parseInt(String.valueOf(response.get("userEngagementTimeDelayMS")));
                    SdkLog.log("config userEngagementTimeDelayMS: " + userEngagementTimeDelayMs);

                    // The test ad ids are replaced only when the testAds section is present and
                    // non-empty.
                    HashMap testAdsMap = parseJsonToMap((String) response.get("testAds"));
                    if (testAdsMap != null && !testAdsMap.isEmpty()) {
                        nativeAdTestId = testAdsMap.get("NATIVE") == null ? "RBIDAAAAAADLMDA" : (String) testAdsMap.get("NATIVE");
                        SdkLog.log("config nativeAd: " + nativeAdTestId);

                        clickOutTestId = testAdsMap.get("CLICK_OUT") == null ? "i0wDAAAAAADLMDA" : (String) testAdsMap.get("CLICK_OUT");
                        SdkLog.log("config clickOut: " + clickOutTestId);

                        inFeedVideoTestId = testAdsMap.get("IN_FEED_VIDEO") == null ? "fS8DAAAAAADLMDA" : (String) testAdsMap.get("IN_FEED_VIDEO");
                        SdkLog.log("config inFeedVideo: " + inFeedVideoTestId);

                        inFeedAutoPlayVideoTestId = testAdsMap.get("IN_FEED_AUTO_PLAY_VIDEO") == null ? "SRIDAAAAAADLMDA" : (String) testAdsMap.get("IN_FEED_AUTO_PLAY_VIDEO");
                        SdkLog.log("config inFeedAutoPlayVideo: " + inFeedAutoPlayVideoTestId);
                    }
                    configLoaded = true;
                } catch (Exception e) {
                    SdkLog.log(" Error getting configs: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Flattens one JSON object string into a map from each key to its getString value. A null
     * input gives an empty map, while malformed JSON is logged and gives null, so callers check
     * for both null and empty.
     */
    public static HashMap parseJsonToMap(String jsonStr) {
        try {
            HashMap map = new HashMap<String, String>();
            if (jsonStr != null) {
                JSONObject jObject = new JSONObject(jsonStr);
                Iterator<?> keys = jObject.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }
            }
            return map;
        } catch (Exception ex) {
            SdkLog.log(" error converting jsonToMap: " + ex.getMessage());
            return null;
        }
    }
}
