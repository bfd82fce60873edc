package com.ralmetec.dailycuriosity.model.client;

/**
 * One recommendation link of the content-recommendation widget, as read from an entry of the
 * widget's "links" array (domain, title, img, url) by util/ZergnetAds.
 */
public class ZergnetAd {

    private String domain;
    private String title;
    private String imageUrl;
    private String url;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
