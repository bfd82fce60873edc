// Stand-in for the Google Mobile Ads SDK (not served here): ad event callbacks, all empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    // Three more callbacks that feed/EmbeddedAdFragment overrides under shrunken names; which of
    // opened/closed/left-application each one is cannot be told from the calls, so they keep the
    // names as called. This stand-in never fires them.
    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
