/*
 * Realm model of an image's metadata: source, image and link URLs, credit, license, caption,
 * thumbnail, alt text, attribution, status, author, category, title and publish date. Every public
 * getter forwards to a one-letter accessor that returns exactly one field, so both ways of reading
 * a value give the same result. The class declares no setters of its own.
 */
package com.ralmetec.dailycuriosity.model.cache;

import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.an;

import java.util.Date;

/**
 * Realm-stored image details
 */
public class ContentImageEntity extends RealmObject implements an{
    private static final Gson GSON=new GsonBuilder().registerTypeAdapter(ContentApi.ContentImage.class, new ContentApi.ContentImage.ContentImageAdapter()).create();
    private String sourceUrl;
    private String credit;
    private String license;
    private String caption;
    private String thumbnail;
    private String alt;
    private String attribution;
    private String status;
    private String imageUrl;
    private String linkUrl;
    private String author;
    private String category;
    private String title;
    private Date publishedAt;

    /**
     * Realm needs a public no-argument constructor to create its objects.
     */
    public ContentImageEntity() {}

    /**
     * The accessor letters do not follow field order: sourceUrl starts at o(), title and
     * publishedAt use A() and B(). Check the mapping before renaming or adding a field.
     */
    public String getLicense(){
        return q();
    }

    public String getCaption(){
        return r();
    }

    public String getCredit(){
        return p();
    }

    public String getThumbnail(){
        return s();
    }

    public String getAlt(){
        return t();
    }

    public String getAttribution(){
        return u();
    }

    public String getStatus(){
        return v();
    }

    public String getLinkUrl(){
        return x();
    }

    public String getAuthor(){
        return y();
    }

    public String getCategory(){
        return z();
    }

    public String getTitle(){
        return A();
    }

    /**
     * getImageUrl maps to w(), which sits between getStatus's v() and getLinkUrl's x().
     */
    public String getImageUrl(){
        return w();
    }

    public String getSourceUrl(){
        return o();
    }

    public Date getPublishedAt(){
        return B();
    }

    @Override
    public String A() {
        return title;
    }

    @Override
    public Date B() {
        return publishedAt;
    }

    @Override
    public String o() {
        return this.sourceUrl;
    }

    @Override
    public String p() {
        return this.credit;
    }

    @Override
    public String q() {return this.license;}

    @Override
    public String r() {
        return caption;
    }

    @Override
    public String s() {
        return thumbnail;
    }

    @Override
    public String t() {
        return alt;
    }

    @Override
    public String u() {
        return attribution;
    }

    @Override
    public String v() {
        return status;
    }

    @Override
    public String w() {
        return this.imageUrl;
    }

    @Override
    public String x() {
        return linkUrl;
    }

    @Override
    public String y() {
        return author;
    }

    @Override
    public String z() {
        return category;
    }
}
