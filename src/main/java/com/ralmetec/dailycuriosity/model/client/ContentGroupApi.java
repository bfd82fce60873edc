/*
 * Models a content group read from JSON. Its Gson deserializer first lets ContentApi.deserialize
 * fill the fields shared by all content. It then reads the group's ISO date, title link and nested
 * configuration. GroupConfig copies layout, theme, size, path and a raw params object from
 * "group_config" without checking them against the layout and theme constants declared here. A
 * group links to the base site URL and has no thumbnail or share image.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class ContentGroupApi extends ContentApi {

    /**
     * One shared deserializer instance; it keeps no state, so the same object can serve every
     * group.
     */
    public static final ContentGroupDeserializer sContentGroupDeserializer = new ContentGroupDeserializer();
    public static final String TYPE_CAROUSEL = "carousel";
    public static final String TYPE_GRID = "grid";
    public static final String TYPE_LIST = "list";
    public static final String TYPE_SLIDER = "slider";
    public static final String THEME_DIGEST = "digest";
    public static final String THEME_FEATURED = "featured";
    public static final String THEME_ONBOARD = "onboarding";
    public static final String THEME_PROMOTION_POST = "last_promotion_post_date";
    public static final String THEME_TAG = "tag";

    @SerializedName("group_config")
    public GroupConfig groupConfig;

    @SerializedName("iso_date")
    public String isoDate;

    @SerializedName("title_url")
    public String titleUrl;

    public static class GroupConfig {
        public String layout;
        public String theme;
        public String size;
        public String path;
        public JsonObject params;

        /**
         * Each key is read through JsonHelper as found, with no defaults and no check against the
         * layout or theme constants.
         */
        public static GroupConfig deserialize(JsonObject json) {
            GroupConfig groupConfig = new GroupConfig();
            groupConfig.layout = JsonHelper.getString(json, "layout");
            groupConfig.theme = JsonHelper.getString(json, "theme");
            groupConfig.size = JsonHelper.getString(json, "size");
            groupConfig.path = JsonHelper.getString(json, "path");
            groupConfig.params = JsonHelper.getObject(json, "params");
            return groupConfig;
        }
    }

    public static class ContentGroupDeserializer implements JsonDeserializer<ContentGroupApi> {
        @Override
        public ContentGroupApi deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            ContentGroupApi model = new ContentGroupApi();
            // The fields common to all content types are filled before the group-specific keys
            // below are read.
            ContentApi.deserialize(jsonElement, model);

            JsonObject json = jsonElement.getAsJsonObject();
            model.isoDate = JsonHelper.getString(json, "iso_date");
            model.titleUrl = JsonHelper.getString(json, "title_url");
            // The "group_config" object goes straight from JsonHelper.getObject into
            // GroupConfig.deserialize, which has no null branch of its own.
            model.groupConfig = GroupConfig.deserialize(JsonHelper.getObject(json, "group_config"));
            return model;
        }
    }

    @Override
    public String getLink() {
        return AppConfig.getBaseUrl();
    }

    @Override
    public String getThumbnailUrl() {
        // Groups carry no image, so both the thumbnail and the share image are null.
        return null;
    }

    @Override
    public String getShareImageUrl() {
        return null;
    }
}
