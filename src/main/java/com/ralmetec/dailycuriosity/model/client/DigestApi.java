/*
 * Models a daily digest, built either from API JSON through a Gson deserializer or from a stored
 * DigestRealm record. The deserializer fills the shared content fields through
 * ContentApi.deserialize and adds the ISO date. fromRealm copies the scalar columns directly. It
 * then re-parses the images, campaign, content items and tags, which the record holds as JSON
 * strings. The ISO date drives the digest's public link.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.model.data.DigestRealm;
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

public class DigestApi extends ContentApi {
    /**
     * Stateless shared instance used for every digest.
     */
    public static final DigestDeserializer sDigestDeserializer = new DigestDeserializer();

    @SerializedName("iso_date")
    public String isoDate;

    public static class DigestDeserializer implements JsonDeserializer<DigestApi> {
        @Override
        public DigestApi deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            final DigestApi model = new DigestApi();
            ContentApi.deserialize(jsonElement, model);

            final JsonObject json = jsonElement.getAsJsonObject();
            model.isoDate = JsonHelper.getString(json, "iso_date");

            return model;
        }
    }

    /**
     * The record's JSON string columns must parse, and the items and tags columns must hold
     * arrays, or the parse or the JsonArray cast throws.
     */
    public static DigestApi fromRealm(DigestRealm realmPost) {
        final DigestApi model = new DigestApi();
        model.id = realmPost.getId();
        model.a9Id = realmPost.getA9Id();
        model.slug = realmPost.getSlug();
        model.contentType = realmPost.getContentType();
        model.title = realmPost.getTitle();
        model.subtitle = realmPost.getSubTitle();
        model.description = realmPost.getDescription();

        // One parser is reused for all four JSON columns.
        JsonParser parser = new JsonParser();

        JsonElement jsonElement = parser.parse(realmPost.getImages());
        // When a column parses to JSON null, images or campaign keeps its default value.
        if (!JsonHelper.isNullOrJsonNull(jsonElement)) {
            model.images = ContentImageSet.deserialize((JsonObject) jsonElement);
        }

        jsonElement = parser.parse(realmPost.getCampaign());
        if (!JsonHelper.isNullOrJsonNull(jsonElement)) {
            model.campaign = CampaignApi.deserialize((JsonObject) jsonElement);
        }

        model.contentItems = new ArrayList<>();
        // Null and JSON-null entries in the stored array are skipped, so a stored [{...}, null]
        // yields a single content item.
        JsonArray jsonArrayContentItems = (JsonArray) parser.parse(realmPost.getContentItems());
        for (int i = 0, n = jsonArrayContentItems.size(); i < n; i++) {
            if (!JsonHelper.isNullOrJsonNull(jsonArrayContentItems.get(i))) {
                model.contentItems.add(ContentItem.deserialize(jsonArrayContentItems.get(i).getAsJsonObject()));
            }
        }

        model.tags = new ArrayList<>();
        JsonArray jsonTags = (JsonArray) parser.parse(realmPost.getTags());
        for (int i = 0, n = jsonTags.size(); i < n; i++) {
            if (!JsonHelper.isNullOrJsonNull(jsonTags.get(i))) {
                // Stored tags go through the same deserializer used for API tags, called with a
                // null type and context.
                model.tags.add(TagApi.sTagDeserializer.deserialize(jsonTags.get(i), null, null));
            }
        }

        model.featuredDate = realmPost.getFeaturedDate();
        model.isoDate = realmPost.getIsoDate();
        return model;
    }

    @Override
    public String getLink() {
        // Joins the base URL, "/digests/" and the ISO date; a null isoDate produces the literal
        // text "null" at the end.
        return AppConfig.getBaseUrl() + "/digests/" + isoDate;
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    @Override
    public String getShareImageUrl() {
        return null;
    }
}
