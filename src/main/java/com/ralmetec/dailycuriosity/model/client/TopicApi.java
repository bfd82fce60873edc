/*
 * Models a topic article: server JSON, the cached TopicEntity row and the cache JsonObject all
 * convert to and from this class. Its image getters each take a named crop of one image
 * (thumbnail, hero, meme or square) and pass a large/small size pair to determineImageSize. Each
 * getter returns "" when that image is missing. The preferred-* methods call those getters in a
 * fixed order and return the first non-empty URL, ending with the meme URL. The deserializer fills
 * the shared ContentApi fields, then the call to action, digest dates and references; fromRealm
 * parses the JSON text columns of the entity, and serialize writes them back under the same keys.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.model.cache.TopicEntity;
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

public class TopicApi extends ContentApi {

    /**
     * May be null; getReferences wraps it in a Guava Optional so callers handle absence
     * explicitly.
     */
    public List<Reference> references;

    /**
     * ISO date strings taken from the "digest_isodates" array.
     */
    @SerializedName("digest_isodates")
    public List<String> digestDates;

    @SerializedName("call_to_action")
    public String callToAction;

    public static final TopicDeserializer sTopicDeserializer = new TopicDeserializer();

    public TopicApi() {
        super();
    }

    @Override
    public String getLink() {
        // Topic links use slug, unlike tags, which use name.
        return AppConfig.getBaseUrl() + "/topics/" + slug;
    }

    @Override
    public String getShareImageUrl() {
        // The meme image is preferred for sharing; an empty or null meme URL falls back to the
        // thumbnail.
        String memeUrl = getMemeUrl();
        if (memeUrl != null && !memeUrl.equals("")) {
            return memeUrl;
        }

        return getThumbnailUrl();
    }

    /**
     * All these getters assume images is non-null and return "" rather than null when their image
     * is absent, which is why callers test for both.
     */
    public String getSmallThumbnailUrl() {
        if (images.thumbnail != null) {
            return images.thumbnail.getSizeForType("standard", determineImageSize("333x200", "150x90", AppConfig.slowNetwork));
        }
        return "";

    }

    @Override
    public String getThumbnailUrl() {
        if (images.thumbnail != null) {
            return images.thumbnail.getSizeForType("standard", determineImageSize("750x450", "640x384", AppConfig.slowNetwork));
        }
        return "";
    }

    public String getHeroUrl() {
        if (images.hero != null) {
            // Hero sizes give only a width ("750x" or "400x"), unlike the other crops here.
            return images.hero.getSizeForType("standard", determineImageSize("750x", "400x", AppConfig.slowNetwork));
        }
        return "";
    }

    /**
     * Background URLs come from the meme image's "background" crop, so they exist exactly when a
     * meme image exists.
     */
    public String getSmallBackgroundUrl() {
        if (images.meme != null) {
            return images.meme.getSizeForType("background", determineImageSize("400x400", "150x150", AppConfig.slowNetwork));
        }

        return "";
    }

    public String getBackgroundUrl() {
        if (images.meme != null) {
            return images.meme.getSizeForType("background", determineImageSize("750x750", "400x400", AppConfig.slowNetwork));
        }

        return "";
    }

    public String getLargeBackgroundUrl() {
        if (images.meme != null) {
            // This uses the two-argument overload, so AppConfig.slowNetwork is not passed here.
            return images.meme.getSizeForType("background", determineImageSize("1000x1000", "750x750"));
        }

        return "";
    }

    public String getMemeUrl() {
        if (images.meme != null) {
            return images.meme.getSizeForType("standard", determineImageSize("750x750", "400x400", AppConfig.slowNetwork));
        }

        return "";
    }

    public String getSmallSquareUrl() {
        if (images.square != null) {
            return images.square.getSizeForType("standard", determineImageSize("400x400", "150x150", AppConfig.slowNetwork));
        }

        return "";
    }

    public String getSquareUrl() {
        if (images.square != null) {
            return images.square.getSizeForType("standard", determineImageSize("1000x1000", "750x750", AppConfig.slowNetwork));
        }

        return "";
    }

    /**
     * Order: thumbnail, background, hero, meme. Example: with only a hero image, the thumbnail and
     * background are "" and the hero URL is returned; with no images at all, the result is "" from
     * getMemeUrl.
     */
    public String getPreferredImageUrl() {
        String thumbnailUrl = getThumbnailUrl();
        if (thumbnailUrl != null && !thumbnailUrl.equals("")) {
            return thumbnailUrl;
        }

        String backgroundUrl = getBackgroundUrl();
        if (backgroundUrl != null && !backgroundUrl.equals("")) {
            return backgroundUrl;
        }


        String heroUrl = getHeroUrl();
        if (heroUrl != null && !heroUrl.equals("")) {
            return heroUrl;
        }


        return getMemeUrl();
    }

    /**
     * Images to call in activities which display the image in a header
     *
     * @return The preferred resolution server should return
     */
    public String getPreferredHeaderImageUrl() {
        String backgroundUrl = getBackgroundUrl();
        if (backgroundUrl != null && !backgroundUrl.equals("")) {
            return backgroundUrl;
        }

        String thumbnailUrl = getThumbnailUrl();
        if (thumbnailUrl != null && !thumbnailUrl.equals("")) {
            return thumbnailUrl;
        }

        String heroUrl = getHeroUrl();
        if (heroUrl != null && !heroUrl.equals("")) {
            return heroUrl;
        }


        return getMemeUrl();
    }

    /**
     * Images to call in activities which display in a card
     *
     * @return The preferred resolution server should return
     */
    public String getPreferredCardImageUrl() {

        String squareUrl = getSquareUrl();
        if (squareUrl != null && !squareUrl.equals("")) {
            return squareUrl;
        }

        String thumbnailUrl = getThumbnailUrl();
        if (thumbnailUrl != null && !thumbnailUrl.equals("")) {
            return thumbnailUrl;
        }

        String backgroundUrl = getBackgroundUrl();
        if (backgroundUrl != null && !backgroundUrl.equals("")) {
            return backgroundUrl;
        }


        return getMemeUrl();
    }

    /**
     * Smaller versions of the card order (square, thumbnail, background); the last fallback is the
     * full-size getMemeUrl, because there is no small meme getter.
     */
    public String getSmallPreferredCardImageUrl() {
        String smallSquareUrl = getSmallSquareUrl();
        if (smallSquareUrl != null && !smallSquareUrl.equals("")) {
            return smallSquareUrl;
        }

        String smallThumbnail = getSmallThumbnailUrl();
        if (smallThumbnail != null && !smallThumbnail.equals("")) {
            return smallThumbnail;
        }

        String smallBackground = getSmallBackgroundUrl();
        if (smallBackground != null && !smallBackground.equals("")) {
            return smallBackground;
        }

        return getMemeUrl();
    }

    /**
     * Order: background, thumbnail, meme; the hero image is never tried here.
     */
    public String getPreferredSquareImageUrl() {
        String backgroundUrl = getBackgroundUrl();
        if (backgroundUrl != null && !backgroundUrl.equals("")) {
            return backgroundUrl;
        }

        String thumbnailUrl = getThumbnailUrl();
        if (thumbnailUrl != null && !thumbnailUrl.equals("")) {
            return thumbnailUrl;
        }

        return getMemeUrl();
    }

    /**
     * Order: large background (1000x1000 or 750x750), thumbnail, meme.
     */
    public String getPreferredWidgetImage() {
        String backgroundUrl = getLargeBackgroundUrl();
        if (backgroundUrl != null && !backgroundUrl.equals("")) {
            return backgroundUrl;
        }

        String backupUrl = getThumbnailUrl();
        if (backupUrl != null && !backupUrl.equals("")) {
            return backupUrl;
        }

        return getMemeUrl();
    }

    public Optional<List<Reference>> getReferences() {
        return Optional.fromNullable(references);
    }

    public static class TopicDeserializer implements JsonDeserializer<TopicApi> {
        @Override
        public TopicApi deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            TopicApi result = new TopicApi();
            // The shared fields are filled first, and the topic-specific keys are read from the
            // same object afterwards.
            ContentApi.deserialize(json, result);

            JsonObject contentObj = json.getAsJsonObject();

            result.callToAction = JsonHelper.getString(contentObj, "call_to_action");
            // Gson turns the JSON arrays into Java arrays; Arrays.asList wraps them in fixed-size
            // lists, so adding to or removing from digestDates or references throws
            // UnsupportedOperationException.
            result.digestDates = Arrays.asList(ContentApi.sGson.fromJson(JsonHelper.getArray(contentObj, "digest_isodates"), String[].class));
            result.references = Arrays.asList(ContentApi.sGson.fromJson(JsonHelper.getArray(contentObj, "references"), Reference[].class));

            return result;
        }
    }

    /**
     * References, digest dates and analytics are restored with sGson from JSON text. Images is
     * parsed and cast to JsonObject without a null check, so it must hold an object. Campaign is
     * optional. The content-item and tag columns must hold arrays, and their null entries are
     * skipped.
     */
    public static TopicApi fromRealm(TopicEntity entity) {
        TopicApi topicApi = new TopicApi();

        // The entity stores the id as its uid.
        topicApi.id = entity.getUid();
        topicApi.a9Id = entity.getA9Id();
        topicApi.slug = entity.getSlug();
        topicApi.contentType = entity.getContentType();
        topicApi.title = entity.getTitle();
        topicApi.subtitle = entity.getSubtitle();
        topicApi.callToAction = entity.getCallToAction();
        topicApi.description = entity.getDescription();
        topicApi.references = Arrays.asList(sGson.fromJson(entity.getReferences(), Reference[].class));
        topicApi.digestDates = Arrays.asList(sGson.fromJson(entity.getDigestDates(), String[].class));
        topicApi.analytics = sGson.fromJson(entity.getAnalytics(), ContentAnalytics.class);

        JsonParser parser = new JsonParser();
        topicApi.images = ContentImageSet.deserialize((JsonObject) parser.parse(entity.getImages()));

        JsonElement campaignJson = parser.parse(entity.getCampaign());
        if (!JsonHelper.isNullOrJsonNull(campaignJson))
            topicApi.campaign = CampaignApi.deserialize((JsonObject) campaignJson);

        topicApi.contentItems = new ArrayList<ContentItem>();
        JsonArray contentArray = (JsonArray) parser.parse(entity.getContentItems());
        for (int i = 0; i < contentArray.size(); i++) {

            if (!JsonHelper.isNullOrJsonNull(contentArray.get(i))) {
                JsonObject itemObj = contentArray.get(i).getAsJsonObject();
                JsonObject contentObj = itemObj.getAsJsonObject();
                topicApi.contentItems.add(ContentItem.deserialize(contentObj));
            }
        }

        topicApi.tags = new ArrayList<TagApi>();
        JsonArray tagsArray = (JsonArray) parser.parse(entity.getTags());
        for (int i = 0; i < tagsArray.size(); i++) {

            if (!JsonHelper.isNullOrJsonNull(tagsArray.get(i))) {
                // Tags go through TagDeserializer with null type and context; its deserialize
                // shown above never reads either argument.
                topicApi.tags.add(TagApi.sTagDeserializer.deserialize(tagsArray.get(i), null, null));
            }
        }

        topicApi.featuredDate = entity.getFeaturedDate();

        return topicApi;
    }

    /**
     * Writes the cache form read by fromRealm. Each composite field is added only when Gson's tree
     * for it is not JsonNull, so a null field leaves its key out.
     */
    public static JsonObject serialize(TopicApi topic) {
        JsonObject object = new JsonObject();
        object.addProperty("id", topic.getId());
        object.addProperty("a9_id", topic.a9Id);
        object.addProperty("slug", topic.slug);
        object.addProperty("content_type", topic.contentType);
        object.addProperty("title", topic.title);
        object.addProperty("subtitle", topic.subtitle);
        object.addProperty("call_to_action", topic.callToAction);
        // The description is stored under "description_html", not "description".
        object.addProperty("description_html", topic.description);

        JsonElement referencesJson = sGson.toJsonTree(topic.references);
        if (!referencesJson.isJsonNull())
            object.add("references", referencesJson);

        JsonElement digestDatesJson = sGson.toJsonTree(topic.digestDates);
        if (!digestDatesJson.isJsonNull())
            object.add("digest_isodates", digestDatesJson);

        JsonElement analyticsJson = sGson.toJsonTree(topic.analytics);
        if (!analyticsJson.isJsonNull())
            object.add("analytics", analyticsJson);

        JsonElement imagesJson = sGson.toJsonTree(topic.images);
        if (!imagesJson.isJsonNull())
            object.add("images", imagesJson);

        JsonElement campaignJson = sGson.toJsonTree(topic.campaign);
        if (!campaignJson.isJsonNull())
            object.add("campaign", campaignJson);

        // Content items and tags are serialized reflectively by Gson, not through
        // TagApi.serialize, so their keys follow the field names and @SerializedName annotations.
        JsonElement contentItemsJson = sGson.toJsonTree(topic.contentItems);
        if (!contentItemsJson.isJsonNull())
            object.add("content_items", contentItemsJson);

        JsonElement tagsJson = sGson.toJsonTree(topic.tags);
        if (!tagsJson.isJsonNull())
            object.add("tags", tagsJson);

        object.addProperty("featured_date", topic.featuredDate);


        return object;
    }
}
