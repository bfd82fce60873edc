/*
 * Builds FeedApi feed entries, either from server JSON or from a cached FeedRealm row. The Gson
 * deserializer lets ContentApi.deserialize fill the fields shared by all content and then adds the
 * feed-specific meta block. fromRealm rebuilds the same object from the entity: scalar columns are
 * copied directly, and the images, campaign, meta and content-item columns hold JSON text that is
 * parsed with JsonParser. The link is always the base URL plus "/feed/", and no thumbnail or share
 * image is ever offered.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.model.data.FeedRealm;
import com.ralmetec.dailycuriosity.util.JsonHelper;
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

public class FeedApi extends ContentApi {

    /**
     * Feed-specific metadata (a quote and a message), filled by both the deserializer and
     * fromRealm.
     */
    public FeedContentMeta meta;

    /**
     * The deserializer keeps no state, so one shared instance can serve every parse.
     */
    public static final FeedDeserializer sFeedDeserializer = new FeedDeserializer();

    public FeedApi() {
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    @Override
    public String getLink() {
        return AppConfig.getBaseUrl() + "/feed/";
    }

    @Override
    public String getShareImageUrl() {
        return null;
    }


    public static class FeedDeserializer implements JsonDeserializer<FeedApi> {
        @Override
        public FeedApi deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            FeedApi feedApi = new FeedApi();
            // The common content fields must be filled first; meta is then set on the same object.
            ContentApi.deserialize(json, feedApi);

            JsonObject contentObj = json.getAsJsonObject();
            feedApi.meta = FeedContentMeta.deserialize(JsonHelper.getObject(contentObj, "meta"));

            return feedApi;
        }
    }

    /**
     * Each of the images, campaign and meta columns is parsed separately and is skipped when it
     * parses to null or JSON null, which leaves that field unset. The cast to JsonObject means a
     * non-null value must be a JSON object.
     */
    public static FeedApi fromRealm(FeedRealm entity) {
        FeedApi feedApi = new FeedApi();

        feedApi.id = entity.getId();
        feedApi.a9Id = entity.getA9Id();
        feedApi.slug = entity.getSlug();
        feedApi.contentType = entity.getContentType();
        feedApi.title = entity.getTitle();
        feedApi.subtitle = entity.getSubTitle();
        feedApi.description = entity.getDescription();

        JsonParser parser = new JsonParser();
        JsonElement imagesJson = parser.parse(entity.getImages());
        if (!JsonHelper.isNullOrJsonNull(imagesJson))
            feedApi.images = ContentImageSet.deserialize((JsonObject) imagesJson);

        JsonElement campaignJson = parser.parse(entity.getCampaign());
        if (!JsonHelper.isNullOrJsonNull(campaignJson))
            feedApi.campaign = CampaignApi.deserialize((JsonObject) campaignJson);

        JsonElement metaJson = parser.parse(entity.getMeta());
        if (!JsonHelper.isNullOrJsonNull(metaJson))
            feedApi.meta = FeedContentMeta.deserialize((JsonObject) metaJson);

        // The content-items column is cast to JsonArray without a null check, so it must hold an
        // array. Null entries are skipped, so [item, null, item] yields a list of two.
        feedApi.contentItems = new ArrayList<ContentItem>();
        JsonArray array = (JsonArray) parser.parse(entity.getContentItems());
        for (int i = 0; i < array.size(); i++) {

            if (!JsonHelper.isNullOrJsonNull(array.get(i))) {
                JsonObject itemObj = array.get(i).getAsJsonObject();
                JsonObject contentObj = itemObj.getAsJsonObject();
                feedApi.contentItems.add(ContentItem.deserialize(contentObj));
            }
        }

        // featuredDate is copied as stored; the deserializer path leaves it to
        // ContentApi.deserialize.
        feedApi.featuredDate = entity.getFeaturedDate();

        return feedApi;
    }


    /**
     * Feed metadata: ContentMeta.deserialize reads the shared fields, and its result is cast to
     * this subclass before the quote and message are added.
     */
    public static class FeedContentMeta extends ContentMeta {
        public FeedQuote quote;
        public String message;
        public static FeedContentMeta deserialize(JsonObject object) {
            FeedContentMeta meta = (FeedContentMeta) ContentMeta.deserialize(object);
            // The quote is read from the nested "quote" object and the message from the "message"
            // string.
            meta.quote = FeedQuote.deserialize(JsonHelper.getObject(object, "quote"));
            meta.message = JsonHelper.getString(object, "message");
            return meta;
        }
    }


    public static class FeedQuote {

        public String source;

        @SerializedName("text_plain")
        public String textPlain;

        @SerializedName("text_html")
        public String textHtml;

        public static FeedQuote deserialize(JsonObject obj) {
            FeedQuote object = new FeedQuote();
            object.source = JsonHelper.getString(obj, "source");
            object.textPlain = JsonHelper.getString(obj, "text_plain");
            object.textHtml = JsonHelper.getString(obj, "text_html");
            return object;
        }
    }
}
