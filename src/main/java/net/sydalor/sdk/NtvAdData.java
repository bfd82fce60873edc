/*
 * Holds one parsed ad response: text fields, IDs, video settings and tracking data. fromJson
 * builds it in one of two ways. When adAvailable is true, it copies fields, rejects incomplete
 * ads, requires impression tracking URLs, maps adType, parses dateTime and marks the result as ad
 * content. Otherwise it requires the inventory tracking URLs and returns a non-ad instance. A null
 * input yields an empty non-ad instance, and any exception yields null.
 */
package net.sydalor.sdk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NtvAdData {
    String author, title, authorUrl, authorImageUrl, previewText, previewImage, ctaUrl, articleUrl, extraText;
    Date date;
    boolean isAdContent;
    boolean isPlaceholder;
    /**
     * Boxed Integers so that a missing or JSON-null ID stays null instead of becoming 0.
     */
    Integer placementId;
    Integer adId, adCampaignId, advertiserId;
    NtvAdType adType;
    FilterType filterType;
    JSONObject customData;
    protected JSONObject rawContent;
    protected JSONArray clickTrackerThirdParty;
    protected String sectionUrl;

    protected List<String> trackedOnceVideoKeys = new ArrayList<String>();
    protected List<String> trackedMultipleVideoKeys = new ArrayList<String>();
    protected List<String> trackedReplayVideoKeys = new ArrayList<String>();
    protected JSONArray videoSources;
    protected int videoSourceIndex;
    protected JSONObject videoTracking;
    protected String videoBaseTrackingUrl;
    protected VideoAutoPlaySettings videoAutoPlaySettings;

    protected SimpleDateFormat dateFormatter;

    NtvAdData() {

    }

    static NtvAdData fromJson(JSONObject rawContent) {

        try {

            NtvAdData aData = new NtvAdData();
            // getBoolean throws when adAvailable is missing, which the outer catch turns into a
            // null result.
            if (rawContent != null && rawContent.getBoolean("adAvailable")) {

                // isNull is true both for a missing key and for an explicit JSON null, so absent
                // optional text becomes null without throwing.
                aData.author = rawContent.isNull("author") ? null : rawContent.getString("author");
                aData.title = rawContent.isNull("title") ? null : rawContent.getString("title");
                aData.authorUrl = rawContent.isNull("authorUrl") ? null : rawContent.getString("authorUrl");
                aData.authorImageUrl = rawContent.isNull("authorImg") ? null : rawContent.getString("authorImg");
                aData.previewText = rawContent.isNull("previewText") ? null : rawContent.getString("previewText");
                aData.previewImage = rawContent.isNull("previewImage") ? null : rawContent.getString("previewImage");
                aData.customData = rawContent.optJSONObject("customData");
                aData.clickTrackerThirdParty = rawContent.optJSONArray("clickThirdPartyTrackingUrls");

                // getInt accepts numbers and numeric strings. Any other value throws, and the
                // whole parse then returns null.
                aData.placementId = rawContent.isNull("placementID") ? null : rawContent.getInt("placementID");
                aData.adId = rawContent.isNull("adID") ? null : rawContent.getInt("adID");
                aData.adCampaignId = rawContent.isNull("adCampaignID") ? null : rawContent.getInt("adCampaignID");
                aData.advertiserId = rawContent.isNull("advertiserID") ? null : rawContent.getInt("advertiserID");
                aData.articleUrl = rawContent.isNull("articleUrl") ? null : rawContent.getString("articleUrl");
                aData.ctaUrl = rawContent.isNull("ctaURL") ? null : rawContent.getString("ctaURL");

                // Ad Filtering Level
                Integer level = rawContent.isNull("filteringLevel") ? null : rawContent.getInt("filteringLevel");
                if (level == null) {
                    NativoSDK.log("Could not get ad's filter type");
                } else {
                    // Picks the constant by its position in values(): 0 gives ADVERTISER, 1
                    // CAMPAIGN and 2 AD. A level of 3 or a negative level throws, and fromJson
                    // returns null.
                    aData.filterType = FilterType.values()[level];
                    NativoSDK.log("initWithAdContent adData.filteringLevel: " + aData.filterType);
                }

                // video data
                JSONObject videoData = rawContent.optJSONObject("video");
                if (videoData != null) {
                    // optJSONArray and optJSONObject return null when the key is absent or has the
                    // wrong type.
                    aData.videoSources = videoData.optJSONArray("src");
                    aData.videoTracking = videoData.optJSONObject("videoTracking");
                    aData.videoBaseTrackingUrl = videoData.optString("baseTrackingUrl");
                    if (videoData.has("autoplaySettings")) {
                        // Built only when the key exists; a non-object value passes null to the
                        // constructor.
                        aData.videoAutoPlaySettings = new VideoAutoPlaySettings(videoData.optJSONObject("autoplaySettings"));
                    }
                }

                // Author and title must be non-empty. The URLs, preview fields and adCampaignId
                // need only be non-null. placementId, adId, advertiserId and ctaUrl stay optional.
                if (aData.author == null || aData.author.isEmpty()
                        || aData.title == null || aData.title.isEmpty()
                        || aData.authorUrl == null
                        || aData.authorImageUrl == null
                        || aData.previewText == null
                        || aData.previewImage == null
                        || aData.articleUrl == null || aData.adCampaignId == null) {
                    NativoSDK.log("Ad data malformed or incomplete. Ad will not serve. Please contact an Acme representative at support@acme.example.");
                    return null;
                }

                // Applies only to video ads, which also need a source array and a base tracking
                // URL.
                if (videoData != null &&
                        (aData.videoSources == null
                        || aData.videoBaseTrackingUrl == null)) {
                    NativoSDK.log("Ad data malformed or incomplete. Ad will not serve. Please contact an Acme representative at support@acme.example.");
                    return null;
                }

                /**
                 * verify cpm, vcpm trackers first before creating anything
                 */

                String cpmImageUrl = rawContent.getString("cpmImpressionPixelUrl");
                String vcpmImageUrl = rawContent.getString("vCPMImpressionPixelUrl");

                if (cpmImageUrl == null || vcpmImageUrl == null) {
                    NativoSDK.log("Tracking data not available. Ad will not serve. Please contact an Acme representative at support@acme.example.");
                    return null;
                }


                // ad type
                switch (rawContent.getInt("adType")) {
                    case 0:
                        aData.adType = NtvAdType.NATIVE;
                        break;
                    case 2:
                        aData.adType = NtvAdType.CLICK_OUT;
                        break;

                    case 3:
                        aData.adType = NtvAdType.IN_FEED_VIDEO;
                        break;

                    case 5:
                        aData.adType = NtvAdType.IN_FEED_AUTO_PLAY_VIDEO;
                        break;
                    default:
                        break;
                }

                // the formatter is created on first use
                if (aData.dateFormatter == null) {
                    aData.dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                }
                // The text must match yyyy-MM-dd HH:mm:ss. A mismatch throws ParseException and
                // the parse returns null.
                aData.date = aData.dateFormatter.parse(rawContent.getString("dateTime"));

                aData.isAdContent = true;
            }
            else {
                // Reached both for adAvailable false and for null input. A null input skips the
                // tracker checks and yields an empty non-ad instance.
                aData.isAdContent = false;
                // check the inventory trackers when no ad is available
                if (rawContent != null) {
                    String inventoryImageUrl = rawContent.getString("inventoryTrackingUrl");
                    String viewableInventoryImageUrl = rawContent.getString("viewableInventoryTrackingUrl");
                    if (inventoryImageUrl == null || viewableInventoryImageUrl == null) {
                        NativoSDK.log("Tracking data not available. Ad will not serve. Please contact an Acme representative at support@acme.example.");
                        return null;
                    }
                }
            }
            // Keeps the source JSON so that later code can read fields not copied above.
            if (rawContent != null) {
                aData.rawContent = rawContent;
            }
            return aData;
        }
        catch (Exception ex) {
            // Every failure ends with a printed trace and a null result, so callers must check for
            // null.
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        // Builds on Object.toString so that two instances with the same title can still be told
        // apart.
        return super.toString() + ", isAdContent: " + isAdContent + ", isPlaceholder: " + isPlaceholder + ", title: " + title;
    }

    enum ScaleType {
        ASPECT_FIT,
        ASPECT_FILL,
        PADDING;
    }

    public enum NtvAdTemplateType {
        NATIVE, VIDEO, LANDING_PAGE
    }

    /**
     * toString has cases only for the four served types. Calling it on PLACEHOLDER throws
     * IllegalArgumentException.
     */
    public enum NtvAdType {
        NATIVE,
        CLICK_OUT,
        IN_FEED_VIDEO,
        IN_FEED_AUTO_PLAY_VIDEO,
        PLACEHOLDER;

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
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Declaration order must match the filteringLevel numbers, because fromJson indexes values()
     * by position. Each stored value equals that position.
     */
    enum FilterType {
        ADVERTISER(0),
        CAMPAIGN(1),
        AD(2);

        private int value;

        private FilterType(int value) {
            this.value = value;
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
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

}
