/*
 * Represents a digest group that carries only the fields common to all content. Its Gson
 * deserializer hands the whole job to ContentApi.deserialize and adds nothing. All three getters
 * return null, so it has no link, thumbnail or share image.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ContentGroupDigestApi extends ContentApi {
    /**
     * Stateless shared deserializer instance.
     */
    public static final ContentGroupDigestDeserializer sContentGroupDigestDeserializer = new ContentGroupDigestDeserializer();

    public static class ContentGroupDigestDeserializer implements JsonDeserializer<ContentGroupDigestApi> {
        @Override
        public ContentGroupDigestApi deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            final ContentGroupDigestApi model = new ContentGroupDigestApi();
            ContentApi.deserialize(jsonElement, model);

            return model;
        }
    }

    @Override
    public String getLink() {
        return null;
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
