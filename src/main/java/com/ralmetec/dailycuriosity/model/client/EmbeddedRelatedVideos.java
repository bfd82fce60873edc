/*
 * Marks a related-videos block inside content. deserialize fills the shared content fields and
 * forces the content type to "embedded_related_videos". The block links to the base site URL and
 * has no thumbnail or share image.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.google.gson.JsonObject;

public class EmbeddedRelatedVideos extends ContentApi {

    public static EmbeddedRelatedVideos deserialize(JsonObject json) {
        final EmbeddedRelatedVideos model = new EmbeddedRelatedVideos();
        deserialize(json, model);
        model.contentType = "embedded_related_videos";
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
