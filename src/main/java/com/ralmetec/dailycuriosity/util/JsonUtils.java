package com.ralmetec.dailycuriosity.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Lookups that tolerate null: a missing key or a JSON null returns the given default, or a new
 * empty object or array.
 */
public class JsonUtils {
    /**
     * A single Gson instance is shared by all callers. Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();

    public static final String TAG = "JsonUtils";

    public static Gson getGson() {
        return gson;
    }

    /**
     * Check if json object is valid or not
     *
     * @param element
     *              The object to check
     * @return True or false if json object is blank
     */
    public static boolean isEmpty(JsonElement element) {
        // Treats both a Java null (key absent) and JsonNull as empty.
        return element == null || element.isJsonNull();
    }

    /**
     * Check if element is a string
     *
     * @param element
     *              The object to check
     * @return True or false if the object is a string
     */
    public static boolean isString(JsonElement element) { return element.getAsJsonPrimitive().isString(); }

    /**
     * Check if element is a number
     *
     * @param element
     *              The object to check
     * @return True or false if the object is a number
     */
    public static boolean isNumber(JsonElement element) { return element.getAsJsonPrimitive().isNumber(); }

    /**
     * Check if element is a boolean
     *
     * @param element
     *              The object to check
     * @return True or false if the object is a boolean
     */
    public static boolean isBoolean(JsonElement element) { return element.getAsJsonPrimitive().isBoolean(); }

    /**
     * Read string from JSON object
     *
     * @param jsonObject
     *              JSON object to read
     * @param key
     *              Key to check from
     * @return String value
     */
    public static String getString(JsonObject jsonObject, String key) {
        return getString(jsonObject, key, null);
    }
    public static String getString(JsonObject jsonObject, String key, String def) {
        if (!isEmpty(jsonObject) && !isEmpty(jsonObject.get(key))) {
            // Numbers and booleans are returned in string form. A nested object has no string form
            // and throws.
            return jsonObject.get(key).getAsString();
        } else {
            return def;
        }
    }

    /**
     * Read int from JSON object
     *
     * @param jsonObject
     *              JSON object to read
     * @param key
     *              Key to check from
     * @return Int value
     */
    public static int getInt(JsonObject jsonObject, String key) {
        return getInt(jsonObject, key, 0);
    }
    public static int getInt(JsonObject jsonObject, String key, int def) {
        if (!isEmpty(jsonObject) && !isEmpty(jsonObject.get(key))) {
            // A numeric string such as "5" is parsed. A fraction is cut to its whole part (2.7
            // gives 2), and a non-numeric string throws NumberFormatException.
            return jsonObject.get(key).getAsInt();
        } else {
            return def;
        }
    }

    /**
     * Read boolean from JSON object
     *
     * @param jsonObject
     *              JSON object to read
     * @param key
     *              Key to check from
     * @return Boolean value
     */
    public static boolean getBoolean(JsonObject jsonObject, String key) {
        return getBoolean(jsonObject, key, false);
    }
    public static boolean getBoolean(JsonObject jsonObject, String key, boolean def) {
        if (!isEmpty(jsonObject) && !isEmpty(jsonObject.get(key))) {
            // A string value yields true only for "true" (ignoring case). Any other string yields
            // false rather than throwing.
            return jsonObject.get(key).getAsBoolean();
        } else {
            return def;
        }
    }

    /**
     * Read object from JSON object
     *
     * @param jsonObject
     *              JSON object to read
     * @param key
     *              Key to check from
     * @return Object value
     */
    public static JsonObject getObject(JsonObject jsonObject, String key) {
        if (!isEmpty(jsonObject) && !isEmpty(jsonObject.get(key))) {
            // A present value that is not an object throws. The fallback is a new detached object,
            // so writes to it do not reach jsonObject.
            return jsonObject.get(key).getAsJsonObject();
        } else {
            return new JsonObject();
        }
    }

    /**
     * Read array from JSON object
     *
     * @param jsonObject
     *              JSON object to read
     * @param key
     *              Key to check from
     * @return Array value
     */
    public static JsonArray getArray(JsonObject jsonObject, String key) {
        if (!isEmpty(jsonObject) && !isEmpty(jsonObject.get(key))) {
            // A present value that is not an array throws. The fallback is a new detached array.
            return jsonObject.get(key).getAsJsonArray();
        } else {
            return new JsonArray();
        }
    }

    /**
     * Convert list of strings to JSON array
     *
     * @param strings
     *              List of strings
     * @return JSON array
     */
    public static JsonArray parseListOfStrings(List<String> strings) {
        JsonArray jsonArray = new JsonArray();
        // strings must not be null. Null elements are added as JSON null.
        for (String string: strings) {
            jsonArray.add(string);
        }
        return jsonArray;
    }

}
