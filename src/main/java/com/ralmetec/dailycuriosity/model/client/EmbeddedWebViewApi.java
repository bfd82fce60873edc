/*
 * Models a web page embedded in content: its source URL, integer width and height, and display
 * mode. deserialize fills the shared fields and forces the content type to "webview". It then
 * reads these keys, storing the JSON "src" key in source. The source URL doubles as the link, and
 * there is no thumbnail or share image.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class EmbeddedWebViewApi extends ContentApi {
    public static final String DISPLAY_CONTAINER = "container";
    public static final String DISPLAY_SCREEN = "screen";

    @SerializedName("src")
    public String source;

    public int width;

    public int height;

    @SerializedName("display_mode")
    public String displayMode;

    public static EmbeddedWebViewApi deserialize(JsonObject json) {
        final EmbeddedWebViewApi model = new EmbeddedWebViewApi();
        deserialize(json, model);
        model.contentType = "webview";
        model.source = JsonHelper.getString(json, "src");
        // Width and height are read as ints through JsonHelper.getInt; what an absent key yields
        // depends on that helper.
        model.width = JsonHelper.getInt(json, "width");
        model.height = JsonHelper.getInt(json, "height");
        model.displayMode = JsonHelper.getString(json, "display_mode");
        return model;
    }

    @Override
    public String getLink() {
        // The link is the embedded page's own URL, not a site URL.
        return source;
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
