/*
 * Realm cache of a topic. fromApi flattens a TopicApi into a new entity: scalar fields are copied,
 * and nested structures (analytics, content items, references, digest dates, campaign, images,
 * tags) become JSON strings written by a Gson set up with the content image and item adapters. The
 * conversion time goes into added, and findAll reads topics back newest-added first. The getters
 * return the stored raw strings, so nested data comes back as JSON text.
 */
package com.ralmetec.dailycuriosity.model.cache;

import com.ralmetec.dailycuriosity.model.client.CampaignApi;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.at;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TopicEntity extends RealmObject implements at {
    /**
     * ContentImage and ContentItem values are written through these registered adapters rather
     * than Gson's reflective default.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ContentApi.ContentImage.class, new ContentApi.ContentImage.ContentImageAdapter())
            .registerTypeAdapter(ContentApi.ContentItem.class, new ContentApi.ContentItem.ContentItemAdapter())
            .create();

    public static List<TopicEntity> findAll(Realm realm){
        // Sorted on the added stamp: a topic saved at 10:00 comes before one saved at 9:00.
        RealmResults topics = realm.where(TopicEntity.class)
                .sort("added", Sort.DESCENDING)
                .findAll();

        // With no rows an immutable empty list is returned; otherwise the RealmResults themselves,
        // which stay live and change as the Realm changes.
        return topics.size() > 0 ? topics : Collections.emptyList();
    }

    public static TopicEntity fromApi(TopicApi apiTopic){
        // The entity is unmanaged until a caller copies it into a Realm.
        TopicEntity topicEntity = new TopicEntity();
        topicEntity.setUid(apiTopic.id);
        topicEntity.setA9Id(apiTopic.a9Id);
        topicEntity.setSlug(apiTopic.slug);
        topicEntity.setContentType(apiTopic.contentType);
        topicEntity.setTitle(apiTopic.title);
        topicEntity.setSubtitle(apiTopic.subtitle);
        topicEntity.setCallToAction(apiTopic.callToAction);
        topicEntity.setDescription(apiTopic.description);
        topicEntity.setFeaturedDate(apiTopic.featuredDate);

        // analytics stays null when the API topic has none.
        if(apiTopic.analytics != null) {
            topicEntity.setAnalytics(GSON.toJson(apiTopic.analytics, ContentApi.ContentAnalytics.class));
        }

        List<ContentApi.ContentItem> items = apiTopic.getContentItems();
        // contentItems stays null for an empty list; getContentItems must return a list, not null.
        if(!items.isEmpty()) {
            topicEntity.setContentItems(GSON.toJson(items.toArray(), ContentApi.ContentItem[].class));
        }

        Optional<List<ContentApi.Reference>> references = apiTopic.getReferences();
        // references stays null unless the Optional holds a list.
        if(references.isPresent()){
            topicEntity.setReferences(GSON.toJson(references.get().toArray(), ContentApi.Reference[].class));
        }

        // digestDates and tags are serialized without a null check, so both lists must be
        // non-null.
        topicEntity.setDigestDates(GSON.toJson(apiTopic.digestDates.toArray(), String[].class));
        topicEntity.setCampaign(GSON.toJson(apiTopic.campaign, CampaignApi.class));
        topicEntity.setImages(GSON.toJson(apiTopic.images, ContentApi.ContentImageSet.class));
        topicEntity.setTags(GSON.toJson(apiTopic.tags.toArray(), TagApi[].class));
        // Sort key for findAll, set at conversion time, not at save time.
        topicEntity.setAdded(Calendar.getInstance().getTime());

        return topicEntity;
    }

    /**
     * Realm keeps uid unique in the table.
     */
    @PrimaryKey
    private String uid;
    private String slug;
    private String a9Id;
    private String contentType;
    private String title;
    private String subtitle;
    private String description;
    private String featuredDate;
    private String contentItems;
    private String analytics;
    private String campaign;
    private String images;
    private String tags;
    /**
     * relatedIds has no setter and is not filled by fromApi; it is readable only through E().
     */
    private String relatedIds;
    private String references;
    private String digestDates;
    /**
     * Public, unlike the other fields; getCallToAction reads it through w().
     */
    public String callToAction;
    private Date added;

    public TopicEntity(){}

    public String getUid() {return q();}


    public String getAnalytics() {
        return A();
    }


    public String getA9Id() {
        return s();
    }

    public String getSlug() {
        return r();
    }

    public String getContentType() {
        return t();
    }

    public String getTitle() {
        return u();
    }

    public String getSubtitle() {
        return v();
    }

    public String getCallToAction() {
        return w();
    }

    public String getDescription() {
        return x();
    }

    /**
     * JSON array of ContentItem, or null when the topic had no items.
     */
    public String getContentItems() {
        return z();
    }

    public String getReferences() {
        return F();
    }

    /**
     * JSON array of date strings.
     */
    public String getDigestDates() {
        return G();
    }

    public String getCampaign() {
        return B();
    }

    public String getImages() {
        return C();
    }

    public String getTags() {
        return D();
    }

    public String getFeaturedDate(){
        return y();
    }

    @Override
    public String A() {
        return this.analytics;
    }

    @Override
    public String B() {
        return this.campaign;
    }


    @Override
    public String C() {
        return this.images;
    }



    @Override
    public String D() {
        return this.tags;
    }

    @Override
    public String E() {
        return this.relatedIds;
    }

    @Override
    public String F() {
        return this.references;
    }

    @Override
    public String G() {
        return this.digestDates;
    }

    /**
     * Returns added, the field findAll sorts on.
     */
    @Override
    public Date H() {
        return this.added;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setAdded(Date added) {
        this.added = added;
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

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFeaturedDate(String featuredDate) {
        this.featuredDate = featuredDate;
    }

    public void setContentItems(String contentItems) {
        this.contentItems = contentItems;
    }

    public void setAnalytics(String analytics) {
        this.analytics = analytics;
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

    public void setReferences(String references) {
        this.references = references;
    }

    public void setDigestDates(String digestDates) {
        this.digestDates = digestDates;
    }

    @Override
    public String q() {
        return this.uid;
    }

    @Override
    public String s() {
        return this.a9Id;
    }


    @Override
    public String r() {
        return this.slug;
    }

    @Override
    public String t() {
        return this.contentType;
    }

    @Override
    public String u() {
        return this.title;
    }

    @Override
    public String v() {
        return this.subtitle;
    }

    @Override
    public String w() {
        return this.callToAction;
    }

    @Override
    public String x() {
        return this.description;
    }

    @Override
    public String y() {
        return this.featuredDate;
    }

    @Override
    public String z() {
        return this.contentItems;
    }
}
