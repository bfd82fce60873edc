/*
 * Models an interview with an expert: the expert's profile plus a list of question-and-answer
 * entries. The Gson deserializer fills the shared content fields through ContentApi.deserialize
 * and builds the Expert by hand. It maps the "q_and_a" array onto the plain QuestionAndAnswer,
 * Question and Answer classes with the shared Gson instance and their @SerializedName keys. The
 * link uses the content id, and the thumbnail uses the avatar image.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ExpertInterviewApi extends ContentApi {
    public static final ExpertInterviewDeserializer sExpertInterviewDeserializer = new ExpertInterviewDeserializer();

    public Expert expert;

    @SerializedName("q_and_a")
    public QuestionAndAnswer[] qAndA;

    public static class ExpertInterviewDeserializer implements JsonDeserializer<ExpertInterviewApi> {
        @Override
        public ExpertInterviewApi deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            final ExpertInterviewApi model = new ExpertInterviewApi();
            // This is set before the shared reader runs, so any contentType that reader assigns
            // replaces this value.
            model.contentType = "expert_interview";
            ContentApi.deserialize(jsonElement, model);

            final JsonObject json = jsonElement.getAsJsonObject();
            // expert and qAndA stay null when their keys are absent or JSON null.
            if (!JsonHelper.isNullOrJsonNull(json.get("expert"))) {
                model.expert = Expert.deserialize(json.get("expert").getAsJsonObject());
            }

            if (!JsonHelper.isNullOrJsonNull(json.get("q_and_a"))) {
                // Reflection-based mapping: fields without @SerializedName, such as position and
                // published, must match their JSON keys exactly.
                model.qAndA = sGson.fromJson(json.get("q_and_a"), QuestionAndAnswer[].class);
            }

            return model;
        }
    }

    public static class Expert {
        public String description;
        public String title;
        public String email;

        @SerializedName("full_name")
        public String fullName;

        public String id;

        public List<ContentLink> links;

        public ContentImageSet images;

        public static Expert deserialize(JsonObject json) {
            final Expert model = new Expert();

            model.description = JsonHelper.getString(json, "description");
            model.title = JsonHelper.getString(json, "title");
            model.email = JsonHelper.getString(json, "email");
            model.fullName = JsonHelper.getString(json, "full_name");
            model.id = JsonHelper.getString(json, "id");

            // This requires an "images" object on the expert, since there is no absent-key branch
            // like the one guarding "expert" itself.
            model.images = ContentImageSet.deserialize(json.get("images").getAsJsonObject());

            model.links = new ArrayList<>();
            JsonArray links = JsonHelper.getArray(json, "links");

            // Each link element must be a JSON object; order follows the array.
            for (int i = 0, n = links.size(); i < n; i++) {
                model.links.add(ContentLink.deserialize(links.get(i).getAsJsonObject()));
            }

            return model;
        }
    }

    /**
     * Filled only by Gson reflection from the "q_and_a" entries; there is no hand-written reader.
     */
    public static class QuestionAndAnswer {
        public Answer answer;
        public String created;
        public String id;
        public String modified;
        public int position;
        public Question question;
        public boolean published;

        @SerializedName("published_date")
        public String publishedDate;
    }

    public static class Answer {
        public String id;

        @SerializedName("text_html")
        public String textHtml;
    }

    public static class Question {
        public String id;

        @SerializedName("submitted_by")
        public String submittedBy;

        @SerializedName("text_plain")
        public String textPlain;
    }

    @Override
    public String getLink() {
        // e.g. an id "42" gives the base URL followed by "/content/42".
        return AppConfig.getBaseUrl() + "/content/" + id;
    }

    @Override
    public String getThumbnailUrl() {
        // images must be non-null here; with no avatar the result is an empty string rather than
        // null.
        if (images.avatar != null) {
            return images.avatar.getSizeForType("standard", "150x150");
        }

        return "";
    }

    @Override
    public String getShareImageUrl() {
        // Sharing reuses the avatar URL, so it can also be an empty string.
        return getThumbnailUrl();
    }

}
