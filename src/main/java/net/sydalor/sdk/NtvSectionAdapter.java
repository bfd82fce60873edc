package net.sydalor.sdk;

import android.view.View;

public interface NtvSectionAdapter {
    /**
     * Picks the template class for a slot, given the index and the template type.
     */
    Class<?> registerLayoutClassForIndex(int index, NtvAdData.NtvAdTemplateType adType);
    void onReceiveAd(String url, NtvAdData adData);
    void onFail(String url, Exception error);
    /**
     * Called when the data source needs to reload the item at the given index.
     */
    void needsReloadDataSource(String section, int index);
    /**
     * Present the landing page
     */
    void needsDisplayLandingPage(String url, int itemIndex);
    /**
     * Present the click-out URL
     */
    void needsDisplayClickOutURL(String ctaURL, String landingPageURL);
    /**
     * Asked per index whether an ad goes there.
     */
    boolean shouldPlaceAdAtIndex(String section, int index);
    /**
     * Called after an ad view is built and bound, with the template and ad data used.
     */
    void hasbuiltView(View view, NtvBaseInterface baseInterface, NtvAdData adData);
}
