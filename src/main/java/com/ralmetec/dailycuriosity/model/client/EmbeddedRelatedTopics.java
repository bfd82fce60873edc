/*
 * Marks a related-topics block inside content. deserialize fills the shared content fields and
 * forces the content type to "embedded_related_topics". The block links to the base site URL and
 * has no thumbnail or share image.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.google.gson.JsonObject;

public class EmbeddedRelatedTopics extends ContentApi {

    public static EmbeddedRelatedTopics deserialize(JsonObject json) {
        final EmbeddedRelatedTopics model = new EmbeddedRelatedTopics();
        deserialize(json, model);
        model.contentType = "embedded_related_topics";
        return model;
    }

    @Override
    public String getLink() {
        return AppConfig.getBaseUrl();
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
