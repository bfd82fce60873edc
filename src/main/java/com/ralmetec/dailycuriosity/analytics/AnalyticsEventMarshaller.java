package com.ralmetec.dailycuriosity.analytics;

import android.os.Bundle;

import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides serializers and de-serializers for json data
 */
public class AnalyticsEventMarshaller implements JsonDeserializer<AnalyticsEvent>, JsonSerializer<AnalyticsEvent> {
    static public final String TAG = AnalyticsEventMarshaller.class.getSimpleName();

    /**
     * Created lazily without locking. The marshaller keeps no state of its own, so which instance
     * a caller gets does not matter.
     */
    private static AnalyticsEventMarshaller sInstance;

    /**
     * Provides the Action child type adapter
     */
    public static final RuntimeTypeAdapterFactory<AnalyticsEvent> typeAdapterFactory =
            RuntimeTypeAdapterFactory.of(AnalyticsEvent.class).registerSubtype(ActionEvent.class);


    /**
     * The JSON serializer
     */
    public static final Gson gson = new GsonBuilder()
                                        .excludeFieldsWithoutExposeAnnotation()
                                        .registerTypeAdapterFactory(typeAdapterFactory)
                                        .create();

    /**
     * The JSON parser
     */
    public static final JsonParser jsonParser = new JsonParser();


    @Override
    public AnalyticsEvent deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context) throws JsonParseException {
        return deserializeEvent(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(AnalyticsEvent src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeEvent(src, typeOfSrc, context);
    }

    public static AnalyticsEventMarshaller getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsEventMarshaller();
        }
        return sInstance;
    }

    /**
     * Serialize the given {@link AnalyticsEvent} into a {@link JsonObject}
     * @param src the source instance of {@link AnalyticsEvent}.
     * @param typeOfSrc the associated generic type of the source.
     * @param context the context of the serializer.
     * @return a json object.
     */
    public JsonElement serializeEvent(AnalyticsEvent src, Type typeOfSrc, JsonSerializationContext context) {
        // The cast requires the event to serialize to a JSON object; extras are then added to it
        // as top-level properties.
        JsonObject jsonObject = (JsonObject) gson.toJsonTree(src, typeOfSrc);

        // Add extras in the event that additional data is given
        Bundle parameters = src.getParameters();

        // Only String, Integer, Long, Float and Boolean values are copied; other Bundle value
        // types are dropped. A key matching a serialized field name replaces that field's value.
        for (String key : parameters.keySet()) {
            Object parameter = parameters.get(key);
            if (parameter instanceof String) {
                jsonObject.addProperty(key, String.valueOf(parameter));
            } else if (parameter instanceof Integer) {
                jsonObject.addProperty(key, Integer.valueOf((Integer) parameter));
            } else if (parameter instanceof Long) {
                jsonObject.addProperty(key, Long.valueOf((Long) parameter));
            } else if (parameter instanceof Float) {
                jsonObject.addProperty(key, Float.valueOf((Float) parameter));
            } else if (parameter instanceof Boolean) {
                jsonObject.addProperty(key, Boolean.valueOf((Boolean) parameter));
            }
        }

        return jsonObject;
    }

    /**
     * Deserialize the given {@link JsonElement} into one of the {@link AnalyticsEvent}
     * instances
     * @param json the source json object.
     * @param typeOfT the associated generic type of the source.
     * @param context the context of the serializer.
     * @return an instance of the {@link AnalyticsEvent} type.
     */
    public AnalyticsEvent deserializeEvent(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Throws ClassCastException unless the input is a JSON object.
        JsonObject jsonObject = (JsonObject) json;
        AnalyticsEvent event = gson.fromJson(json, typeOfT);

        if (event instanceof ActionEvent) {
            // getFields returns public fields only, including inherited ones, so the protected
            // fields of AnalyticsEvent are not part of this list.
            List<Field> declared = Lists.newArrayList(ActionEvent.class.getFields());

            // Hand each declared field's json name to the json object
            for (Field element : declared) {
                SerializedName mappedField = element.getAnnotation(SerializedName.class);
                if (mappedField != null) {
                    jsonObject.remove(mappedField.value());
                }
            }

            // Whatever Gson set here is discarded; parameters are rebuilt from the remaining JSON
            // entries.
            event.parameters = new Bundle();
            Iterator it = jsonObject.entrySet().iterator();

            // Places primitive json param(s) into the bundle
            while (it.hasNext()) {
                Map.Entry element = (Map.Entry) it.next();
                String key = (String) element.getKey();
                JsonElement value = (JsonElement) element.getValue();
                if (value.isJsonPrimitive()) { // Do primitive test check
                    if (value.getAsJsonPrimitive().isString()) {
                        // Each branch stores under the JSON key with a different Bundle type
                        // (String, long, boolean), so readers must use the matching getter for
                        // that key.
                        event.getParameters().putString(key, value.getAsString());
                    } else if (JsonHelper.isJsonNumber(value)) {
                        event.getParameters().putLong(key, value.getAsLong());
                    } else if (value.getAsJsonPrimitive().isBoolean()) {
                        event.getParameters().putBoolean(key, value.getAsBoolean());
                    }
                }
            }
        }

        // Events other than ActionEvent come back exactly as Gson built them.
        return event;
    }
}
