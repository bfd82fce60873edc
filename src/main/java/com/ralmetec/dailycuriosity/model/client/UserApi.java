/*
 * Holds a user profile, filled either by Gson from server JSON (through the @SerializedName keys)
 * or from a cached UserEntity by fromRealm. The private constructor leaves fromRealm and
 * reflective creation as the ways to obtain an instance. The accessors normalise some values: the
 * photo URL is forced to https with a default image, the name falls back to the username, and the
 * creation time is parsed from text. Subscription combines three sources: the server ad_free flag,
 * a flag set locally at runtime, and the ad_free flag of the paid features.
 */
package com.ralmetec.dailycuriosity.model.client;

import android.text.TextUtils;

import com.ralmetec.dailycuriosity.model.cache.UserEntity;
import com.google.gson.annotations.SerializedName;

public class UserApi {

    public static final String DEFAULT_FULL_NAME = "User";
    public static final String DEFAULT_USER_PROFILE_URL = "https://assets.example/profile-default.gif";

    @SerializedName("_id")
    private String id;
    @SerializedName("a9_id")
    private String a9Id;
    private String email;
    private String username;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("photo_url")
    private String photoUrl;
    private boolean admin;

    @SerializedName("__created__")
    private String created;

    @SerializedName("minimum_android_app_version")
    private String minimumAndroidAppVersion;

    /**
     * Set only through setIsLocalAdFree; fromRealm leaves it false.
     */
    private boolean isLocalAdFree;

    /**
     * fromRealm does not restore this, so for cached users isSubscribed depends on adFree and
     * isLocalAdFree.
     */
    @SerializedName("paid_features")
    private PaidFeatures paidFeatures;

    @SerializedName("tier")
    private String tier;

    @SerializedName("ad_free")
    private boolean adFree;

    private UserApi() {
    }

    public static UserApi fromRealm(UserEntity entity) {
        UserApi object = new UserApi();
        object.id = entity.getId();
        object.email = entity.getEmail();
        object.username = entity.getUsername();
        object.fullName = entity.getFullName();
        object.photoUrl = entity.getPhotoUrl();
        // created is kept as text, and getCreated parses it back into a long.
        object.created = String.valueOf(entity.getCreated());
        // Cached users get an empty minimum version rather than null.
        object.minimumAndroidAppVersion = "";
        object.admin = entity.isAdmin();
        object.a9Id = entity.getAnalyticsId();
        object.tier = entity.getTier();
        object.adFree = entity.isAdFree();

        return object;
    }

    public String getId() {
        return id;
    }

    public String getAnalyticsId() {
        return a9Id;
    }


    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public PaidFeatures getPaidFeatures() {
        return paidFeatures;
    }

    public String getTier() {
        return tier;
    }

    public void setAdFree(boolean adFree) {
        this.adFree = adFree;
    }

    public boolean isAdFree() {
        return adFree;
    }

    public String getPhotoUrl() {
        if (!TextUtils.isEmpty(photoUrl)){
            // String.replace swaps every "http:" occurrence, not only the scheme; null or empty
            // URLs fall through to the default image.
            return photoUrl.replace("http:", "https:");
        }

        return DEFAULT_USER_PROFILE_URL;

    }

    public String getName() {
        // An empty or null full name falls back to username, which may itself be null.
        return fullName != null && !fullName.isEmpty() ? fullName : username;
    }

    public long getCreated() {
        if (created != null && !created.isEmpty()){
            // Parsed as a double and truncated, so "1500000000.75" yields 1500000000; non-numeric
            // text throws NumberFormatException.
            double createdDouble = Double.valueOf(created);
            return (long)createdDouble;
        }
        return 0;
    }

   public void setIsLocalAdFree(boolean b){
        isLocalAdFree = b;
    }

    public boolean getIsLocalAdFree(){
        return isLocalAdFree;
    }

    public boolean isAnonymous(){
        // Only the exact tier string "non-registered" marks a user as anonymous; a null tier is
        // treated as registered.
        return getTier() != null && getTier().equals("non-registered");
    }

    /**
     * Any one of the three flags makes the user subscribed; the checks run in order, and a missing
     * paidFeatures gives false.
     */
    public boolean isSubscribed(){
        if (isAdFree()){
            return true;
        }
        if (getIsLocalAdFree()){
            return true;
        }
        if (getPaidFeatures() == null){
            return false;
        }
        return getPaidFeatures().ad_free;
    }

    public String getMinimumAndroidAppVersion() {
        return minimumAndroidAppVersion;
    }

    public boolean isAdmin() {
        return admin;
    }

}
