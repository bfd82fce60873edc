/*
 * Models a credits block listing contributors and dated credit entries, converted both ways
 * between JSON and objects. deserialize walks the "contributors" and "credit_dates" arrays and
 * builds each entry with the nested Contributor or CreditDate reader. serialize goes the other way
 * through the shared Gson instance. Unlike most content types here, deserialize never calls
 * ContentApi.deserialize, so base fields other than contentType are not read from the JSON.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ContributorsApi extends ContentApi {
    public static final String TAG = "ContributorsApi";

    public List<Contributor> contributors;

    @SerializedName("credit_dates")
    public List<CreditDate> creditDates;

    public static ContributorsApi deserialize(JsonObject json) {
        final ContributorsApi model = new ContributorsApi();
        // The content type is fixed here rather than read from the JSON, and serialize writes the
        // same literal back.
        model.contentType = "credits";

        model.contributors = new ArrayList<>();
        // Each element is cast straight to JsonObject, so any element that is not an object fails
        // with a ClassCastException.
        for (JsonElement contributorElement : JsonHelper.getArray(json, "contributors")) {
            model.contributors.add(Contributor.deserialize((JsonObject) contributorElement));
        }

        model.creditDates = new ArrayList<>();
        for (JsonElement creditDateElement : JsonHelper.getArray(json, "credit_dates")) {
            model.creditDates.add(CreditDate.deserialize((JsonObject) creditDateElement));
        }

        return model;
    }

    public static JsonObject serialize(final ContributorsApi entity) {
        final JsonObject json = new JsonObject();
        json.addProperty("content_type", "credits");

        // Gson turns a null list into JsonNull, and the check then leaves the key out rather than
        // writing an explicit null; an empty list still becomes [] and is written.
        final JsonElement contributorsJson = sGson.toJsonTree(entity.contributors);
        if (!contributorsJson.isJsonNull()) {
            json.add("contributors", contributorsJson);
        }

        final JsonElement creditsJson = sGson.toJsonTree(entity.creditDates);
        if (!creditsJson.isJsonNull()) {
            json.add("credit_dates", creditsJson);
        }

        return json;
    }

    public static class Contributor {
        public String name;
        public String label;
        @SerializedName("profile_url")
        public String profileUrl;
        public List<ContentLink> links;
        public ContentImageSet images;

        public static Contributor deserialize(JsonObject json) {
            final Contributor contributor = new Contributor();
            contributor.name = JsonHelper.getString(json, "name");
            contributor.label = JsonHelper.getString(json, "label");
            contributor.profileUrl = JsonHelper.getString(json, "profile_url");

            // Link order follows the JSON array.
            contributor.links = new ArrayList<>();
            for (JsonElement profileElement : JsonHelper.getArray(json, "links")) {
                contributor.links.add(ContentLink.deserialize((JsonObject) profileElement));
            }

            // images starts as an empty set, so it is non-null even when the key is absent or JSON
            // null; otherwise the parsed set replaces it.
            contributor.images = new ContentImageSet();
            if (!JsonHelper.isNullOrJsonNull(json.get("images"))) {
                contributor.images = ContentImageSet.deserialize(json.get("images").getAsJsonObject());
            }
            return contributor;
        }
    }

    public static class CreditDate {
        public String date;
        public String label;

        /**
         * Both fields stay plain strings; the date is not parsed.
         */
        public static CreditDate deserialize(JsonObject json) {
            final CreditDate creditDate = new CreditDate();
            creditDate.date = JsonHelper.getString(json, "date");
            creditDate.label = JsonHelper.getString(json, "label");
            return creditDate;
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
