/*
 * A content item that marks a native ad slot by its div id and a display type. deserialize always
 * sets the content type "nativo_ad", reads "div_id" from the JSON and takes the display type from
 * the caller. Link, description, thumbnail and share image follow the fixed values of the other ad
 * items.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonObject;

public class NativoAdApi extends ContentApi {

    public static final String TAG = "NativoAdApi";

    public String divId;
    /**
     * The display type is not read from JSON; the caller supplies it to deserialize.
     */
    public String displayType;

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getLink() {
        return AppConfig.getBaseUrl();
    }

    public String getDisplayType() {
        return displayType;
    }

    public boolean isSmall() {
        // Null-safe and exact: only the string "small" counts, so "Small" or null give false.
        return displayType != null && displayType.equals("small");
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    @Override
    public String getShareImageUrl() {
        return null;
    }

    public static NativoAdApi deserialize(JsonObject obj, String displayType) {
        NativoAdApi object = new NativoAdApi();

        object.contentType = "nativo_ad";
        object.divId = JsonHelper.getString(obj, "div_id");
        // The same JSON object can therefore yield different display types, depending on the
        // caller.
        object.displayType = displayType;

        return object;
    }
}
