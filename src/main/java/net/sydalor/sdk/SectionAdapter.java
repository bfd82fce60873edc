/*
 * Callbacks a host app implements per section: receiving section data, placements or errors,
 * binding ad views, choosing view classes, and deciding and learning where ads go.
 */
package net.sydalor.sdk;

import android.view.View;

public interface SectionAdapter {

    void onSectionData(String sectionUrl, String json);

    void onPlacementLoaded(String sectionUrl, AdContent ad);

    void onError(String sectionUrl, Exception error);

    void configureView(View view, AdViewCallback callback, AdContent ad);

    Class<?> resolveViewClass(int type, AdContent.ViewType viewType);

    boolean shouldPlaceAd(String sectionUrl, int index);

    void onAdInserted(String sectionUrl, int index);

    void onAdRemoved(String sectionUrl, int index);
}
