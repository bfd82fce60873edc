/*
 * Represents an ad slot in the content feed that carries only a payload URI. deserialize reads
 * that URI and sets a fixed content type string. The overrides return the bare base URL as the
 * link and null for the description, share image and thumbnail, so callers must handle those
 * nulls.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonObject;

public class ZergnetAdApi extends ContentApi{

    public static final String TAG = "ZergnetAdApi";

    public String payloadUri;

    @Override
    public String getLink() {
        return AppConfig.getBaseUrl();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getShareImageUrl() {
        return null;
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    public static ZergnetAdApi deserialize(JsonObject obj) {
        ZergnetAdApi adApi = new ZergnetAdApi();
        adApi.payloadUri = JsonHelper.getString(obj, "payload_uri");
        adApi.contentType = "zergnet_ad";

        return adApi;
    }
}
