/*
 * Models a text block embedded in content, holding the text both as HTML and as plain text.
 * deserialize fills the shared fields, forces the content type to "embedded_text" and reads both
 * strings. serialize writes back only the content type and the two text fields. The HTML form also
 * serves as the block's description.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class EmbeddedTextApi extends ContentApi {

    @SerializedName("text_html")
    public String textHtml;

    @SerializedName("text_plain")
    public String textPlain;

    public static EmbeddedTextApi deserialize(JsonObject json) {
        final EmbeddedTextApi model = new EmbeddedTextApi();
        deserialize(json, model);
        model.contentType = "embedded_text";
        model.textHtml = JsonHelper.getString(json, "text_html");
        model.textPlain = JsonHelper.getString(json, "text_plain");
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
        // The description is HTML markup, not plain text.
        return textHtml;
    }

    /**
     * Only three keys are written, so base fields such as title or images are lost on this round
     * trip; null text fields become JSON null.
     */
    public static JsonObject serialize(EmbeddedTextApi entity) {
        final JsonObject json = new JsonObject();
        json.addProperty("content_type", entity.contentType);
        json.addProperty("text_html", entity.textHtml);
        json.addProperty("text_plain", entity.textPlain);
        return json;
    }
}
