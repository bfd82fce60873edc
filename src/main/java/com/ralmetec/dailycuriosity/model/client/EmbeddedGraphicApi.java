/*
 * Models an embedded graphic with caption, source credit, link URL, image class and display mode,
 * converted between JSON and objects. deserialize fills the shared content fields and then this
 * type's strings. serialize writes those strings back, together with the images tree from the
 * shared Gson instance. The image class decides which orientation and size getThumbnailUrl
 * returns, and the share image reuses that choice.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class EmbeddedGraphicApi extends ContentApi {
    public static final String MODE_CONTAINER = "screen";
    public static final String MODE_POSTER = "postcard";
    public static final String CLASS_LANDSCAPE = "landscape";
    public static final String CLASS_PORTRAIT = "portrait";

    public String caption;
    public String source;

    @SerializedName("source_url")
    public String sourceUrl;

    @SerializedName("image_class")
    public String imageClass;

    @SerializedName("image_link_url")
    public String imageLinkUrl;

    @SerializedName("display_mode")
    public String displayMode;

    public static EmbeddedGraphicApi deserialize(JsonObject json) {
        final EmbeddedGraphicApi model = new EmbeddedGraphicApi();
        deserialize(json, model);
        // The content type is forced here, whatever the JSON or the shared reader set.
        model.contentType = "embedded_graphic";
        model.caption = JsonHelper.getString(json, "caption");
        model.source = JsonHelper.getString(json, "source");
        model.sourceUrl = JsonHelper.getString(json, "source_url");
        model.imageClass = JsonHelper.getString(json, "image_class");
        model.imageLinkUrl = JsonHelper.getString(json, "image_link_url");
        model.displayMode = JsonHelper.getString(json, "display_mode");
        return model;
    }

    public static JsonObject serialize(final EmbeddedGraphicApi entity) {
        final JsonObject json = new JsonObject();
        // Writes the contentType as held; deserialized objects always hold "embedded_graphic".
        json.addProperty("content_type", entity.contentType);

        // Gson's addProperty stores a null string as JSON null, so these keys are always present,
        // while images is left out when null.
        json.addProperty("caption", entity.caption);
        json.addProperty("source", entity.source);
        json.addProperty("source_url", entity.sourceUrl);
        json.addProperty("image_class", entity.imageClass);
        json.addProperty("image_link_url", entity.imageLinkUrl);
        json.addProperty("display_mode", entity.displayMode);

        final JsonElement imagesJson = sGson.toJsonTree(entity.images);
        if (!imagesJson.isJsonNull()) {
            json.add("images", imagesJson);
        }

        return json;
    }

    @Override
    public String getLink() {
        return imageLinkUrl;
    }

    @Override
    public String getThumbnailUrl() {
        // Any class other than exactly "landscape", null included, takes the portrait branch.
        if ("landscape".equals(imageClass)) {
            // Each branch offers a large size and a half-size alternative (800x450 or 400x225,
            // 600x710 or 300x355), and determineImageSize chooses between them using
            // AppConfig.slowNetwork.
            return images.landscape.getSizeForType("standard", determineImageSize("800x450", "400x225", AppConfig.slowNetwork));
        } else {
            return images.portrait.getSizeForType("standard", determineImageSize("600x710", "300x355", AppConfig.slowNetwork));
        }
    }

    @Override
    public String getShareImageUrl() {
        // Sharing uses the same image chosen for the thumbnail.
        return getThumbnailUrl();
    }
}
