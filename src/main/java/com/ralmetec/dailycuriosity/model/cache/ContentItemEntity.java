/*
 * Realm model of one cached content item: id, title texts, body, links, author, category, image
 * credit details and publish date. Public getters forward to one-letter accessors that each return
 * a single field. alt and publishedAt have only the accessors y() and z(), and this class declares
 * no setters.
 */
package com.ralmetec.dailycuriosity.model.cache;

import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.ap;

import java.util.Date;

public class ContentItemEntity extends RealmObject implements ap {
    private static final Gson GSON=new GsonBuilder().registerTypeAdapter(ContentApi.ContentImage.class, new ContentApi.ContentImage.ContentImageAdapter()).create();

    private String uid;
    private String title;
    private String subtitle;
    private String body;
    private String imageUrl;
    private String linkUrl;
    private String author;
    private String category;
    private String credit;
    private String license;
    private String caption;
    private String thumbnail;
    private String alt;
    private Date publishedAt;


    /**
     * Realm needs a public no-argument constructor to create its objects.
     */
    public ContentItemEntity() {}

    // Getters
    public String getTitle() {return n();}

    @Override
    public String n() {return this.title;}


    public String getSubtitle() {return o();}

    @Override
    public String o() {return this.subtitle;}


    public String getUid() {return m();}

    @Override
    public String m() {return this.uid;}


    public String getBody() {return p();}

    @Override
    public String p() {return this.body;}


    public String getImageUrl() {
        return q();
    }
    @Override
    public String q() {return this.imageUrl;}


    public String getLinkUrl() {
        return r();
    }
    @Override
    public String r() {return this.linkUrl;}

    public String getAuthor() {
        return s();
    }
    @Override
    public String s() {return this.author;}

    public String getCategory() {
        return t();
    }
    @Override
    public String t() {return this.category;}


    public String getCredit() {
        return u();
    }
    @Override
    public String u() {return this.credit;}

    public String getLicense() {
        return v();
    }
    @Override
    public String v() {
        return this.license;}

    public String getCaption() {
        return w();
    }
    @Override
    public String w() {
        return this.caption;}

    public String getThumbnail() {
        return x();
    }

    @Override
    public String x() {
        return this.thumbnail;}

    @Override
    public String y() {
        return this.alt;}

    @Override
    public Date z() {
        return this.publishedAt;
    }
}
