/*
 * Realm cache of a user record. fromApi copies a UserApi into a new entity, findFirst and
 * deleteAll read or wipe the stored rows, and retrieveUserFromRealmBasedOnTTL returns the stored
 * user only while lastSeen is recent enough. reset stamps lastSeen and empties followedTopics, and
 * followed topics are kept as TopicEntity links converted to and from TopicApi. Public setX
 * methods forward to updateX, and public getters go through one-letter accessors.
 */
package com.ralmetec.dailycuriosity.model.cache;

import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmResults;
import io.realm.av;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserEntity extends RealmObject implements av {
    public static UserEntity fromApi(UserApi userApi){
        UserEntity userEntity = new UserEntity();
        userEntity.setId(userApi.getId());
        userEntity.setEmail(userApi.getEmail());
        userEntity.setUsername(userApi.getUsername());
        userEntity.setFullName(userApi.getFullName());
        userEntity.setPhotoUrl(userApi.getPhotoUrl());
        userEntity.setCreated(userApi.getCreated());
        userEntity.setAdmin(userApi.isAdmin());
        userEntity.setAnalyticsId(userApi.getAnalyticsId());
        userEntity.setTier(userApi.getTier());
        // adFree is taken from the API's subscription flag.
        userEntity.setAdFree(userApi.isSubscribed());
        return userEntity;
    }

    public static UserEntity findFirst(Realm realm){
        RealmResults userEntities = realm.where(UserEntity.class).findAll();
        // Returns null when no user is stored. The query has no sort, so this code does not fix
        // which row wins when several exist.
        return userEntities.size() > 0 ? (UserEntity) userEntities.first() : null;
    }

    public static void deleteAll(){
        // Opens its own default instance and closes it after the transaction, so callers need no
        // open Realm; executeTransaction runs synchronously on this thread.
        Realm realm = Realm.getDefaultInstance();
        final RealmResults userEntities = realm.where(UserEntity.class)
                .findAll();
        realm.executeTransaction(r -> deleteAllResults(userEntities, r));
        realm.close();

    }

    private static void deleteAllResults(RealmResults userEntities, Realm r){
        userEntities.deleteAllFromRealm();
    }

    @PrimaryKey
    @SerializedName("_id")
    private String id;
    private String email;
    private String username;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("photo_url")
    private String photoUrl;
    @SerializedName("__created__")
    private long created;
    private boolean admin;
    @SerializedName("tier")
    private String tier;
    @SerializedName("ad_free")
    private boolean adFree;
    private String analyticsId;
    private RealmList<TopicEntity> followedTopics;
    /**
     * Null until reset or setLastSeen writes it; while null, the TTL lookup returns null.
     */
    private Date lastSeen;

    public UserEntity() {
    }


    public String getId() {
        return o();
    }

    public String getEmail() {
        return m();
    }

    public String getUsername() {
        return n();
    }

    public String getFullName() {
        return p();
    }

    public String getPhotoUrl() {
        return q();
    }

    public long getCreated() {
        return r();
    }

    public boolean isAdmin() {
        return s();
    }

    public String getAnalyticsId() {
        return t();
    }


    public String getTier() {
        return w();
    }

    public boolean isAdFree() {
        return x();
    }


    /**
     * Each setter only forwards to the matching update method, so both write the same field.
     */
    public void setId(String id) {
        updateId(id);
    }

    public void setEmail(String email) {
        updateEmail(email);
    }

    public void setUsername(String username) {
        updateUsername(username);
    }


    public void setFullName(String fullName) {
        updateFullName(fullName);
    }


    public void setPhotoUrl(String photoUrl) {
        updatePhotoUrl(photoUrl);
    }


    public void setCreated(long created) {
        updateCreated(created);
    }


    public void setAdmin(boolean admin) {
        updateAdmin(admin);
    }


    public void setTier(String tier) {
        updateTier(tier);
    }


    public void setAnalyticsId(String analyticsId) {
        updateAnalyticsId(analyticsId);
    }


    public void setAdFree(boolean adFree) { updateAdFree(adFree);  }

    public void reset() {
        // With no followed-topic list, returns without touching lastSeen.
        if(u() == null){
            return;
        }

        // On a managed object both writes need an open write transaction.
        setLastSeen(new Date());
        u().clear();
    }

    /**
     * The stored user while it was last seen less than ttlMinutes ago; otherwise null, also when
     * lastSeen was never set.
     */
    public static UserEntity retrieveUserFromRealmBasedOnTTL(Realm realm, int ttlMinutes) {
        UserEntity userEntity = findFirst(realm);
        if (userEntity == null || userEntity.v() == null) {
            return null;
        }
        // Example: ttlMinutes 30 gives a limit of 1,800,000 ms. lastSeen 10 minutes ago is an age
        // of 600,000 ms, so the user is returned; 45 minutes ago gives null.
        long age = System.currentTimeMillis() - userEntity.v().getTime();
        // The 60000L literal makes the product a long, so a large ttlMinutes cannot overflow int.
        // A ttlMinutes of 0 or less yields null unless lastSeen lies in the future.
        return age < ttlMinutes * 60000L ? userEntity : null;
    }

    /**
     * followedTopics as API topics, in stored order. Empty when none are stored.
     */
    public List<TopicApi> getLikedTopics() {
        List<TopicApi> topics = new ArrayList<>();
        RealmList<TopicEntity> storedTopics = u();
        if (storedTopics != null) {
            for (TopicEntity topicEntity : storedTopics) {
                // Each stored entity is converted by TopicApi.fromRealm, keeping list order.
                topics.add(TopicApi.fromRealm(topicEntity));
            }
        }
        return topics;
    }

    /**
     * Appends the topics to followedTopics. On a managed object this needs an open write
     * transaction.
     */
    public void addLikedTopics(List<TopicApi> topics) {
        if (followedTopics == null) {
            // The list is created only when missing, so later calls append to existing entries
            // instead of replacing them.
            followedTopics = new RealmList<>();
        }
        for (TopicApi topic : topics) {
            // Each topic becomes a new TopicEntity through fromApi, with its added stamp set to
            // now.
            followedTopics.add(TopicEntity.fromApi(topic));
        }
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }


    public void updateId(String id) {
        this.id = id;
    }

    public void updateCreated(long modified) {
        this.created = modified;
    }

    public void updateAdmin(boolean admin) {
        this.admin = admin;
    }


    public void updateAdFree(boolean adFree){
        this.adFree = adFree;
    }

    public void updateEmail(String email) {
        this.email = email;
    }

    public void updateUsername(String username) {
        this.username = username;
    }

    public void updateFullName(String fullName) {
        this.fullName = fullName;
    }

    public void updatePhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }


    public void updateAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public void updateTier(String tier){
        this.tier = tier;
    }

    @Override
    public String m() {
        return this.email;
    }

    @Override
    public String n() {
        return this.username;
    }

    @Override
    public String o() {
        return this.id;
    }

    @Override
    public String p() {
        return this.fullName;
    }

    @Override
    public String q() {
        return this.photoUrl;
    }

    @Override
    public long r() {
        return this.created;
    }

    @Override
    public boolean s() {
        return this.admin;
    }

    @Override
    public String t() {
        return this.analyticsId;
    }

    @Override
    public RealmList u() {
        return this.followedTopics;
    }

    @Override
    public Date v() {
        return this.lastSeen;
    }


    @Override
    public String w() {
        return this.tier;
    }

    @Override
    public boolean x() {
        return this.adFree;
    }

}
