/*
 * A content item that stands in for an ad slot in a content list. It carries no description,
 * thumbnail or share image, and its link is the bare base URL. Only the content type distinguishes
 * it from other ContentApi items.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.google.gson.JsonObject;

public class MelsadexAdApi extends ContentApi {

    public static final String TAG = NativoAdApi.class.getSimpleName();

    @Override
    public String getDescription() {
        return null;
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

    /**
     * The JSON object is not read; only the content type "melsadex_ad" is set.
     */
    public static MelsadexAdApi deserialize(JsonObject obj) {
        MelsadexAdApi object = new MelsadexAdApi();

        object.contentType = "melsadex_ad";

        return object;
    }
}
