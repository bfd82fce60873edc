/*
 * Contract for binding an ad into a container and exposing the view callback it fills.
 */
package net.sydalor.sdk;

import android.view.ViewGroup;

interface AdInjector {
    void injectView(ViewGroup container, AdContent ad, SectionState section);

    AdViewCallback getView();
}
