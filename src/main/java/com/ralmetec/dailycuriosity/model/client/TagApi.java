/*
 * Models a subject tag as content and converts it between server JSON, the cached TagRealm row and
 * a JsonObject built for caching. The Gson deserializer fills the shared ContentApi fields first,
 * then the tag fields and the content counts. fromRealm and serialize carry only the id, analytics
 * id, label, path, namespace, name and images, so contentCounts does not survive a round trip
 * through the cache. All image getters read the square crop of images.thumbnail, and the title is
 * the label with a fallback built from the name.
 */
package com.ralmetec.dailycuriosity.model.client;

import android.text.TextUtils;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.model.data.TagRealm;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class TagApi extends ContentApi {

    /**
     * An explicit display label; when it is empty, getLabel derives one from name.
     */
    public String label;
    public String name;
    public String namespace;
    public String path;

    @SerializedName("content_counts")
    public ContentCounts contentCounts;

    public static final TagDeserializer sTagDeserializer = new TagDeserializer();

    public TagApi() {
        super();
    }

    @Override
    public String getThumbnailUrl() {
        // images itself must be non-null here; only a missing thumbnail is handled, and it returns
        // null (TopicApi returns "" in the same case).
        if (images.thumbnail == null) {
            return null;
        }
        // determineImageSize chooses between 600x600 and 300x300 using the AppConfig.slowNetwork
        // flag.
        return images.thumbnail.getSizeForType("square", determineImageSize("600x600", "300x300", AppConfig.slowNetwork));
    }

    @Override
    public String getLink() {
        // The link is built from name, not slug, so name must be set for a usable URL.
        return AppConfig.getBaseUrl() + "/subjects/" + name;
    }

    public String getLabel() {
        // A non-empty label wins. Otherwise dashes in name become spaces and
        // TextFormats.capitalize is applied, so "ancient-history" starts from "ancient history";
        // name must then be non-null.
        if (!TextUtils.isEmpty(label)) {
            return label;
        } else {
            return TextFormats.capitalize(name.replaceAll("-", " "));
        }
    }

    public String getHeroUrl() {
        if (images.thumbnail == null) {
            return null;
        }
        // The same square crop as the thumbnail, at the larger size pair 1000x1000 or 600x600.
        return images.thumbnail.getSizeForType("square",
                determineImageSize("1000x1000", "600x600", AppConfig.slowNetwork));
    }

    @Override
    public String getShareImageUrl() {
        return getThumbnailUrl();
    }

    @Override
    public String getTitle() {
        // The title goes through getLabel, so the fallback derived from the name applies to titles
        // as well.
        return getLabel();
    }

    public static class TagDeserializer implements JsonDeserializer<TagApi> {
        @Override
        public TagApi deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            TagApi result = new TagApi();
            // The shared fields are filled before the tag-specific keys below are read from the
            // same object.
            ContentApi.deserialize(json, result);

            JsonObject contentObj = json.getAsJsonObject();

            result.name = JsonHelper.getString(contentObj, "name");
            result.namespace = JsonHelper.getString(contentObj, "namespace");
            result.path = JsonHelper.getString(contentObj, "path");
            result.label = JsonHelper.getString(contentObj, "label");
            result.contentCounts = ContentCounts.deserialize(JsonHelper.getObject(contentObj, "content_counts"));

            return result;
        }
    }

    public static TagApi fromRealm(TagRealm entity) {
        TagApi tagApi = new TagApi();

        tagApi.id = entity.getId();
        // The analytics id is filled from entity.getId(), the same value that is used for id.
        tagApi.a9Id = entity.getId();
        tagApi.label = entity.getLabel();
        tagApi.path = entity.getPath();
        tagApi.namespace = entity.getNamespace();
        tagApi.name = entity.getName();

        JsonParser parser = new JsonParser();
        JsonElement imagesJson = parser.parse(entity.getImages());
        if (!JsonHelper.isNullOrJsonNull(imagesJson))
            tagApi.images = ContentImageSet.deserialize((JsonObject) imagesJson);

        return tagApi;
    }

    /**
     * Writes the fields that fromRealm reads back; contentCounts is not written. id comes from
     * getId() rather than the field.
     */
    public static JsonObject serialize(TagApi tag) {
        JsonObject object = new JsonObject();
        object.addProperty("id", tag.getId());
        object.addProperty("a9_id", tag.a9Id);
        object.addProperty("label", tag.label);
        object.addProperty("path", tag.path);
        object.addProperty("namespace", tag.namespace);
        object.addProperty("name", tag.name);

        // Gson turns a null images field into JsonNull, so the "images" key is omitted instead of
        // being written as null.
        JsonElement imagesJson = sGson.toJsonTree(tag.images);
        if (!imagesJson.isJsonNull())
            object.add("images", imagesJson);

        return object;
    }


    /**
     * Per-type content counts for a tag; the "*" key holds the total across all types.
     */
    public static class ContentCounts {
        @SerializedName("*")
        public int all;

        public int topic;
        public int video;

        public static ContentCounts deserialize(JsonObject obj) {
            ContentCounts counts = new ContentCounts();
            counts.all = JsonHelper.getInt(obj, "*");
            counts.topic = JsonHelper.getInt(obj, "topic");
            counts.video = JsonHelper.getInt(obj, "video");
            return counts;
        }
    }
}
