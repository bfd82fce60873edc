/*
 * Stores one piece of content as a Realm object. It holds string fields for the text, the media
 * URLs, attribution and status, plus a publication date, and exposes the strings through getters.
 * No setters appear here, so only code with access to these fields can fill them. A static Gson
 * instance carries a custom adapter for content images.
 */
package com.ralmetec.dailycuriosity.model.cache;

import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;

import java.util.Date;

public class CachedContent extends RealmObject {
    /**
     * Gson built once for the class and set to route every ContentApi.ContentImage through
     * ContentImageAdapter instead of default reflection.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ContentApi.ContentImage.class, new ContentApi.ContentImage.ContentImageAdapter())
            .create();

    private String uid;
    private String slug;
    private String title;
    private String subtitle;
    private String body;
    private String imageUrl;
    private String linkUrl;
    private String category;
    private String author;
    private String sourceUrl;
    private String credit;
    private String license;
    private String caption;
    private String thumbnail;
    private String alt;
    private String attribution;
    private String status;

    /**
     * Publication time, kept as a Date rather than a string.
     */
    private Date publishedAt;

    /**
     * Realm needs a public no-argument constructor to create managed instances, so this must stay
     * even though it is empty.
     */
    public CachedContent() {

    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSlug() {
        return slug;
    }

    public String getBody() {
        return body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getAuthor() {
        return author;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getCredit() {
        return credit;
    }

    public String getCategory() {
        return category;
    }

    public String getLicense() {
        return license;
    }

    public String getCaption() {
        return caption;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getAlt() {
        return alt;
    }

    public String getAttribution() {
        return attribution;
    }

    public String getStatus() {
        return status;
    }
}
