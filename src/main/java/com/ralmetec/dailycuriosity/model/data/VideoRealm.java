/*
 * Turns a video item from the API into a Realm record that holds only strings and a Date. Plain
 * values are copied field by field. Nested structures (provider, content items, campaign, images,
 * tags, facts) are each written as a JSON string by one shared Gson instance. The builder also
 * stamps the record with its creation time. Code that reads the JSON fields back must decode them
 * with the same types that were used to encode them.
 */
package com.ralmetec.dailycuriosity.model.data;

import com.ralmetec.dailycuriosity.model.client.CampaignApi;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

public class VideoRealm extends RealmObject {
    public static final int REALM_TTL = 30;

    /**
     * Static, so it is shared by all instances and is not a stored Realm column. The registered
     * adapter controls how each ContentApi.ContentImage inside an image set is written, in place
     * of Gson's default reflection.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ContentApi.ContentImage.class, new ContentApi.ContentImage.ContentImageAdapter())
            .create();

    /**
     * Realm keeps at most one stored row per id.
     */
    @PrimaryKey
    private String id;

    /**
     * Indexed for lookups by slug; unlike id, nothing here makes it unique.
     */
    @Index
    private String slug;

    private String a9Id;
    private String contentType;
    private String title;
    private String subtitle;
    private String description;
    private String featuredDate;
    private String mediaDuration;
    private String mediaId;
    private String mediaType;

    private String contentItems;    // Stored as json encoded string

    private String campaign;        // Stored as json encoded string

    private String images;          // Stored as json encoded string

    private String tags;            // Stored as json encoded string

    private String facts;           // Stored as json encoded string

    private String provider;        // Stored as json encoded string

    /**
     * Local creation time set by fromApi, not a value from the API.
     */
    private Date added;

    public VideoRealm() {
    }

    /**
     * Copies the scalar fields straight across, then encodes each nested field with an explicit
     * type so Gson writes it by that declared class. It finishes by stamping the current time.
     */
    public static VideoRealm fromApi(VideoApi item) {
        VideoRealm content = new VideoRealm();
        content.setId(item.id);
        content.setA9Id(item.a9Id);
        content.setSlug(item.slug);
        content.setContentType(item.contentType);
        content.setTitle(item.title);
        content.setSubTitle(item.subtitle);
        content.setDescription(item.description);
        // The asset setters write the media fields, so getMediaDuration, getMediaId and
        // getMediaType return what is set here.
        content.setAssetDuration(item.mediaDuration);
        content.setAssetId(item.mediaId);
        content.setAssetType(item.mediaType);
        content.setFeaturedDate(item.featuredDate);

        String providerJson = gson.toJson(item.provider, ContentApi.Provider.class);
        content.setProvider(providerJson);

        // The list is turned into an array and written with the array type, so the stored JSON is
        // a plain array; two items give "[{...},{...}]".
        String bucketsJson = gson.toJson(item.contentItems.toArray(), ContentApi.ContentItem[].class);
        content.setContentItems(bucketsJson);

        String campaignJson = gson.toJson(item.campaign, CampaignApi.class);
        content.setCampaign(campaignJson);

        String imagesJson = gson.toJson(item.images, ContentApi.ContentImageSet.class);
        content.setImages(imagesJson);

        String tagsJson = gson.toJson(item.tags.toArray(), TagApi[].class);
        content.setTags(tagsJson);

        // When facts are absent the field stays null rather than holding an empty array, so
        // readers must handle null.
        if (item.getFacts().isPresent()) {
            String factsJson = gson.toJson(item.getFacts().get().toArray(), ContentApi.Fact[].class);
            content.setFacts(factsJson);
        }

        // The time of a fresh Calendar instance is the current moment.
        Calendar cal = Calendar.getInstance();
        content.setAdded(cal.getTime());

        return content;
    }

    public String getId() {
        return id;
    }

    public String getA9Id() {
        return a9Id;
    }

    public String getContentType() {
        return contentType;
    }

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getMediaDuration() {
        return mediaDuration;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getFeaturedDate() {
        return featuredDate;
    }

    public String getContentItems() {
        return contentItems;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getImages() {
        return images;
    }

    public String getTags() {
        return tags;
    }

    public String getFacts() {
        return facts;
    }

    public String getProvider() {
        return provider;
    }

    public Date getAdded() {
        return added;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setA9Id(String a9Id) {
        this.a9Id = a9Id;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAssetDuration(String duration) {
        this.mediaDuration = duration;
    }

    public void setAssetId(String assetId) {
        this.mediaId = assetId;
    }

    public void setAssetType(String assetType) {
        this.mediaType = assetType;
    }

    public void setFeaturedDate(String date) {
        this.featuredDate = date;
    }

    public void setContentItems(String contentItems) {
        this.contentItems = contentItems;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setFacts(String facts) {
        this.facts = facts;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setAdded(Date added) {
        this.added = added;
    }
}
