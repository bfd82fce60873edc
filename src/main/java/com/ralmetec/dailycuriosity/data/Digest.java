/*
 * A Realm-stored record of one day's digest, keyed by its published date string. It holds the
 * memes as a single string and the time the record was created. The two-argument constructor
 * stamps added with the current time. The no-argument constructor leaves every field unset and is
 * the one Realm uses to build instances.
 */
package com.ralmetec.dailycuriosity.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

public class Digest extends RealmObject {
    @PrimaryKey
    private String publishedDate;
    private String memes;
    private Date added;

    public Digest() {

    }

    public Digest(String publishedDate, String memes) {
        this.publishedDate = publishedDate;
        this.memes = memes;

        Calendar cal = Calendar.getInstance();
        added = cal.getTime();
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public String getMemes() {
        return memes;
    }

    public Date getAdded() {
        return added;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

    public void setMemes(String memes) {
        this.memes = memes;
    }

    public void setAdded(Date added) {
        this.added = added;
    }
}
