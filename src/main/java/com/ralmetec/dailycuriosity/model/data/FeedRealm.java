/*
 * Stores one feed entry as a Realm row built from a FeedApi response. fromApi copies the scalar
 * fields, serializes content items, meta, campaign, image set and tags to JSON strings with the
 * shared Gson instance, and stamps the current time into added. There is no primary key, so
 * repeated conversions of the same entry give separate rows unless callers remove the old ones.
 * Readers must parse the JSON fields back with the types used here.
 */
package com.ralmetec.dailycuriosity.model.data;

import com.ralmetec.dailycuriosity.model.client.CampaignApi;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.FeedApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.annotations.Index;

import java.util.Calendar;
import java.util.Date;

public class FeedRealm extends RealmObject {

    public static final int REALM_TTL = 30;

    /**
     * Being static, this instance is not persisted. The adapter handles every ContentImage met
     * while writing the JSON fields.
     */
    private static final Gson gson = new GsonBuilder()
        .registerTypeAdapter(ContentApi.ContentImage.class, new ContentApi.ContentImage.ContentImageAdapter())
        .create();

    private String id;
    private String a9Id;

    /**
     * The index speeds up queries on slug. It does not make slug unique.
     */
    @Index
    private String slug;

    private String contentType;
    private String title;
    private String subtitle;
    private String description;
    private String featuredDate;

    /**
     * These five fields hold JSON text, for example meta written as a ContentApi.ContentMeta.
     */
    private String contentItems;
    private String meta;
    private String campaign;
    private String images;
    private String tags;

    private Date added;

    /**
     * feed.contentItems and feed.tags must be non-null, because toArray is called on them.
     */
    public static FeedRealm fromApi(FeedApi feed, String isoDate){
        FeedRealm feedRealm = new FeedRealm();
        feedRealm.setId(feed.id);
        feedRealm.setA9Id(feed.a9Id);
        feedRealm.setSlug(feed.slug);
        feedRealm.setContentType(feed.contentType);
        feedRealm.setTitle(feed.title);
        // subtitle has no setter, so the field is assigned directly.
        feedRealm.subtitle = feed.subtitle;
        feedRealm.setDescription(feed.description);
        feedRealm.setFeaturedDate(feed.featuredDate);
        // The array type makes Gson serialize each element as a ContentItem rather than as Object.
        feedRealm.setContentItems(gson.toJson(feed.contentItems.toArray(), ContentApi.ContentItem[].class));
        feedRealm.setMeta(gson.toJson(feed.meta, ContentApi.ContentMeta.class));
        feedRealm.setCampaign(gson.toJson(feed.campaign, CampaignApi.class));
        feedRealm.setImages(gson.toJson(feed.images, ContentApi.ContentImageSet.class));
        feedRealm.setTags(gson.toJson(feed.tags.toArray(), TagApi[].class));
        // This records when the conversion ran, not any date from the feed.
        feedRealm.setAdded(Calendar.getInstance().getTime());
        return feedRealm;
    }

    /**
     * Realm requires a public no-argument constructor.
     */
    public FeedRealm() {
    }

    public String getId() {
        return id;
    }

    public String getA9Id() {
        return a9Id;
    }

    public String getSlug() {
        return slug;
    }

    public String getContentType() {
        return contentType;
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

    public String getContentItems() {
        return contentItems;
    }

    public String getMeta() {
        return meta;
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

    public String getFeaturedDate() {
        return featuredDate;
    }

    public Date getAdded() {
        return added;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setA9Id(String a9Id) {
        this.a9Id = a9Id;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setContentItems(String contentItems) {
        this.contentItems = contentItems;
    }

    public void setMeta(String meta) {
        this.meta = meta;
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

    public void setFeaturedDate(String featuredDate) {
        this.featuredDate = featuredDate;
    }

    public void setAdded(Date added) {
        this.added = added;
    }
}
