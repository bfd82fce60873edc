/*
 * Models an ad slot embedded in content: its unit id, one fixed size, a list of candidate sizes
 * and key-value targeting. deserialize first fills the shared fields through ContentApi. It then
 * turns the size arrays into integer lists and the targeting object into an Android Bundle of
 * strings and string lists. getBestSizeForWidth later picks a candidate against a width and falls
 * back to the fixed size when no candidates were parsed.
 */
package com.ralmetec.dailycuriosity.model.client;

import android.os.Bundle;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class EmbeddedAdApi extends ContentApi {
    public static final String TAG = "EmbeddedAdApi";

    @SerializedName("unit_id")
    public String unitId;
    public ArrayList<Integer> size;
    public ArrayList<ArrayList<Integer>> sizes;
    public Bundle targeting;

    public static EmbeddedAdApi deserialize(JsonObject json) {
        final EmbeddedAdApi model = new EmbeddedAdApi();
        deserialize(json, model);
        model.contentType = "dfp_ad";
        model.unitId = JsonHelper.getString(json, "unit_id");

        // [x,y]
        model.size = new ArrayList<>();
        final JsonArray sizeArray = JsonHelper.getArray(json, "size");
        // Only an exact pair is accepted; any other length leaves size empty rather than partly
        // filled.
        if (!JsonHelper.isNullOrJsonNull(sizeArray) && sizeArray.size() == 2) {
            model.size.add(sizeArray.get(0).getAsInt());
            model.size.add(sizeArray.get(1).getAsInt());
        }

        // [ [x,y], [x,y] ]
        model.sizes = new ArrayList<>();
        final JsonArray sizesArray = JsonHelper.getArray(json, "sizes");
        if (!JsonHelper.isNullOrJsonNull(sizesArray)) {
            for (JsonElement sizesElement : sizesArray) {
                // Entries that are not arrays or not exactly two long are dropped without notice,
                // so sizes holds only [width, height] pairs.
                if (sizesElement.isJsonArray() && sizesElement.getAsJsonArray().size() == 2) {
                    final JsonArray pair = sizesElement.getAsJsonArray();
                    // Anonymous ArrayList subclass whose instance initializer adds the two ints
                    // when it is built.
                    model.sizes.add(new ArrayList<Integer>(2) {{
                        add(pair.get(0).getAsInt());
                        add(pair.get(1).getAsInt());
                    }});
                }
            }
        }

        model.targeting = new Bundle();
        JsonObject targetingJson = JsonHelper.getObject(json, "targeting");
        // Array values become string lists with null elements dropped, and primitives become
        // single strings; nested objects and JSON nulls are skipped because they match neither
        // branch.
        for (Map.Entry<String, JsonElement> targetingEntry : targetingJson.entrySet()) {
            JsonElement targetingValue = targetingEntry.getValue();

            if (targetingValue.isJsonArray()) {
                ArrayList<String> strings = new ArrayList<>();

                JsonArray targetingJsonArray = targetingValue.getAsJsonArray();
                for (int i = 0, n = targetingJsonArray.size(); i < n; i++) {
                    if (!JsonHelper.isNullOrJsonNull(targetingJsonArray.get(i))) {
                        strings.add(targetingJsonArray.get(i).getAsString());
                    }
                }
                model.targeting.putStringArrayList(targetingEntry.getKey(), strings);
            } else if (targetingValue.isJsonPrimitive()) {
                model.targeting.putString(targetingEntry.getKey(), targetingValue.getAsString());
            }
        }

        return model;
    }

    public ArrayList<Integer> getBestSizeForWidth() {
        // The screen's short side from AppConfig is used as the width limit.
        return getBestSizeForWidth(AppConfig.screenShortSide);
    }

    /**
     * Returns the last size whose width is less than maxWidth, or the first size if none is.
     */
    public ArrayList<Integer> getBestSizeForWidth(int maxWidth) {
        // if sizes isn't set, then fallback to single size
        if (sizes == null || sizes.isEmpty()) {
            // This may be an empty list when the JSON size was missing or not a pair.
            return size;
        }

        // The scan keeps the last qualifying index in list order, not the largest width; e.g. with
        // [[320,50],[728,90],[300,250]] and maxWidth 400, index 2 ([300,250]) wins. A width equal
        // to maxWidth does not qualify.
        int n = sizes.size();
        int bestSizeIndex = 0;

        for (int i = 0; i < n; i++) {
            if (sizes.get(i).get(0) < maxWidth) {
                bestSizeIndex = i;
            }
        }

        return sizes.get(bestSizeIndex);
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

    @Override
    public String getDescription() {
        // The title stands in for the description.
        return title;
    }
}
