/*
 * Models a video content item and builds it from two sources. VideoDeserializer reads it from a
 * server JSON object: ContentApi.deserialize fills the inherited fields, then the media, facts and
 * provider fields are added. fromRealm rebuilds it from a cached record by parsing the JSON
 * strings stored in the cache back into objects. The accessors derive links and image URLs from
 * the slug and the thumbnail image set, and the image size depends on the slow-network flag in
 * AppConfig.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.model.cache.CachedContent;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.common.base.Optional;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoApi extends ContentApi {

    /**
     * Known mediaType values, for use with isMediaType.
     */
    public static final String MEDIA_TYPE_YOUTUBE = "youtube";
    public static final String MEDIA_TYPE_VIMEO = "vimeo";
    public static final String MEDIA_TYPE_NATIVE = "native";

    @SerializedName("media_id") public String mediaId;
    @SerializedName("media_type") public String mediaType;
    /**
     * Kept as the raw string from JSON or cache; getDuration parses it on demand.
     */
    @SerializedName("duration") public String mediaDuration;

    public List<Fact> facts;

    public Provider provider;

    public boolean isMediaType(String mediaType) {
        // mediaType must be non-null because equals is called on it, and the comparison is
        // case-sensitive.
        return this.mediaType.equals(mediaType);
    }

    public long getDuration() {
        // the duration is parsed as a decimal and truncated
        Double value = Double.valueOf(mediaDuration);
        // For example "125.9" becomes 125; a null or non-numeric string makes Double.valueOf
        // throw.
        return value.longValue();
    }

    @Override
    public String getLink() {
        // Example: slug "why-cats-purr" gives the base URL followed by "/videos/why-cats-purr".
        return AppConfig.getBaseUrl() + "/videos/" + slug;
    }

    @Override
    public String getShareImageUrl() {
        return getThumbnailUrl();
    }

    @Override
    public String getThumbnailUrl() {
        // determineImageSize receives both candidate sizes and the slow-network flag, and the size
        // it returns selects one of the "standard" thumbnail variants, so images must be set
        // before this is called.
        String size = determineImageSize("750x450", "640x384", AppConfig.slowNetwork);
        return images.thumbnail.getSizeForType("standard", size);
    }

    public String getSmallThumbnailUrl() {
        // Same lookup as getThumbnailUrl but with the smaller pair of candidate sizes.
        String size = determineImageSize("333x200", "150x90", AppConfig.slowNetwork);
        return images.thumbnail.getSizeForType("standard", size);
    }

    public String getPreferredImageUrl() {
        return getThumbnailUrl();
    }

    public Provider getProvider() {
        return provider;
    }

    public Optional<List<Fact>> getFacts() {
        // Absent when facts was never set, so callers can tell "no facts" apart from an empty
        // list.
        return Optional.fromNullable(facts);
    }
    // endregion Public methods



    // region Static Methods

    public static VideoApi fromRealm(CachedContent cachedContent) {
        // Each CachedContent column holds one VideoApi field, and this method fixes the pairing:
        // the title is read from the body column, the media id from the source URL column, and so
        // on. Whatever writes the cache must use the same pairing, or fields come back in the
        // wrong slots.
        VideoApi videoApi = new VideoApi();
        videoApi.id = cachedContent.getUid();
        videoApi.a9Id = cachedContent.getTitle();
        videoApi.slug = cachedContent.getSlug();
        videoApi.contentType = cachedContent.getSubtitle();
        videoApi.title = cachedContent.getBody();
        videoApi.subtitle = cachedContent.getImageUrl();
        videoApi.description = cachedContent.getLinkUrl();
        videoApi.mediaDuration = cachedContent.getAuthor();
        videoApi.mediaId = cachedContent.getSourceUrl();
        videoApi.mediaType = cachedContent.getCredit();
        // The attribution column holds the facts as a JSON array string, which Arrays.asList wraps
        // as a fixed-size list.
        final Fact[] factArray = sGson.fromJson(cachedContent.getAttribution(), Fact[].class);
        videoApi.facts = Arrays.asList(factArray);

        JsonParser parser = new JsonParser();

        // The status and thumbnail columns hold JSON objects; each cast throws ClassCastException
        // if the string parses to anything else.
        videoApi.provider = Provider.deserialize((JsonObject) parser.parse(cachedContent.getStatus()));
        videoApi.images = ContentImageSet.deserialize((JsonObject) parser.parse(cachedContent.getThumbnail()));

        // The caption column may hold JSON null, and then campaign is not assigned.
        JsonElement campaignElement = parser.parse(cachedContent.getCaption());
        if(!JsonHelper.isNullOrJsonNull(campaignElement)) {
            videoApi.campaign = CampaignApi.deserialize((JsonObject) campaignElement);
        }

        videoApi.contentItems = new ArrayList<>();
        // Null entries in the stored array are skipped, so "[{...}, null]" yields one content
        // item.
        JsonArray contentItemsArray = (JsonArray) parser.parse(cachedContent.getLicense());
        final int contentCount = contentItemsArray.size();
        for(int i = 0; i < contentCount; i++) {
            JsonElement element = contentItemsArray.get(i);
            if (!JsonHelper.isNullOrJsonNull(element)) {
                ContentItem item = ContentItem.deserialize(contentItemsArray.get(i).getAsJsonObject());
                videoApi.contentItems.add(item);
            }
        }


        videoApi.tags = new ArrayList<>();
        // Tags are read the same way, skipping nulls, and the shared tag deserializer is called
        // with a null type and context.
        JsonArray tagsArray = (JsonArray) parser.parse(cachedContent.getAlt());
        final int tagCount = tagsArray.size();
        for(int i = 0; i < tagCount; i++) {
            if (!JsonHelper.isNullOrJsonNull(tagsArray.get(i))) {
                TagApi tagApi = TagApi.sTagDeserializer.deserialize(tagsArray.get(i), null, null);
                videoApi.tags.add(tagApi);
            }
        }

        // The category column carries the featured date.
        videoApi.featuredDate = cachedContent.getCategory();

        return videoApi;
    }

    public static class VideoDeserializer implements JsonDeserializer<VideoApi> {
        @Override
        public VideoApi deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // Gson's getAsJsonObject throws IllegalStateException if the element is not a JSON
            // object.
            JsonObject obj  = json.getAsJsonObject();

            VideoApi videoApi = new VideoApi();

            ContentApi.deserialize(json, videoApi);

            videoApi.mediaId = JsonHelper.getString(obj, "media_id");
            videoApi.mediaType = JsonHelper.getString(obj, "media_type");
            videoApi.mediaDuration = JsonHelper.getString(obj, "duration");

            final Fact[] factArray = ContentApi.sGson.fromJson(JsonHelper.getArray(obj, "facts"), Fact[].class);
            videoApi.facts = Arrays.asList(factArray);

            // The "provider" key must be present and hold an object, otherwise obj.get returns
            // null or getAsJsonObject throws.
            videoApi.provider = Provider.deserialize(obj.get("provider").getAsJsonObject());

            return videoApi;
        }
    }

    /**
     * A single shared instance; the deserializer keeps no state, so one can serve every call.
     */
    public static final VideoDeserializer sVideoDeserializer = new VideoDeserializer();

    // endregion Static Methods
}
