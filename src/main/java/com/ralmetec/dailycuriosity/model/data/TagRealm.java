/*
 * Stores one tag as a Realm row built from a TagApi. fromApi copies the text fields, writes the
 * image set as a JSON string with a static Gson instance, and records the conversion time in
 * added. id is the primary key, so there is at most one stored row per tag id.
 */
package com.ralmetec.dailycuriosity.model.data;

import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

public class TagRealm extends RealmObject {

    public static final int REALM_TTL = 60;

    /**
     * Because it is static, this instance is not persisted. The adapter is used for any
     * ContentImage inside the image set.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ContentApi.ContentImage.class, new ContentApi.ContentImage.ContentImageAdapter())
            .create();

    /**
     * Realm keeps id unique and does not allow changing it on a stored object.
     */
    @PrimaryKey
    private String id;

    @Index
    private String name;

    private String label;
    private String path;
    private String namespace;

    /**
     * Holds JSON text that must be parsed back as a ContentApi.ContentImageSet.
     */
    private String images;

    /**
     * Indexed to speed up queries that filter or sort on this time.
     */
    @Index
    private Date added;

    public static TagRealm fromApi(TagApi tag){
        TagRealm tagRealm = new TagRealm();
        tagRealm.setId(tag.id);
        tagRealm.setName(tag.name);
        tagRealm.setLabel(tag.label);
        tagRealm.setPath(tag.path);
        tagRealm.setNamespace(tag.namespace);
        tagRealm.setImages(gson.toJson(tag.images, ContentApi.ContentImageSet.class));
        tagRealm.setAdded(Calendar.getInstance().getTime());
        return tagRealm;
    }

    /**
     * Realm requires a public no-argument constructor.
     */
    public TagRealm() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getImages() {
        return images;
    }

    public Date getAdded() {
        return added;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setAdded(Date added) {
        this.added = added;
    }
}
