/*
 * The paid feature flags of a user; UserApi.isSubscribed checks ad_free as its last test.
 */
package com.ralmetec.dailycuriosity.model.client;

public class PaidFeatures {

    public boolean ad_free;

}
