/*
 * Turns one ad-server JSON response into an AdContent, and defines the enums that classify an ad.
 * fromJson takes one of two paths. When adAvailable is true, it fills the fields, checks the
 * required keys and tracking pixels, maps the numeric adType and parses dateTime. When adAvailable
 * is false, it records a no-ad result after checking the inventory tracking keys. A failed check
 * or any exception gives null. A valid empty slot gives an AdContent with isAdContent false, and
 * SectionRegistry also uses bare instances as placeholders.
 */
package net.sydalor.sdk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdContent {

    /**
     * These are boxed so that an absent or JSON-null ID stays null; fromJson requires
     * adCampaignId, and the other three may be null.
     */
    Integer placementId;
    Integer adId;
    Integer adCampaignId;
    Integer advertiserId;

    FilterType filterType;
    /**
     * isAdContent is true only for a fully validated ad; isPlaceholder marks the blank entry
     * SectionRegistry stores in a slot while a request is in flight.
     */
    boolean isAdContent;
    boolean isPlaceholder;
    AdType adType;

    String title;
    String articleUrl;
    String ctaUrl;
    Date date;

    String previewText;
    String previewImage;
    String author;
    String authorUrl;
    String authorImg;

    /**
     * customData, clickThirdPartyTrackingUrls, videoSources and videoTracking come from opt
     * lookups, so they stay null when the response lacks them.
     */
    JSONObject customData;
    protected JSONArray clickThirdPartyTrackingUrls;
    protected JSONArray videoSources;
    protected JSONObject videoTracking;
    protected String baseTrackingUrl;
    protected AutoPlaySettings autoPlaySettings;

    protected int index;
    protected String sectionId;

    /**
     * rawJson keeps the whole response so callers can read keys that have no field, as AdSdk does
     * for adCampaignID.
     */
    protected JSONObject rawJson;
    /**
     * It is created per instance on first parse, because SimpleDateFormat carries mutable parsing
     * state.
     */
    protected SimpleDateFormat dateFormat;
    String extra;

    protected List<String> impressionTrackingUrls = new ArrayList<>();
    protected List<String> viewableTrackingUrls = new ArrayList<>();
    protected List<String> inventoryTrackingUrls = new ArrayList<>();

    /**
     * toString gives a label for every type except PLACEHOLDER, for which it throws
     * IllegalArgumentException.
     */
    public enum AdType {
        NATIVE, CLICK_OUT, IN_FEED_VIDEO, IN_FEED_AUTO_PLAY_VIDEO, PLACEHOLDER;

        @Override
        public String toString() {
            switch (this) {
                case NATIVE:
                    return "NtvAdTypeNative";
                case CLICK_OUT:
                    return "NtvAdtypeClickout";
                case IN_FEED_VIDEO:
                    return "NtvAdTypeInFeedVideo";
                case IN_FEED_AUTO_PLAY_VIDEO:
                    return "NtvAdTypeInFeedAutoPlayVideo";

            }
            throw new IllegalArgumentException();
        }
    }

    public enum ViewType {
        NATIVE, VIDEO, LANDING_PAGE
    }

    /**
     * fromJson picks a constant by its position from filteringLevel, so 0 is ADVERTISER, 1 is
     * CAMPAIGN and 2 is AD; the level field is not read there.
     */
    enum FilterType {
        ADVERTISER(0), CAMPAIGN(1), AD(2);

        private int level;

        FilterType(int level) {
            this.level = level;
        }

        @Override
        public String toString() {
            switch (this) {
                case ADVERTISER:
                    return "NtvFilterTypeAdvertiser";
                case CAMPAIGN:
                    return "NtvFilterTypeCampaign";
                case AD:
                    return "NtvAdTypeAd";
            }
            throw new IllegalArgumentException();
        }
    }

    enum ScaleType {
        ASPECT_FIT, ASPECT_FILL, PADDING;
    }

    /**
     * The constructor is package-private, so instances come only from fromJson or as placeholders
     * built by SectionRegistry.
     */
    AdContent() {
    }

    /* START JSON Parsing */
    static AdContent fromJson(JSONObject json) {
        try {
            AdContent content = new AdContent();

            // A null json falls to the else branch and returns an AdContent with isAdContent false
            // and no rawJson. A missing adAvailable key makes getBoolean throw, and the catch then
            // returns null.
            if (json != null && json.getBoolean("adAvailable")) {
                // isNull is true both for an absent key and for JSON null, so each of these
                // strings and IDs becomes Java null in either case.
                content.author = json.isNull("author") ? null : json.getString("author");
                content.title = json.isNull("title") ? null : json.getString("title");
                content.authorUrl = json.isNull("authorUrl") ? null : json.getString("authorUrl");
                content.authorImg = json.isNull("authorImg") ? null : json.getString("authorImg");
                content.previewText = json.isNull("previewText") ? null : json.getString("previewText");
                content.previewImage = json.isNull("previewImage") ? null : json.getString("previewImage");
                content.customData = json.optJSONObject("customData");
                content.clickThirdPartyTrackingUrls = json.optJSONArray("clickThirdPartyTrackingUrls");

                content.placementId = json.isNull("placementID") ? null : json.getInt("placementID");
                content.adId = json.isNull("adID") ? null : json.getInt("adID");
                content.adCampaignId = json.isNull("adCampaignID") ? null : json.getInt("adCampaignID");
                content.advertiserId = json.isNull("advertiserID") ? null : json.getInt("advertiserID");
                content.articleUrl = json.isNull("articleUrl") ? null : json.getString("articleUrl");
                content.ctaUrl = json.isNull("ctaURL") ? null : json.getString("ctaURL");

                Integer filterTypeId = json.isNull("filteringLevel") ? null : json.getInt("filteringLevel");
                if (filterTypeId == null) {
                    AdSdk.log("Could not get ad's filter type");

                } else {
                    // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException, which the
                    // outer catch turns into a null result.
                    content.filterType = FilterType.values()[filterTypeId];
                    AdSdk.log("initWithAdContent adData.filteringLevel: " + content.filterType);
                }

                JSONObject video = json.optJSONObject("video");
                if (video != null) {
                    content.videoSources = video.optJSONArray("src");
                    content.videoTracking = video.optJSONObject("videoTracking");
                    content.baseTrackingUrl = video.optString("baseTrackingUrl");
                    if (video.has("autoplaySettings")) {
                        content.autoPlaySettings = new AutoPlaySettings(video.optJSONObject("autoplaySettings"));
                    }
                }

                // author and title must be non-empty, while the other listed fields need only be
                // non-null; adId, placementId and advertiserId are not checked.
                if (content.author == null || content.author.isEmpty() ||
                        content.title == null || content.title.isEmpty() ||
                        content.authorUrl == null || content.authorImg == null ||
                        content.previewText == null || content.previewImage == null ||
                        content.articleUrl == null || content.adCampaignId == null) {

                    AdSdk.log("Ad data malformed or incomplete. Ad will not serve. " +
                            "Please contact a Brightfeed representative at sdksupport@brightfeed.example.");
                    return null;

                } else if (video != null && (content.videoSources == null || content.baseTrackingUrl == null)) {
                    // If this key exists there must be additional information to parse
                    AdSdk.log("Ad data malformed or incomplete. Ad will not serve. " +
                            "Please contact a Brightfeed representative at sdksupport@brightfeed.example.");
                    return null;
                }

                // Check tracking data in json
                String sCpmImpressionUrl = json.getString("cpmImpressionPixelUrl");
                // getString throws when either pixel URL key is absent, and the outer catch then
                // returns null.
                String sVCpmImpressionUrl = json.getString("vCPMImpressionPixelUrl");

                if (sCpmImpressionUrl == null || sVCpmImpressionUrl == null) {
                    AdSdk.log("Tracking data not available. Ad will not serve. " +
                            "Please contact a Brightfeed representative at sdksupport@brightfeed.example.");
                    return null;
                }

                // Only codes 0, 2, 3 and 5 map to a type; for example, 2 gives CLICK_OUT, while 1,
                // 4 or any other value leaves adType null.
                int adTypeInt = json.getInt("adType");
                switch (adTypeInt) {
                    case 0:
                        content.adType = AdType.NATIVE;
                        break;
                    case 2:
                        content.adType = AdType.CLICK_OUT;
                        break;
                    case 3:
                        content.adType = AdType.IN_FEED_VIDEO;
                        break;
                    case 5:
                        content.adType = AdType.IN_FEED_AUTO_PLAY_VIDEO;
                        break;
                }

                if (content.dateFormat == null) {
                    // dateTime must match the pattern yyyy-MM-dd HH:mm:ss, read with Locale.US. A
                    // mismatch throws and the ad is dropped.
                    content.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                }

                content.date = content.dateFormat.parse(json.getString("dateTime"));
                // This is set only after every check and the date parse succeed, so a partly
                // filled object is never returned flagged as an ad.
                content.isAdContent = true;

            } else {
                content.isAdContent = false;
                if (json != null) {
                    // For a no-ad response both inventory tracking keys must be present; getString
                    // throws on either missing key, and the catch returns null.
                    String sInventoryTrackingUrl = json.getString("inventoryTrackingUrl");
                    String sinventoryViewableTrackingUrl = json.getString("viewableInventoryTrackingUrl");

                    if (sInventoryTrackingUrl == null || sinventoryViewableTrackingUrl == null) {
                        AdSdk.log("Tracking data not available. Ad will not serve. " +
                                "Please contact a Brightfeed representative at sdksupport@brightfeed.example.");
                        return null;
                    }
                }
            }

            if (json != null) {
                // rawJson is kept for no-ad responses too, so it is null only when json was null.
                content.rawJson = json;
            }

            return content;

        } catch (Exception e) {
            // Every exception, including date-parse and JSON type errors, is printed and reported
            // as null, the same result as a failed check.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        // The string starts from Object's class-name and hash text, then adds the two flags and
        // the title.
        return super.toString() +
                ", isAdContent: " + isAdContent +
                ", isPlaceholder: " + isPlaceholder +
                ", title: " + title;
    }
}
