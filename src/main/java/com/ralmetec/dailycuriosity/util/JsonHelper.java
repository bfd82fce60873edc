/*
 * Provides null-tolerant readers for Gson JsonObjects and one Gson instance shared by the whole
 * app. The getters return a default when the object is null, or when the key is missing or set to
 * JSON null. A value that is present but of the wrong type still makes Gson throw. getObject and
 * getArray return a new empty container instead of null, so callers can chain calls without
 * checks.
 */
package com.ralmetec.dailycuriosity.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class JsonHelper {
    public static final String TAG = "s";

    private static final com.google.gson.Gson gson = new com.google.gson.Gson();

    public static com.google.gson.Gson getGson() {
        return gson;
    }

    public static boolean isNullOrJsonNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    public static boolean isJsonBooleanTrue(JsonElement element) {
        // The element must be a JSON primitive or Gson throws; the result is true only for a
        // boolean true, so the string "true" gives false.
        return element.getAsJsonPrimitive().isBoolean() && element.getAsJsonPrimitive().getAsBoolean();
    }

    /**
     * Throws for objects and arrays, because getAsJsonPrimitive requires a primitive.
     */
    public static boolean isJsonNumber(JsonElement element) {
        return element.getAsJsonPrimitive().isNumber();
    }

    public static boolean isJsonArrayEmpty(JsonElement element) {
        return element.getAsJsonArray().size() == 0;
    }

    public static String getString(JsonObject element, String key) {
        return getString(element, key, null);
    }

    public static String getString(JsonObject element, String key, String defaultValue) {
        // A present number comes back as text, so a value of 5 gives "5".
        if(isNullOrJsonNull(element) || isNullOrJsonNull(element.get(key)))
            return defaultValue;
        return element.get(key).getAsString();
    }

    public static int getInt(JsonObject element, String key) {
        return getInt(element, key, 0);
    }

    public static int getInt(JsonObject element, String key, int defaultValue) {
        if(isNullOrJsonNull(element) || isNullOrJsonNull(element.get(key)))
            return defaultValue;
        // A numeric string such as "7" parses to 7, and a non-numeric one throws
        // NumberFormatException.
        return element.get(key).getAsInt();
    }

    public static boolean getBoolean(JsonObject element, String key) {
        return getBoolean(element, key, false);
    }

    public static boolean getBoolean(JsonObject element, String key, boolean defaultValue) {
        if(isNullOrJsonNull(element) || isNullOrJsonNull(element.get(key)))
            return defaultValue;
        return element.get(key).getAsBoolean();
    }

    public static JsonObject getObject(JsonObject element, String key) {
        // The empty object is new on each call and not attached to element, so writes to it are
        // not stored.
        if(isNullOrJsonNull(element) || isNullOrJsonNull(element.get(key)))
            return new JsonObject();
        return element.get(key).getAsJsonObject();
    }

    public static JsonArray getArray(JsonObject element, String key) {
        if(isNullOrJsonNull(element) || isNullOrJsonNull(element.get(key)))
            return new JsonArray();
        return element.get(key).getAsJsonArray();
    }

    public static JsonArray toJsonArray(List<String> items) {
        JsonArray arr = new JsonArray();
        // A null item becomes JSON null, and a null list throws.
        for(String item : items)
            arr.add(item);
        return arr;
    }
}
