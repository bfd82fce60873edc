/*
 * Stores one digest as a Realm row by flattening a DigestApi response into plain fields. fromApi
 * copies the scalar fields, turns the nested content items, campaign, image set and tags into JSON
 * strings with the shared Gson instance, stamps the current time, and keys the row by the caller's
 * isoDate. The result is unmanaged until copied into a Realm, and readers must parse the JSON
 * fields back with matching types.
 */
package com.ralmetec.dailycuriosity.model.data;

import com.ralmetec.dailycuriosity.model.client.CampaignApi;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.DigestApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

public class DigestRealm extends RealmObject {

    public static final int REALM_TTL = 30;

    /**
     * Being static, this instance is not persisted by Realm. The registered adapter applies
     * whenever Gson reaches a ContentImage value while writing the JSON fields.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ContentApi.ContentImage.class, new ContentApi.ContentImage.ContentImageAdapter())
            .create();

    private String id;
    private String a9Id;

    @Index
    private String slug;

    private String contentType;
    private String title;
    private String subtitle;
    private String description;
    private String featuredDate;

    /**
     * These four fields hold JSON text written by fromApi, not objects; contentItems, for example,
     * holds an array written with the ContentItem[] type.
     */
    private String contentItems;
    private String campaign;
    private String images;
    private String tags;

    /**
     * As the primary key, it allows at most one stored digest per isoDate. The value comes from
     * the caller, not from the DigestApi.
     */
    @PrimaryKey
    private String isoDate;

    private Date added;

    /**
     * digest.contentItems and digest.tags must be non-null, because toArray is called on them.
     */
    public static DigestRealm fromApi(DigestApi digest, String isoDate){
        DigestRealm digestRealm = new DigestRealm();
        digestRealm.setId(digest.id);
        digestRealm.setA9Id(digest.a9Id);
        digestRealm.setSlug(digest.slug);
        digestRealm.setContentType(digest.contentType);
        digestRealm.setTitle(digest.title);
        // subtitle has no setter, so it is assigned directly from inside the class.
        digestRealm.subtitle = digest.subtitle;
        digestRealm.setDescription(digest.description);
        digestRealm.setFeaturedDate(digest.featuredDate);
        // Passing the explicit array type makes Gson write each element as a ContentItem, even
        // though toArray returns Object[].
        digestRealm.setContentItems(gson.toJson(digest.contentItems.toArray(), ContentApi.ContentItem[].class));
        digestRealm.setCampaign(gson.toJson(digest.campaign, CampaignApi.class));
        digestRealm.setImages(gson.toJson(digest.images, ContentApi.ContentImageSet.class));
        digestRealm.setTags(gson.toJson(digest.tags.toArray(), TagApi[].class));
        digestRealm.setIsoDate(isoDate);
        // This is the time of conversion, not a date taken from the API.
        digestRealm.setAdded(Calendar.getInstance().getTime());
        return digestRealm;
    }

    /**
     * Realm needs a public no-argument constructor to create instances when reading rows.
     */
    public DigestRealm() {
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

    public String getIsoDate(){
        return isoDate;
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

    /**
     * Realm does not allow a primary key to change once the object is managed, so call this only
     * before storing.
     */
    public void setIsoDate(String isoDate){
        this.isoDate = isoDate;
    }

    public void setAdded(Date added) {
        this.added = added;
    }
}
