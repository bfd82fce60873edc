/*
 * Turns content API JSON into typed content models and holds the fields and helpers shared by
 * every content type. ContentDeserializer reads "content_type" and hands the element to the
 * matching subtype's deserializer. The static deserialize fills the shared fields into an instance
 * that the caller supplies, building ContentItem entries along the way. Each ContentItem switches
 * again on its own "content_type" to build its nested content object, so a tree of content can be
 * parsed from one response. Nested classes hold images (raw JSON size maps filled by reflection),
 * analytics counters, paging metadata and small records. The image helpers pick regular or small
 * URLs from AppConfig's screen density and tablet flag.
 */
package com.ralmetec.dailycuriosity.model.client;

import android.util.Log;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("unused")
public abstract class ContentApi implements Comparable<ContentApi> {
    /**
     * One Gson instance shared by this class and its subclasses; Gson instances are thread-safe,
     * so a single instance can serve every call.
     */
    protected final static Gson sGson = new Gson();
    public final static String TAG = "ContentApi";

    public final static String DEFAULT_IMAGE_URL = "";

    /**
     * These strings are the "content_type" values matched in the switch statements below and by
     * isType; a constant's name does not always match its wire value, as TYPE_CONTRIBUTOR shows.
     */
    public final static String TYPE_TOPIC = "topic";
    public final static String TYPE_VIDEO = "video";
    public final static String TYPE_TAG = "tag";
    public final static String TYPE_DISCOVER = "discover";
    public final static String TYPE_CONTENT_GROUP = "content_group";
    public final static String TYPE_DIGEST = "digest";
    public final static String TYPE_CONTENT_GROUP_DIGEST = "content_group_digest";
    public final static String TYPE_CONTRIBUTOR = "credits";
    public final static String TYPE_EXPERT_INTERVIEW = "expert_interview";

    /**
     * Embedded types are only matched by ContentItem.deserialize, so they are parsed as entries
     * inside a content object; of this group, only the ad types are also accepted at top level by
     * ContentDeserializer.
     */
    public final static String TYPE_EMBED_TEXT = "embedded_text";
    public final static String TYPE_EMBED_GRAPHIC = "embedded_graphic";
    public final static String TYPE_EMBED_WEBVIEW = "webview";
    public final static String TYPE_EMBED_AD = "dfp_ad";
    public final static String TYPE_EMBED_SECTION = "embedded_section";
    public final static String TYPE_EMBED_TOPICS = "embedded_related_topics";
    public final static String TYPE_EMBED_VIDEOS = "embedded_related_videos";
    public final static String TYPE_EMBED_PROMOTED    = "promoted_topic";
    public final static String TYPE_NATIVO_AD = "nativo_ad";
    public final static String TYPE_MELSADEX_AD = "melsadex_ad";
    public final static String TYPE_NATIVO_SM_AD = "nativo_sm_ad";
    public final static String TYPE_ZERGNET_AD = "zergnet_ad";
    
    public final static String TYPE_PLACEHOLDER_MEME = "meme_image";
    public final static String TYPE_PLACEHOLDER_DESCRIPTION = "description";


    // Content object fields that are common to all content types;
    public String id;
    public String slug;
    @SerializedName("content_type")
    public String contentType;
    public String title;
    public String subtitle;
    @SerializedName("description_html")
    public String description;
    /**
     * Never null after deserialize: an absent or JSON-null "images" leaves an empty set whose
     * image fields are all null.
     */
    public ContentImageSet images;
    /**
     * Any non-null value counts as featured in isFeatured.
     */
    @SerializedName("featured_date")
    public String featuredDate;
    @SerializedName("a9_id")
    public String a9Id;
    public ContentAnalytics analytics;
    
    /**
     * Null when the JSON has no campaign; hasCampaign tests exactly this.
     */
    public CampaignApi campaign;

    /**
     * After deserialize this is a list, possibly empty, except in topics and videos nested inside
     * a ContentItem, where it is reset to null.
     */
    @SerializedName("content_items")
    public List<ContentItem> contentItems;
    /**
     * After deserialize the list is sorted by tag id, which makes its first element the preferred
     * tag.
     */
    public List<TagApi> tags;

    /**
     * Deserializes the fields common to all content types into the given instance
     *
     * @param content    -- content element
     * @param topicApi -- instance to populate
     * @return the populated instance
     */
    public static ContentApi deserialize (JsonElement content, ContentApi topicApi) {
        // Anything but a JSON object is rejected. For example, a JsonArray gives "Unexpected JSON
        // type: JsonArray", and null gives "Unexpected JSON type: null".
        if (content == null || !content.isJsonObject()) {
            throw new JsonParseException("Unexpected JSON type: " + (content != null ? content.getClass().getSimpleName() : content));
        }

        JsonObject object = content.getAsJsonObject();
        topicApi.id = JsonHelper.getString(object, "id");
        topicApi.a9Id = JsonHelper.getString(object, "a9_id");
        topicApi.contentType = JsonHelper.getString(object, "content_type");
        topicApi.slug = JsonHelper.getString(object, "slug");
        topicApi.title = JsonHelper.getString(object, "title");
        topicApi.subtitle = JsonHelper.getString(object, "subtitle");
        topicApi.description = JsonHelper.getString(object, "description_html");
        topicApi.featuredDate  = JsonHelper.getString(object, "featured_date");
        // Analytics is always replaced by a new ContentAnalytics, whether or not the response has
        // an "analytics" key.
        topicApi.analytics = ContentAnalytics.deserialize(JsonHelper.getObject(object, "analytics"));

        // Set to an empty set first so callers can dereference images without a null check. A
        // present "images" value must be an object, or getAsJsonObject throws.
        topicApi.images = new ContentImageSet();
        if (!JsonHelper.isNullOrJsonNull(object.get("images"))) {
            topicApi.images = ContentImageSet.deserialize(object.get("images").getAsJsonObject());
        }
        
        // Reset explicitly because the caller supplies the instance; a campaign left from earlier
        // data would otherwise stay when the new JSON has none.
        topicApi.campaign = null;
        if (!JsonHelper.isNullOrJsonNull(object.get("campaign"))) {
            topicApi.campaign = CampaignApi.deserialize(object.get("campaign").getAsJsonObject());
        }

        // Deserialize our content items;
        topicApi.contentItems = new ArrayList<>();
        // Null entries in the array are skipped, and the others keep their response order; every
        // non-null entry must be a JSON object.
        if (!JsonHelper.isNullOrJsonNull(object.get("content_items"))) {
        	JsonArray contentItems = object.getAsJsonArray("content_items");
        	for (int i=0, z=contentItems.size(); i<z; i++) {
        		if (!JsonHelper.isNullOrJsonNull(contentItems.get(i)))
        			topicApi.contentItems.add(ContentItem.deserialize(contentItems.get(i).getAsJsonObject()));
        	}
        }

        // Deserialize our tags;
        topicApi.tags = new ArrayList<>();
        // Unlike content items, every tag entry is passed on, so each one must be a JSON object.
        if (!JsonHelper.isNullOrJsonNull(object.get("tags"))) {
        	JsonArray contentTags = object.getAsJsonArray("tags");
        	for (int i = 0, z = contentTags.size(); i<z; i++) {
        		topicApi.tags.add(TagApi.sTagDeserializer.deserialize(contentTags.get(i).getAsJsonObject(), null, null));
        	}
            // ensure consistent order for tags by id;
            Collections.sort(topicApi.tags, new Comparator<TagApi>() {
                @Override
                public int compare(TagApi lhs, TagApi rhs) {
                    // Tag ids are compared as strings, not numbers. For example, ids "12" and "3"
                    // sort as "12" then "3", so "12" becomes the preferred tag. Every tag id must
                    // be non-null.
                    return lhs.id.compareTo(rhs.id);
                }
            });
        }

        return topicApi;
    }

    /**
     * Returns content type;
     * @return prepared content type;
     */
    public String getType() {
        return this.contentType;
    }

    public abstract String getLink();
    public abstract String getShareImageUrl();
    public abstract String getThumbnailUrl();

    /**
     * Checks type against provided type;
     * @param type -- type value(constants) to check;
     * @return true if object type equals the provided type;
     */
    public boolean isType(String type) {
        // contentType must be non-null; a null argument just returns false.
        return contentType.equals(type);
    }

    public boolean isFeatured() {
        return featuredDate != null;
    }
    
    public boolean hasCampaign() {
        return campaign != null;
    }


    /**
     * Returns content object id;
     * @return prepared id;
     */
    public String getId() {
        return this.id;
    }

    /**
     * Returns content object slug;
     * @return prepared slug;
     */
    public String getSlug() {
        return this.slug;
    }

    /**
     * Returns content object title;
     * @return prepared title;
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Returns content object sub-title;
     * @return prepared sub-title;
     */
    public String getSubTitle() {
        return this.subtitle;
    }

    /**
     * Returns content object description;
     * @return prepared description;
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns content object preferred tag
     * @return preferred tag that should be used
     */
    public TagApi getPreferredTag() {
        // Because deserialize sorts by id, this is the tag with the smallest id string, or null
        // when there are no tags.
        return tags!= null && !tags.isEmpty() ? tags.get(0) : null;
    }

    public String getPreferredTagLabel() {
        // Hyphens become spaces in the label; for example, "deep-sea" becomes "deep sea".
        return tags!= null && !tags.isEmpty() ? tags.get(0).getLabel().replaceAll("-", " ") : null;
    }

    public String getPreferredTagName() {
        return tags!= null && !tags.isEmpty() ? tags.get(0).name : null;
    }

    public List<ContentItem> getContentItems () {
        // Never returns null, so callers can iterate even on nested topics and videos whose item
        // list was cleared.
        return contentItems != null ? contentItems : Collections.<ContentItem>emptyList();
    }

    /**
     * We can navigate to any object in content items received from api;
     * @param pos position in content items array;
     * @return a valid instance of ContentItem or null if position was invalid;
     */
    public ContentItem getContentItemAtPosition (int pos) {
        // Reads the field directly, so contentItems must be non-null here. With three items,
        // positions 0 to 2 are returned and 3 or -1 gives null.
        if (pos < 0 || pos >= contentItems.size()) {
            return null;
        }

        return contentItems.get(pos);
    }

    /**
     * Return content items of the given type;
     * @param type -- content type to match;
     * @return list of content items matching search criterion or empty list;
     */
    public List<ContentItem> getContentItemsByType (String type) {
        // Builds a new list on each call and keeps response order. Every item's contentType must
        // be non-null, since equals is called on it.
        List<ContentItem> results = new ArrayList<>();
        for (ContentItem item : contentItems) {
            if (item.contentType.equals(type)) {
                results.add(item);
            }
        }

        return results;
    }
    
    public List<TagApi> getTags () {
    	// Returns the stored list itself, which may be null, so changes made by callers affect
    	// this object.
    	return tags;
    }

    /**
     * Chooses between the regular and the small image url, not forcing small mode;
     *
     * @param size      -- regular image url
     * @param smallSize -- small image url
     * @return the image url
     */
    protected String determineImageSize (String size, String smallSize) {
        // Passes smallMode as false, so the device density and tablet flag alone decide.
        return determineImageSize(size, smallSize, false);
    }

    /**
     * Determines image size which will be used for small mode
     *
     * @param size      -- required image size to use
     * @param smallSize -- smallest size allowed
     * @param smallMode -- if true then the smallest size will be used
     * @return the image url
     */
    protected String determineImageSize(final String size, final String smallSize, final boolean smallMode) {
        // The small url is used when it is forced, or at 320 dpi or less on a phone. For example,
        // densityDpi 320 gives the small url and 321 gives the regular one. On a tablet, the
        // regular url is used unless smallMode is set.
        if (smallMode || (AppConfig.densityDpi <= 320 && !AppConfig.isTablet)) {
            return smallSize;
        } else {
            return size;
        }
    }

    @Override
    public int compareTo(ContentApi another) {
        // Orders content by id string; both ids must be non-null.
        return getId().compareTo(another.getId());
    }

    /**
     * Deserializes json element into ContentApi object
     */
    public static class ContentDeserializer implements JsonDeserializer<ContentApi> {
        /**
         * Registered with Gson for ContentApi, this deserializer chooses the concrete subclass
         * from "content_type" and returns null for any type it does not list.
         */
        @Override
        public ContentApi deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {

            // The cast requires a JSON object. The switch also needs "content_type" to be present,
            // because switching on a null String throws NullPointerException.
            String contentType = JsonHelper.getString((JsonObject) element, "content_type");
            ContentApi instance = null;

            switch (contentType) {
                case ContentApi.TYPE_TOPIC:
                    instance = TopicApi.sTopicDeserializer.deserialize(element, type, context);
                    break;
                case ContentApi.TYPE_DIGEST:
                    instance = DigestApi.sDigestDeserializer.deserialize(element, type, context);
                    break;
                case ContentApi.TYPE_VIDEO:
                    instance = VideoApi.sVideoDeserializer.deserialize(element, type, context);
                    break;
                case ContentApi.TYPE_TAG:
                    instance = TagApi.sTagDeserializer.deserialize(element, type, context);
                    break;
                case ContentApi.TYPE_CONTENT_GROUP:
                    instance = ContentGroupApi.sContentGroupDeserializer.deserialize(element, type, context);
                    break;
                case ContentApi.TYPE_DISCOVER:
                    instance = FeedApi.sFeedDeserializer.deserialize(element, type, context);
                    break;
                case ContentApi.TYPE_EMBED_AD:
                    instance = EmbeddedAdApi.deserialize(element.getAsJsonObject());
                    break;
                case ContentApi.TYPE_NATIVO_AD:
                    // The same ad deserializer serves both ad type strings; only the second
                    // argument ("default" here, "small" below) differs.
                    instance = NativoAdApi.deserialize(element.getAsJsonObject(), "default");
                    break;
                case ContentApi.TYPE_MELSADEX_AD:
                    instance = MelsadexAdApi.deserialize(element.getAsJsonObject());
                    break;
                case ContentApi.TYPE_NATIVO_SM_AD:
                    instance = NativoAdApi.deserialize(element.getAsJsonObject(), "small");
                    break;
                case ContentApi.TYPE_ZERGNET_AD:
                    instance = ZergnetAdApi.deserialize(element.getAsJsonObject());
                    break;
                
                // Unless we handle the types above, ignore the result;
                default:
                    // Unlisted types, including the embedded ones, are only logged at debug level,
                    // so callers receive null and must handle it.
                    Log.d(TAG, "ContentDeserializer: type=" + contentType);
                    break;
            }

            return instance;
        }
    }

    /**
     * One entry of a content object's "content_items" array: its own title, subtitle and links,
     * plus an optional nested content object. unique_id and iso_date are not read by deserialize,
     * but ContentItemAdapter writes them.
     */
    static public class ContentItem {
        public long unique_id;
        public String id;
        @SerializedName("content_id")
        public String contentId;
        @SerializedName("content_type")
        public String contentType;
        public String timestamp;
        public String iso_date;
        @SerializedName("section_title")
        public String sectionTitle;
        public String title;
        @SerializedName("title_url")
        public String titleUrl;
        public String subtitle;
        @SerializedName("subtitle_url")
        public String subtitleUrl;
        /**
         * Null when the JSON has no "content" or its type matches no case in deserialize.
         */
        public ContentApi content;

        /**
         * Retrieve a title for the content item; If item does not define a title, then the title of
         * the object is returned.
         *
         * @return item title, content title or null
         */
        public String getTitle () {
            // The item's own title wins. For example, with title null and content titled "Oceans",
            // the result is "Oceans"; with both null, it is null.
            return title != null ? title : content != null ? content.getTitle() : null;
        }

        /**
         * Retrieve a subtitle for the content object; If not defined, the subtitle of the content
         * is returned.
         *
         * @return item subtitle, content subtitle or null
         */
        public String getSubTitle () {
            return subtitle != null ? subtitle : content != null ? content.getSubTitle() : null;
        }

        /**
         * Deserializes json object into ContentItem object;
         * @param element -- content item json
         * @return deserialized content item
         */
        public static ContentItem deserialize(JsonObject element) {
            ContentItem item = new ContentItem();

            // Read before the switch, which runs only when "content" is present, so a missing type
            // can only throw in that case.
            final String contentType = JsonHelper.getString(element, "content_type");

            if (!JsonHelper.isNullOrJsonNull(element.get("content"))) {
                JsonElement contentElement = element.get("content");
                // There is no default case: for types not listed here, such as
                // TYPE_CONTENT_GROUP_DIGEST, content stays null.
                switch (contentType) {
                    case TYPE_TOPIC:
                        item.content = TopicApi.sTopicDeserializer.deserialize(contentElement, null, null);
                        // A nested topic or video drops its own item list after parsing, so its
                        // getContentItems returns an empty list.
                        item.content.contentItems = null;
                        break;
                    case TYPE_VIDEO:
                        item.content = VideoApi.sVideoDeserializer.deserialize(contentElement, null, null);
                        item.content.contentItems = null;
                        break;
                    case TYPE_DIGEST:
                        item.content = DigestApi.sDigestDeserializer.deserialize(contentElement, null, null);
                        break;
                    case TYPE_TAG:
                        item.content = TagApi.sTagDeserializer.deserialize(contentElement, null, null);
                        break;
                    case TYPE_DISCOVER:
                        item.content = FeedApi.sFeedDeserializer.deserialize(contentElement, null, null);
                        break;
                    case TYPE_EMBED_TEXT:
                        item.content = EmbeddedTextApi.deserialize(contentElement.getAsJsonObject());
                        break;
                    case TYPE_EMBED_AD:
                        item.content = EmbeddedAdApi.deserialize(contentElement.getAsJsonObject());
                        break;
                    case TYPE_NATIVO_AD:
                        item.content = NativoAdApi.deserialize(contentElement.getAsJsonObject(), "default");
                        break;
                    case TYPE_NATIVO_SM_AD:
                        item.content = NativoAdApi.deserialize(contentElement.getAsJsonObject(), "small");
                        break;
                    case TYPE_ZERGNET_AD:
                        item.content = ZergnetAdApi.deserialize(contentElement.getAsJsonObject());
                        break;
                    case TYPE_EMBED_SECTION:
                        // Sections use the same text model and parser as embedded text, so both
                        // appear as EmbeddedTextApi.
                        item.content = EmbeddedTextApi.deserialize(contentElement.getAsJsonObject());
                        break;
                    case TYPE_EMBED_GRAPHIC:
                        item.content = EmbeddedGraphicApi.deserialize(contentElement.getAsJsonObject());
                        break;
                    case TYPE_EMBED_WEBVIEW:
                        item.content = EmbeddedWebViewApi.deserialize(contentElement.getAsJsonObject());
                        break;
                    case TYPE_EMBED_VIDEOS:
                        item.content = EmbeddedRelatedVideos.deserialize(contentElement.getAsJsonObject());
                        break;
                    case TYPE_EMBED_TOPICS:
                        item.content = EmbeddedRelatedTopics.deserialize(contentElement.getAsJsonObject());
                        break;
                    case TYPE_EMBED_PROMOTED:
                        // Promoted topics are parsed as topics but, unlike TYPE_TOPIC, keep their
                        // nested item list.
                        item.content = TopicApi.sTopicDeserializer.deserialize(contentElement, null, null);
                        break;
                    case TYPE_EXPERT_INTERVIEW:
                        item.content = ExpertInterviewApi.sExpertInterviewDeserializer.deserialize(contentElement, null, null);
                        break;
                    case TYPE_CONTRIBUTOR:
                        item.content = ContributorsApi.deserialize(contentElement.getAsJsonObject());
                        break;
                    case TYPE_CONTENT_GROUP:
                        item.content = ContentGroupApi.sContentGroupDeserializer.deserialize(contentElement, null, null);
                        break;
                }
            }

            // The item's own fields are read after the nested content and are independent of it;
            // contentType reuses the value read above.
            item.id = JsonHelper.getString(element, "id");
            item.contentId = JsonHelper.getString(element, "content_id");
            item.contentType = contentType;
            item.sectionTitle = JsonHelper.getString(element, "section_title");

            item.title = JsonHelper.getString(element, "title");
            item.titleUrl = JsonHelper.getString(element, "title_url");
            item.subtitle = JsonHelper.getString(element, "subtitle");
            item.subtitleUrl = JsonHelper.getString(element, "subtitle_url");
            item.timestamp = JsonHelper.getString(element, "timestamp");

            return item;
        }

        /**
         * Used to serialize ContentItem into json
         */
        static public class ContentItemAdapter implements JsonSerializer<ContentItem> {

            @Override
            public JsonElement serialize(ContentItem src, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject object = new JsonObject();
                object.addProperty("timestamp", src.timestamp);
                object.addProperty("section_title", src.sectionTitle);
                object.addProperty("title", src.title);
                object.addProperty("title_url", src.titleUrl);
                object.addProperty("subtitle", src.subtitle);
                object.addProperty("subtitle_url", src.subtitleUrl);
                object.addProperty("content_type", src.contentType);
                object.addProperty("content_id", src.contentId);
                object.addProperty("id", src.id);
                object.addProperty("iso_date", src.iso_date);
                object.addProperty("unique_id", src.unique_id);

                // Only these six types write their content; for any other type, content stays null
                // and JsonObject.add stores JSON null. A round trip therefore keeps nested content
                // only for these types, and each cast needs the content's class to match its type.
                if (src.content != null) {
                    JsonObject content = null;
                    switch(src.contentType) {
                        case TYPE_TOPIC:
                            content = TopicApi.serialize((TopicApi) src.content);
                            break;
                        case TYPE_TAG:
                            content = TagApi.serialize((TagApi) src.content);
                            break;
                        case TYPE_EMBED_TEXT:
                            content = EmbeddedTextApi.serialize((EmbeddedTextApi) src.content);
                            break;
                        case TYPE_EMBED_SECTION:
                            content = EmbeddedTextApi.serialize((EmbeddedTextApi) src.content);
                            break;
                        case TYPE_EMBED_GRAPHIC:
                            content = EmbeddedGraphicApi.serialize((EmbeddedGraphicApi) src.content);
                            break;
                        case TYPE_CONTRIBUTOR:
                            content = ContributorsApi.serialize((ContributorsApi) src.content);
                            break;
                    }
                    object.add("content", content);
                }
                return object;
            }

        }
    }

    /**
     * Contains all available image types as defined by the API response; After deserializing a new
     * ContentImageSet each ContentImage object will be populated -- if the image does not define
     * that type then the result will be null;
     */
    static public class ContentImageSet {
        /**
         * Field names double as JSON keys, because deserialize reflects over them; renaming a
         * field changes which key is read.
         */
        public ContentImage hero;
        public ContentImage landscape;
        public ContentImage portrait;
        public ContentImage square;
        public ContentImage thumbnail;
        public ContentImage logo;
        public ContentImage meme;
        public ContentImage avatar;
        public ContentImage app;

        /**
         * Deserializes ContentImageSet from JSON by reflecting over its fields; If an image object
         * does not exist it's value will be null; Initializes available images in set
         * @param object -- json object;
         * @return initialized ContentImageSet
         */
        public static ContentImageSet deserialize (JsonObject object) {

            ContentImageSet set = new ContentImageSet();
            // getDeclaredFields returns only this class's own fields, and they are public, so
            // Field.set works without setAccessible.
            Field[] fields = ContentImageSet.class.getDeclaredFields();

            for (Field field : fields) {
                // skip compiler-generated fields;
                if (field.isSynthetic()) continue;

                String name = field.getName();

                try {
                    ContentImage image = null;
                    // A missing, null or non-object entry leaves the field null. An object entry
                    // always gets a ContentImage, even if it is empty.
                    if (!JsonHelper.isNullOrJsonNull(object.get(name)) && object.get(name).isJsonObject()) {
                        JsonObject imageObject = object.get(name).getAsJsonObject();
                        image = new ContentImage();
                        image.textPlain = JsonHelper.getString(imageObject, "text_plain");
                        if (imageObject.has("types") && !imageObject.get("types").isJsonNull()) {
                            image.types = ContentImageTypes.deserialize(imageObject.get("types").getAsJsonObject());
                        } else {
                            // An absent "types" key still gives a non-null ContentImageTypes over
                            // an empty object, so getType on this image returns null instead of
                            // throwing.
                            image.types = ContentImageTypes.deserialize(new JsonObject());
                        }
                    }

                    // Called for every field, including when image is null, so each field is
                    // assigned explicitly.
                    field.set(set, image);

                } catch (IllegalAccessException e) {
                    // On failure, the field keeps its default null and the loop goes on with the
                    // next field.
                    Log.e("ContentImageSet", "deserialize: cannot set: " + name, e);
                }
            }

            return set;
        }
    }


    /**
     * Content typed image; Returns null if type is not initialized;
     */
    static public class ContentImage {
        @SerializedName("text_plain")
        public String textPlain;
        public ContentImageTypes types;

        public static class ContentImageAdapter implements JsonSerializer<ContentImage> {

            @Override
            public JsonElement serialize(ContentImage src, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject result = new JsonObject();
                // Writes the raw types map back unchanged; types must be non-null, which
                // deserialize ensures for every image it builds.
                result.add("types", src.types.types);
                result.addProperty("text_plain", src.textPlain);
                return result;
            }
        }

        /**
         * Retrieve image by type;
         * @param type -- image type
         * @return size to url mapping for the type or null
         */
        public JsonObject getType (String type) {
            // Delegates to types, which is non-null for any image built by
            // ContentImageSet.deserialize.
            return types.getSizesForType(type);
        }

        /**
         * Retrieve image size for type;
         *
         * @param type -- image type
         * @param size -- size key
         * @return image url or null
         */
        public String getSizeForType (String type, String size) {
            return types.getSizeForType(type, size);
        }
    }

    /**
     * Contains content image types; e.g. hero, landscape, etc;
     */
    static public class ContentImageTypes {
        public JsonObject types;

        /**
         * Initializes content types from json object; Types is a map which contains type name
         * as the key and the rest(url components) as the value;
         *
         * @param object json object we need to initialize from
         * @return content image types
         */
        public static ContentImageTypes deserialize (JsonObject object) {
            ContentImageTypes types = new ContentImageTypes();
            // Keeps the given JsonObject itself, so later changes to that object show through in
            // lookups.
            types.types = object;

            return types;
        }

        /**
         * Retrieve sizes and url mapping for type;
         *
         * @param type -- e.g. hero, landscape;
         * @return json for specific type; containing key=>value mapping for available sizes;
         */
        public JsonObject getSizesForType (String type) {

            // Unwraps an optional "urls" level. For example, {"hero":{"urls":{"large":"u"}}} gives
            // {"large":"u"} for "hero". Without "urls", the type object itself is returned. The
            // entry for the type must be a JSON object.
            if (!JsonHelper.isNullOrJsonNull(types.get(type))) {
                JsonObject json = types.get(type).getAsJsonObject();
                if (!JsonHelper.isNullOrJsonNull(json.get("urls"))) {
                    json = json.get("urls").getAsJsonObject();
                }
                return json;
            }

            return null;
        }

        /**
         * Retrieve image url by type and size;
         * @param type -- image type
         * @param size -- size key
         * @return image url or null
         */
        public String getSizeForType (String type, String size) {
            JsonObject sizes = getSizesForType(type);
            if (sizes != null && sizes.has(size)) {
                // Strips every backslash from the URL, so a\/b becomes a/b. The size value must be
                // a JSON primitive for getAsString.
                return sizes.get(size).getAsString().replace("\\", "");
            }

            return null;
        }
    }

    static public class ContentAnalytics {
        public ContentAnalyticsHolder internal;
        public ContentAnalyticsHolder youtube;
        
        public static ContentAnalytics deserialize (JsonObject object) {
            ContentAnalytics stats = new ContentAnalytics();
            // Both holders are always built, whatever the input contains.
            stats.internal = ContentAnalyticsHolder.deserialize(JsonHelper.getObject(object, "internal"));
            stats.youtube = ContentAnalyticsHolder.deserialize(JsonHelper.getObject(object, "youtube"));
            return stats;
        }
    }

    static public class ContentAnalyticsHolder {
        public int shared;
        public int liked;
        public int disliked;
        public int visited;
        public int watched;

        /**
         * Fills the five counters one by one from the given object; values come from
         * JsonHelper.getInt.
         */
        public static ContentAnalyticsHolder deserialize (JsonObject object) {
            ContentAnalyticsHolder holder = new ContentAnalyticsHolder();
            holder.shared = JsonHelper.getInt(object,"shared");
            holder.liked = JsonHelper.getInt(object, "liked");
            holder.disliked = JsonHelper.getInt(object, "disliked");
            holder.visited = JsonHelper.getInt(object, "visited");
            holder.watched = JsonHelper.getInt(object, "watched");
            return holder;
        }
    }

    /**
     * Paging metadata for a content list response, read field by field.
     */
    static public class ContentMeta {
        public int count;
        public int total;
        public int limit;
        public int offset;

        @SerializedName("days_offset")
        public int daysOffset;

        public static ContentMeta deserialize (JsonObject object) {
            ContentMeta meta = new ContentMeta();
            meta.count = JsonHelper.getInt(object, "count");
            meta.total = JsonHelper.getInt(object, "total");
            meta.limit = JsonHelper.getInt(object, "limit");
            meta.offset = JsonHelper.getInt(object, "offset");
            meta.daysOffset = JsonHelper.getInt(object, "days_offset");
            return meta;
        }
    }

    /**
     * Has no manual deserializer; Gson fills it by reflection, mapping "total_count" to
     * totalCount.
     */
    static public class RecommendCountItem {
        public String id;
        @SerializedName("total_count")
        public int totalCount;
        public boolean liked;
    }

    static public class Provider {
        public String slug;
        public String title;
        public String url;

        @SerializedName("description_html")
        public String description;

        public List<ContentLink> links;

        public static Provider deserialize (JsonObject object) {
            Provider provider = new Provider();
            provider.slug = JsonHelper.getString(object, "slug");
            provider.title = JsonHelper.getString(object, "title");
            provider.url = JsonHelper.getString(object, "url");
            provider.description = JsonHelper.getString(object, "description_html");

            // Never null after deserialize; each "links" entry must be a JSON object.
            provider.links = new ArrayList<>();
            if (!JsonHelper.isNullOrJsonNull(object.get("links"))) {
                JsonArray array = object.get("links").getAsJsonArray();
                for (int i=0,z=array.size(); i<z; i++) {
                    provider.links.add(ContentLink.deserialize(array.get(i).getAsJsonObject()));
                }
            }

            return provider;
        }
    }

    static public class FollowingItem {
        public String id;
        public boolean followed;

        @SerializedName("total_count")
        public int totalCount;
    }

    static public class RecommendItem {
        final public static String DEFAULT_RECOMMEND_ITEM_IMAGE_URL = "";

        public String id;
        public String type;
        public String slug;
        public String title;

        @SerializedName("image_url")
        public String imageUrl;

        @SerializedName("image_url_2x")
        public String imageUrl2x;

        public String getImageUrl () {
            // The 2x URL is chosen at 320 dpi or more. For example, 320 gives imageUrl2x and 319
            // gives imageUrl. This threshold is inclusive in the opposite direction from
            // determineImageSize.
            return AppConfig.densityDpi >= 320 ? getRetinaImageUrl() : getLowImageUrl();
        }

        public String getRetinaImageUrl () {
            // A null URL falls back to the class default; otherwise, backslashes are removed.
            return imageUrl2x != null ? imageUrl2x.replace("\\", "") : DEFAULT_RECOMMEND_ITEM_IMAGE_URL;
        }

        public String getLowImageUrl () {
            return imageUrl != null ? imageUrl.replace("\\", "") : DEFAULT_RECOMMEND_ITEM_IMAGE_URL;
        }

    }

    static public class TrendingItem {
        public String id;
        public String type;
        public String slug;

        @SerializedName("thumbor_meme_image_300x300")
        public String imageUrl;

        public String getImageUrl () {
            // Both branches return the same backslash-stripped imageUrl, which must be non-null.
            return AppConfig.densityDpi >= 320 ? getRetinaImageUrl() : getLowImageUrl();
        }

        public String getRetinaImageUrl () {
            return imageUrl.replace("\\", "");
        }

        public String getLowImageUrl () {
            return imageUrl.replace("\\", "");
        }
    }

    static public class ContentLink {
        public String url;
        public String type;
        public String label;

        public static ContentLink deserialize (JsonObject object) {
            ContentLink link = new ContentLink();
            link.url = JsonHelper.getString(object, "url");
            link.type = JsonHelper.getString(object, "type");
            link.label = JsonHelper.getString(object, "label");
            return link;
        }
    }
    
    static public class Fact {
        public String fact;
        public float start;
        public String duration;
        public boolean published;
        
        public long getDuration () {
            // Parses the duration string as a double and truncates it toward zero, so "12.9" gives
            // 12. A null string throws NullPointerException, and a non-numeric one throws
            // NumberFormatException.
            return (long) Double.valueOf(duration).doubleValue();
        }
    }


    static public class Reference {
        public String title;
        public String url;
        public String publisher;

        /**
         * The JSON key "element" is read into type.
         */
        @SerializedName("element")
        public String type;
    }
}
