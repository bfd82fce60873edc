/*
 * Marks a section block inside content. deserialize fills the shared content fields and forces the
 * content type to "embedded_section". The block links to the base site URL, has no images and
 * reports its title as its description.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.google.gson.JsonObject;

public class EmbeddedSectionApi extends ContentApi {

    public static EmbeddedSectionApi deserialize(JsonObject json) {
        final EmbeddedSectionApi model = new EmbeddedSectionApi();
        deserialize(json, model);
        model.contentType = "embedded_section";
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

    @Override
    public String getDescription() {
        return title;
    }
}
