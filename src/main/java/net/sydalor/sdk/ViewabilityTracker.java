/*
 * Decides when a placed ad counts as viewable and fires the matching tracking pixels.
 * startTracking registers each ad under its hashCode, fires placement-time inventory and CPM
 * tracking, and checks visibility once; after that the container's scroll listener rechecks every
 * tracked ad. updateVisibility compares the visible share of the ad view with config viewableRatio
 * and starts or pauses a per-ad countdown of config viewableDelay milliseconds, and
 * firePrimaryImpression runs when it completes. trackedAds holds ads still waiting,
 * trackedImpressionIds holds ads whose impression has fired, and an ad moves from the first to the
 * second at most once.
 */
package net.sydalor.sdk;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.json.JSONObject;

class ViewabilityTracker {

    private static final String TAG = "net.a.a.ab";
    private ViewGroup container;

    /**
     * Keyed by AdContent.hashCode, so two ads with equal hash codes are treated as the same ad.
     */
    private ConcurrentHashMap<Integer, TrackedAd> trackedAds = new ConcurrentHashMap<>();
    /**
     * Hash codes of ads whose primary impression has fired; checked before tracking starts and
     * before firing, so no ad is counted twice.
     */
    private ConcurrentSkipListSet<Integer> trackedImpressionIds = new ConcurrentSkipListSet<>();
    private JSONObject config;
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    ViewabilityTracker(final ViewGroup container, JSONObject config) {
        try {
            // A WebView owned by this tracker; firePrimaryImpression loads impression HTML into
            // it, with JavaScript on so third-party tags can run.
            this.webView = new WebView(container.getContext().getApplicationContext());
            //noinspection all
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.container = container;
            this.config = config;
            SdkManager.log("NtvTracker adding scroll listener to: " + container);
            container.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    for (TrackedAd trackedAd : trackedAds.values()) {
                        View view = trackedAd.view;
                        Rect r = new Rect();
                        container.getHitRect(r);
                        // The hit rect placed in r is overwritten by getLocalVisibleRect; only the
                        // boolean result matters here, false meaning no part of the view is on
                        // screen.
                        if (view.getLocalVisibleRect(r) == false) {
                            pauseTimer(trackedAd);
                        } else
                            updateVisibility(trackedAd);
                    }
                }
            });
        } catch (AndroidRuntimeException e) {
            SdkManager.log(e.getMessage());
        } catch (Exception e) {
            SdkManager.log(e.getMessage());
        }
    }

    ViewGroup getContainer() {
        return container;
    }

    void startTracking(final View view, final AdContent adContent) {
        try {
            if (adContent != null) {
                // Either set may hold the ad: trackedAds while it waits to become viewable,
                // trackedImpressionIds after its impression fired; both block a restart.
                if (trackedImpressionIds.contains(adContent.hashCode()) || trackedAds.containsKey(adContent.hashCode())) {
                    logAd(adContent, "Ad has already been tracked. Aborting start.");
                    return;
                }

                logAd(adContent, "Started tracking new ad.");
                TrackedAd trackedAd = new TrackedAd(view, adContent);
                trackedAds.put(adContent.hashCode(), trackedAd);

                // Placement-time tracking is skipped when ad serving is disabled, but CPM tags
                // below still fire.
                if (!AdConfig.getInstance().adServingDisabled) {
                    fireInventoryTracking(adContent);
                }
                fireCpmTags(adContent);

                Rect r = new Rect();
                container.getHitRect(r);
                // An off-screen ad gets no timer yet; the scroll listener calls updateVisibility
                // once it scrolls into view.
                if (view.getLocalVisibleRect(r) == true) {
                    logAd(adContent, "calculateVisibleRect");
                    updateVisibility(trackedAd);
                } else
                    logAd(adContent, "View is not in getLocalVisibleRect");
            }
        } catch (Exception e) {
            SdkManager.log("startAdPlacementTrackingOnView " + e.getLocalizedMessage());
        }

    }

    private void updateVisibility(TrackedAd trackedAd) {
        if (trackedAd != null && trackedImpressionIds.contains(trackedAd.ad.hashCode())) {
            logAd(trackedAd.ad, "calculateVisibleRect: Impression Tracking for Ad has already been tracked. Aborting.");
            return;
        }
        View view = trackedAd.view;
        if (view != null) {
            Rect rect = new Rect();
            view.getLocalVisibleRect(rect);

            // Example: a 100x100 view with a 100x50 visible rect gives 5000 of 10000 pixels, so
            // 50%; the float ratio is truncated, so 4999 pixels gives 49.
            int visibleArea = (rect.right - rect.left) * (rect.bottom - rect.top);
            int maxViewArea = view.getWidth() * view.getHeight();
            int visibleAreaPercentage;
            if (maxViewArea == 0) {  // the view has no size yet
                visibleAreaPercentage = 100;
            } else {
                visibleAreaPercentage = (int) (((float) visibleArea / (float) maxViewArea) * 100);
            }

            logAd(trackedAd.ad, "Visible ad area: " + visibleAreaPercentage + "%");


            // A missing viewableRatio reads as 0, so any visibility, even 0%, starts the timer.
            if (visibleAreaPercentage >= config.optInt("viewableRatio"))
                startViewableTimer(trackedAd);
            else
                pauseTimer(trackedAd);
        }
    }

    private void fireCpmTags(AdContent adContent) {
        if (adContent.rawJson != null) {
            boolean isViewableImpression = adContent.rawJson.optBoolean("IsViewableImpression");

            // Ads flagged as viewable impressions skip this placement-time firing; their
            // third-party tags go out with the primary impression instead. A missing flag reads as
            // false.
            if (adContent.isAdContent && !isViewableImpression) {
                final String thirdPartyTags = adContent.rawJson.optString("primaryImpThirdPartyTrackingTags");

                if (!TextUtils.isEmpty(thirdPartyTags)) {
                    logAd(adContent, "Third party tags for CPM impression will be fired.");
                    final String data = "<html><body>" + thirdPartyTags + "</body></html>";
                    // WebView calls must run on the main thread, so loading is posted to the main
                    // looper; it uses the shared SdkManager WebView, not this tracker's.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (SdkManager.getInstance().webView != null) {
                                SdkManager.getInstance().webView.loadDataWithBaseURL(adContent.rawJson.optString("permanentLink"), data, "text/html", "UTF-8", null);
                            }

                        }
                    });
                }
            }
        }
    }

    private void fireInventoryTracking(AdContent adContent) {

        String url = null;
        // Ad content reports to its CPM pixel URL, other content to its inventory tracking URL;
        // optString gives an empty string for a missing key, which leads to the no-URL branch.
        if (adContent != null && adContent.isAdContent) {
            url = adContent.rawJson.optString("cpmImpressionPixelUrl");
        } else if (adContent != null) {
            url = adContent.rawJson.optString("inventoryTrackingUrl");
        } else {
            logAd(adContent, "Could not log inventory tracking since adContent is null");
        }

        if (!TextUtils.isEmpty(url)) {
            UrlPinger.getInstance().pingUrl(url, new Runnable() {
                @Override
                public void run() {
                    logAd(adContent, "Inventory tracking fired.");
                }
            }, new Runnable() {
                @Override
                public void run() {
                    logAd(adContent, "Could not perform CPM tracking. Please contact sdksupport@sdkvendor.example");
                }
            });
        } else {
            logAd(adContent, "Could not find URL to perform CPM/ inventory tracking.");
        }
    }


    private void startViewableTimer(final TrackedAd trackedAd) {
        // Delay in milliseconds, as the log below divides by 1000 (1500 logs as 1 second); 0 or a
        // missing key fires at once with no timer created, so pauseTimer then has nothing to stop.
        int interval = config.optInt("viewableDelay");
        if (interval == 0) { // no delay should be used
            firePrimaryImpression(trackedAd);
            return;
        }

        if (trackedAd.timer == null) {
            // Initialize timer, if it hasn't been created yet
            logAd(trackedAd.ad, "Timer created with delay: " + interval / 1000 + " seconds.");
            // Created once per ad and reused, so later visibility changes stop and start this same
            // countdown.
            trackedAd.timer = new PausableCountdown(interval, interval) {
                @Override
                public void onFinish() {
                    firePrimaryImpression(trackedAd);
                }

                @Override
                public void onTick(long milliSeconds) {
                }
            };
        }
        if (trackedAd.timer.isStopped()) {
            // if the timer is on break, resume it
            logAd(trackedAd.ad, "Timer resumed.");
            trackedAd.timer.start();
        }
    }

    private void firePrimaryImpression(TrackedAd trackedAd) {

        // A finished timer means this ad's impression was already handled.
        if (trackedAd.timer != null && trackedAd.timer.isFinished()) {
            return;
        }

        // A timer, if any, is marked finished before any early return below, so later calls stop
        // at the check above even if nothing gets fired.
        if (trackedAd.timer != null) trackedAd.timer.finish(); // mark the timer as finished so it does not fire again
        AdContent ad = trackedAd.ad;
        if (ad == null || ad.rawJson == null) {
            logAd(ad, "Could not fire primary impression. Ad is null.");
            return;
        }
        if (trackedImpressionIds.contains(ad.hashCode())) {
            logAd(ad, "Impression Tracking for Ad has already been tracked. Aborting.");
            return;
        }
        // Removing the id from trackedAds stops the scroll listener from rechecking this ad.
        trackedImpressionIds.add(ad.hashCode());
        trackedAds.remove(ad.hashCode());

        String urlTag;
        if (ad.isAdContent) {
            urlTag = ad.rawJson.optString("vCPMImpressionPixelUrl");
        } else {
            urlTag = ad.rawJson.optString("viewableInventoryTrackingUrl");
        }

        String clickUrl = ad.rawJson.optString("permanentLink");

        if (urlTag == null || urlTag.isEmpty()) {
            logAd(ad, "Could not fire primary impression. Tracking URL is null.");
            return;
        }

        String thirdPartyTags = "";
        // Third-party tags join the pixel only for viewable-impression ads, the same ones
        // fireCpmTags skipped at placement.
        if (Boolean.parseBoolean(ad.rawJson.optString("IsViewableImpression"))) {
            thirdPartyTags = ad.rawJson.optString("primaryImpThirdPartyTrackingTags");
        }
        // The pixel URL is HTML-encoded so quotes cannot break the src attribute; the image is 1x1
        // and hidden.
        String data = "<html><body>" + thirdPartyTags + "<img src='" + TextUtils.htmlEncode(urlTag) + "' height='1' width='1' style='display:none'></body></html>";
        logAd(ad, "Primary impression tracking" + (!thirdPartyTags.isEmpty() ? " and third party tags" : "") + " fired.");
        webView.loadDataWithBaseURL(clickUrl, data, "text/html", "UTF-8", null);
        // Requires the tracked view to be a ViewGroup; any other view type throws
        // ClassCastException here.
        ViewUtils.setLoadingState((ViewGroup) trackedAd.view, false);
    }

    private void pauseTimer(TrackedAd trackedAd) {
        // Does nothing when no timer exists or it is already stopped, so repeated scroll events
        // pause only once.
        if (trackedAd.timer != null && !trackedAd.timer.isStopped()) {
            trackedAd.timer.stop(); // will not be finished until user sees ad on screen for long enough
            logAd(trackedAd.ad, "Timer paused.");
        }
    }

    private void logAd(AdContent ad, String message) {
        // Prefixes the ad's hashCode, the same key the two collections use, so log lines can be
        // matched to tracking state.
        SdkManager.log(ad.hashCode() + ": " + message);
    }

    private static class TrackedAd {
        View view;
        AdContent ad;
        PausableCountdown timer;

        TrackedAd(View view, AdContent ad) {
            this.view = view;
            this.ad = ad;
        }
    }

}
