/*
 * Carries a content object's display and sharing fields through an Android Bundle. The static
 * toBundle writes them from any ContentApi, and the constructor rebuilds a lightweight ContentApi
 * from that bundle. The rebuilt object returns the stored link and image from the abstract
 * accessors. Only id, slug, type, title, preferred tag name, campaign name, link and share image
 * survive the round trip; images, items and analytics stay null.
 */
package com.ralmetec.dailycuriosity.model.client;

import android.os.Bundle;

import java.util.Arrays;

public class ContentApiWrapper extends ContentApi {
    public final static String ARG_ID       = "contentId";
    public final static String ARG_TYPE     = "contentType";
    public final static String ARG_SLUG     = "contentSlug";
    public final static String ARG_TAG      = "contentTag";
    public final static String ARG_TITLE    = "contentTitle";
    public final static String ARG_LINK     = "contentLink";
    public final static String ARG_IMAGE    = "imageUrl";
    public final static String ARG_CAMPAIGN = "contentCampaign";
    
    
    private String link;
    private String imageUrl;
    
    public static Bundle toBundle (ContentApi contentApi) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ID, contentApi.getId());
        bundle.putString(ARG_SLUG, contentApi.getSlug());
        bundle.putString(ARG_TYPE, contentApi.getType());
        bundle.putString(ARG_TITLE, contentApi.getTitle());
        bundle.putString(ARG_TAG, contentApi.getPreferredTagName());
        bundle.putString(ARG_CAMPAIGN, contentApi.hasCampaign() ? contentApi.campaign.name : null);
        // The stored link is getLink() plus a fixed query suffix; string concatenation turns a
        // null link into the text "null" followed by the suffix.
        bundle.putString(ARG_LINK, contentApi.getLink() + "?utm_source=androidapp");
        bundle.putString(ARG_IMAGE, contentApi.getShareImageUrl());
        return bundle;
    }

    /**
     * Fields not stored in the bundle stay null; getContentItems still returns an empty list.
     */
    public ContentApiWrapper(Bundle bundle) {
        id = bundle.getString(ARG_ID);
        slug = bundle.getString(ARG_SLUG);
        contentType = bundle.getString(ARG_TYPE);
        title = bundle.getString(ARG_TITLE);
        link = bundle.getString(ARG_LINK);
        imageUrl = bundle.getString(ARG_IMAGE);

        String preferredTagName = bundle.getString(ARG_TAG);
        TagApi tagApi = new TagApi();
        tagApi.name = preferredTagName;
        // Always a fixed-size, one-element list, even when the stored name is null.
        // getPreferredTagName therefore returns exactly what was stored.
        tags = Arrays.asList(tagApi);

        String campaignName = bundle.getString(ARG_CAMPAIGN);
        // Only a stored name creates a campaign; otherwise campaign stays null and hasCampaign is
        // false.
        if (campaignName != null) {
            CampaignApi campaignApi = new CampaignApi();
            campaignApi.name = campaignName;
            campaign = campaignApi;
        }
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public String getShareImageUrl() {
        return imageUrl;
    }

    @Override
    public String getThumbnailUrl() {
        return imageUrl;
    }
    
    public Bundle toBundle () {
        Bundle bundle = ContentApiWrapper.toBundle(this);
        // This wrapper's link was read back from such a bundle and already carries the suffix.
        bundle.putString(ARG_LINK, link);
        return bundle;
    }
}
