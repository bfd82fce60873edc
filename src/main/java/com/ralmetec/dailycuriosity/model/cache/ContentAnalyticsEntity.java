/*
 * Realm-stored record of one content analytics event, with its source, medium, campaign and
 * content labels and the time it was recorded. Each public getter delegates to a one-letter
 * accessor that returns the field. The class declares no setters, and recordedAt is readable only
 * through m().
 */
package com.ralmetec.dailycuriosity.model.cache;

import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.ar;

import java.util.Date;

public class ContentAnalyticsEntity extends RealmObject implements ar{
    private static final Gson GSON=new GsonBuilder().registerTypeAdapter(ContentApi.ContentImage.class, new ContentApi.ContentImage.ContentImageAdapter()).create();
    private String eventId;
    private String eventType;
    private String source;
    private String medium;
    private String campaign;
    private String content;
    private Date recordedAt;

    /**
     * Realm needs a public no-argument constructor to create its objects.
     */
    public ContentAnalyticsEntity() {}

    public String getEventId() { return g();}

    @Override
    public String g() {return this.eventId;}


    public String getEventType() {return h();}

    @Override
    public String h() {return this.eventType;}

    public String getSource() {return i();}

    @Override
    public String i() {return this.source;}


    public String getMedium() {return j();}

    @Override
    public String j() {
        return this.medium;
    }

    public String getCampaign() {return k();}

    @Override
    public String k() {
        return this.campaign;
    }

    public String getContent() {return l();}

    @Override
    public String l() {return this.content;}


    @Override
    public Date m() {
        return this.recordedAt;
    }
}
