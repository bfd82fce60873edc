package net.sydalor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.danikula.videocache.HttpProxyCacheServer;

import java.util.HashMap;
import java.util.Map;

import net.sydalor.sdk.AdContent.AdType;
import net.sydalor.sdk.AdContent.ViewType;

import org.json.JSONObject;

/**
 * SDK entrypoint. Users interact with the sdk via this class.
 */
public class AdSdk {

    private static final String TAG = "net.a.a.i";

    /**
     * The static reference stores the context returned by getApplicationContext() in init().
     */
    @SuppressLint("StaticFieldLeak")
    private static AdSdk instance;

    private ImageLoader cache;
    private HttpProxyCacheServer videoCache;
    private Context appContext;
    protected WebView webView;

    private AdRequestManager manager;

    // Singleton usage: call AdSdk.init(Context) first and use getInstance() throughout
    protected static AdSdk getInstance() {
        if (instance == null) {
            throw new RuntimeException("BrightfeedSDK.init() must be called before accessing instance.");
        }
        return instance;
    }

    /**
     * Initializes the SDK
     *
     * @param context application context or activity
     */
    public static void init(Context context) {
        // Only the first call does anything, so later contexts are ignored. Failures are only
        // logged. If a step throws, the instance is already set and the fields after that step
        // stay null.
        try {
            if (instance == null) {
                instance = new AdSdk();
                instance.appContext = context.getApplicationContext();

                instance.webView = new WebView(instance.appContext);
                AdRequestManager.init(context);
                instance.manager = AdRequestManager.getInstance();
                instance.cache = new ImageLoader(instance.appContext);
                instance.videoCache = new HttpProxyCacheServer(context);

                // The advertising id lookup runs off the calling thread. Its id is used only when
                // limit-ad-tracking is off and the id is non-empty.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        AdIdClient.AdIdInfo idInfo = AdIdClient.getAdvertisingIdInfo(instance.appContext);
                        if (idInfo != null && !idInfo.isLimitEnabled() && !TextUtils.isEmpty(idInfo.getId())) {
                            AdConfig.getInstance().baseUrl = idInfo.getId();
                        }
                    }
                });

                // Skipped when a config is already loaded.
                if (!SdkConfig.getInstance().configLoaded) {
                    SdkConfig.getInstance().fetchConfig();
                }
            }
        } catch (AndroidRuntimeException e) {
            log(e.getMessage());
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    static Context getAppContext() {
        return getInstance().appContext;
    }

    static ImageLoader getCache() {
        return getInstance().cache;
    }

    static HttpProxyCacheServer getVideoCache() {
        return getInstance().videoCache;
    }

    /**
     * Retrieves the view to display at given index, pulling from ads as necessary.
     *
     * @param position index of position to check
     * @param convertView if there is a view you want to reuse, pass null if not
     * @param container the ViewGroup this view will reside in
     * @param contentLayoutId layout id of the native content layout
     * @param sectionUrl the section this view represents
     * @param adapter the NtvSectionAdapter to use
     * @param customParams (optional) custom parameters
     * @return the view that should be used at index
     */
    public static View getAdView(int position, View convertView, ViewGroup container, int contentLayoutId, String sectionUrl, SectionAdapter adapter, Map<String, String> customParams) {
        // v is always a FrameLayout wrapper, either new or the recycled convertView. The tag "ntv"
        // marks a wrapper that currently holds an ad, so a recycled ad wrapper is refilled with
        // content when no ad goes in.
        boolean adPlaced = false;
        boolean isEmpty = convertView == null;
        View v;

        if (isEmpty) {
            v = new FrameLayout(container.getContext());
        } else {
            v = convertView;
        }

        SectionState section = SectionRegistry.getInstance().getSection(sectionUrl);

        if (section != null && adapter != null) {
            setSectionAdapter(section, adapter);
        }
        // Only if adPlaced is false will the original view be rendered
        if (adapter == null) {
            log("ERROR - NtvSectionAdapter not set. Failed to request ads.");
        } else if(section.shouldPlaceAd(position)) {
            // The wrapper is cleared only when this position can take a real ad, a placeholder or
            // a new request.
            if (canPlaceAd(sectionUrl, position, adapter)) {
                clearContainer((ViewGroup) v);
            }
            adPlaced = placeAdInView2((ViewGroup) v, container, sectionUrl, position, adapter, customParams);
            if (adPlaced) v.setTag("ntv");
        }

        // Content is inflated only into a fresh wrapper or one that last held an ad. A recycled
        // content wrapper is returned unchanged, with its inflated child reused.
        if (!adPlaced &&  (isEmpty || (v.getTag() != null && v.getTag().equals("ntv")))) {
            clearContainer((ViewGroup) v);
            ((ViewGroup) v).addView(LayoutInflater.from(container.getContext()).inflate(contentLayoutId, container, false));
        }

        return v;
    }

    public static synchronized void register(NativeAdView nativeAdView) {
        InjectorService.getInstance().addNativeInjector(nativeAdView);
    }

    public static synchronized void register(VideoAdView videoAdView) {
        InjectorService.getInstance().addVideoInjector(videoAdView);
    }

    public static synchronized void register(LandingPageView landingPageView) {
        InjectorService.getInstance().addLandingPageInjector(landingPageView);
    }

    /**
     * Clears the container path as though it is empty. If this was supposed to hold an Ad, the view is reset
     *
     * @param container the container path to clear
     */
    private static void clearContainer(ViewGroup container) {
        // Dropping the tag also drops the "ntv" marker, so getAdView treats the wrapper as empty.
        container.removeAllViews();
        container.setTag(null);
    }

    /**
     * Place ad to the view supplied for given position & section.  If ad is already present, pull ad from cache.
     * If not in cache, the ad is requested and placed again when the request finishes.
     *
     * @param v           the View to place the ad in, could be the View behind the container or a specific view present
     *                    on the container
     * @param container   the View that represents the container.
     * @param sectionUrl  the section the view represents
     * @param position    the index of the view to place
     * @param adapter     the NtvSectionAdapter the SDK will handle callbacks with
     * @param customParams (optional) custom parameters
     * @return true if ad was successfully placed. False if no ad is available or failed
     */
    public static boolean placeAdInView2(final ViewGroup v, final ViewGroup container, final String sectionUrl, final int position, final SectionAdapter adapter, final Map<String, String> customParams) {
        if (adapter == null) {
            log("ERROR - NtvSectionAdapter not set. Could not find ad at index.");
            return false;
        }

        final SectionState section = SectionRegistry.getInstance().getSection(sectionUrl);
        section.adapter = adapter;

        // While ad serving is disabled this check is skipped, so ads already stored can still be
        // shown.
        if (!AdConfig.getInstance().adServingDisabled && !section.shouldPlaceAd(position)) {
            log("placeAdInView() called but section adapter method shouldPLaceAdAtIndex() returned false.");
            return false;
        }

        // Reset the section if the underlying view containers need to recycle
        if (section.helper != null && section.helper.getContainer() != container) {
            // Stored placements and the tracker belong to one container. Switching containers
            // drops all of them, including campaign and id lists.
            SectionRegistry.getInstance().clearSection(sectionUrl);
        }

        // Return any existing ad for position.
        final AdContent ad = SectionRegistry.getInstance().getAd(sectionUrl, position);
        // A real ad is injected and tracked, and the method returns true. A non-placeholder non-ad
        // still goes to the tracker but returns false. A placeholder means a request is in flight:
        // the slot shows loading and counts as placed.
        if (ad != null) {
            if (!ad.isPlaceholder) {
                if (ad.isAdContent) {
                    ViewUtils.setLoadingState(v, false);

                    // Video ads need a VideoManager bound to the current container. One bound to
                    // another container is replaced.
                    if ((ad.adType == AdType.IN_FEED_VIDEO || ad.adType == AdType.IN_FEED_AUTO_PLAY_VIDEO) &&
                            (section.extras == null || section.extras.container != container)) {
                        section.extras = new VideoManager(container);
                    }

                    ViewType viewType = InjectorService.findViewType(ad.adType);
                    AdInjector viewInjector = InjectorService.getInstance().getInjector(viewType, sectionUrl, position);

                    if (viewInjector != null) {
                        viewInjector.injectView(v, ad, section);
                    } else {
                        log("ERROR in placeAdInView, viewInjector was not found");
                    }
                }
                renderAd(v, container, ad, section);
                return ad.isAdContent;

            } else {
                clearContainer(v);
                ViewUtils.setLoadingState(v, true);
                return true;
            }
        }

        // With serving disabled nothing new is requested; only the stored ads above can be shown.
        if (AdConfig.getInstance().adServingDisabled) {
            return false;
        }

        // We need an ad at index and still have further placements available for section so fire request
        if (section.needsAd(position)) {
            // The placeholder reserves the position before the request fires. Repeated binds while
            // it is in flight then take the placeholder branch instead of requesting again.
            SectionRegistry.getInstance().addPlaceholder(sectionUrl, position);

            // While section.ready is set no request is made, but the placeholder still reserves
            // the slot.
            if (!section.ready) {
                Integer pTargetIndex = section.adIndexes.get(position);
                final Map<String, String> capturedParams;

                if (pTargetIndex != null) {
                    if (customParams == null) {
                        capturedParams = new HashMap<>();
                    } else {
                        capturedParams = customParams;
                    }

                    // When the caller passes a map, that same map gains the entry. For example, if
                    // adIndexes maps position 7 to 2, the request carries ntv_ptd=2.
                    capturedParams.put("ntv_ptd", pTargetIndex.toString());

                } else {
                    capturedParams = customParams;
                }

                // The success callback runs on the request's callback thread. All view work and
                // adapter calls are posted to the main thread.
                fetchAdForSection(sectionUrl, capturedParams, position, new Runnable() {
                    @Override
                    public void run() {
                        // RUNS IN BACKGROUND THREAD
                        AdContent latest = SectionRegistry.getInstance().getAd(sectionUrl, position);
                        // No real ad landed at this position. The placeholder flag is cleared, so
                        // the slot reads as a non-ad, and the result is rendered as it is.
                        if (latest == null || !latest.isAdContent) {
                            SectionRegistry.getInstance().removePlaceholder(sectionUrl, position);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    renderAd(v, container, latest, section);
                                    adapter.onAdInserted(sectionUrl, position);
                                }
                            });
                            return;
                        }

                        // Re-entering on the main thread finds the stored ad and takes the
                        // existing-ad branch.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                placeAdInView2(v, container, sectionUrl, position, adapter, capturedParams);
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The request failed, so reset the section state
                        SectionRegistry.getInstance().removePlaceholder(sectionUrl, position);
                        SectionRegistry.getInstance().getSection(sectionUrl).reset();
                        // This may run off the main thread, so the adapter and the view are
                        // touched only from the posted runnable.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.onError(sectionUrl, new Exception());
                                ViewUtils.setLoadingState(v, false);
                            }
                        });
                    }
                });
            }

            // Returns true with the loading state whether or not a request was fired, so getAdView
            // does not fall back to content for this slot.
            clearContainer(v);
            ViewUtils.setLoadingState(v, true);
            return true;
        }

        // No slot is left for this position, so the caller shows content.
        ViewUtils.setLoadingState(v, false);
        log("Ad request was successful but no (additional) placements exist in section: " + sectionUrl +
                ". Please contact a representative at sdksupport@brightfeed.example.");

        return false;
    }

    /**
     * Returns whether the given position has an existing viewable ad to place for the given section.
     * @param sectionUrl the section url
     * @param position the index of the ad for which to determine eligibility
     * @param adapter the NtvSectionAdapter the SDK will handle callbacks with
     * @return whether or not an ad can be placed
     */
    public static boolean canPlaceAd(String sectionUrl, int position, SectionAdapter adapter) {
        // If serving is disabled and a placement is stored at this index, only a real ad counts.
        // Otherwise a real ad, a placeholder, or a slot that still needs an ad all count.
        final SectionState section = SectionRegistry.getInstance().getSection(sectionUrl);

        if (AdConfig.getInstance().adServingDisabled && section.placementsByIndex.containsKey(position)) {
            AdContent ad = section.placementsByIndex.get(position);
            return (ad != null && ad.isAdContent);

        } else if (section.shouldPlaceAd(position)) {
            AdContent ad = SectionRegistry.getInstance().getAd(sectionUrl, position);
            return ((ad != null && (ad.isAdContent || ad.isPlaceholder)) || section.needsAd(position));

        } else {
            return false;
        }
    }

    /**
     * Requests an ad for the section and caches it.
     *
     * @param sectionUrl the section url to fetch the ad for
     */
    private static void fetchAdForSection(final String sectionUrl, Map<String, String> customParams,
            final int index, final Runnable onSuccess, final Runnable onFailure) {
        // Any exception before the request is issued reaches onFailure on the calling thread.
        try {
            Integer pTargetIndex = SectionRegistry.getInstance().getSection(sectionUrl).adIndexes.get(index);
            if (pTargetIndex != null) {
                if (customParams == null) {
                    customParams = new HashMap<>();
                }

                customParams.put("ntv_ptd", pTargetIndex.toString());
            }

            getInstance().manager.requestPlacement(sectionUrl, customParams, new AdRequestManager.PlacementCallback() {
                @Override
                public void onResponse(AdContent ad, JSONObject sysInfo, Exception e) {
                    try {
                        SectionState section = SectionRegistry.getInstance().getSection(sectionUrl);
                        // Stored before validation, so the ViewabilityTracker that renderAd
                        // creates later is built with this response.
                        section.sectionJson = sysInfo;

                        int viewableDelay = 0;
                        int viewableRatio = 0;

                        try {
                            viewableDelay = sysInfo.getInt("viewableDelay");
                            viewableRatio = sysInfo.getInt("viewableRatio");

                        } catch (Exception ex) {
                            log("Error - Invalid sysInfo from server with section: " + sectionUrl + ". Please contact a representative at sdksupport@brightfeed.example.");
                            ad.isAdContent = false;
                            onFailure.run();
                            return;
                        }

                        // A response is accepted only with no error and at least one viewability
                        // value that is non-zero and within bounds: delay at most 100000, or ratio
                        // at most 100. For example, delay 0 with ratio 50 passes, while delay 0
                        // with ratio 150 fails.
                        if (e != null) {
                            log("fetchAndCacheAdForSection ERROR: " + e.getMessage());
                            onFailure.run();
                        } else if ((viewableDelay != 0 && viewableDelay <= 100000) ||
                                (viewableRatio != 0 && viewableRatio <= 100)) {

                            if (ad != null) {
                                // A ready or filtered section is cleared first, so the new ad
                                // starts a fresh set of placements.
                                if (section.ready || section.filtered) {
                                    SectionRegistry.getInstance().clearSection(sectionUrl);

                                }
                                SectionRegistry.getInstance().putAd(sectionUrl, ad);

                                // Cache campaign ID upon successful ad response, if it exists
                                if (ad.rawJson.has("adCampaignID")) {
                                    section.campaignIds.add(ad.rawJson.getInt("adCampaignID"));
                                }

                                ViewType viewType = InjectorService.findViewType(ad.adType);
                                // With no registered layout for its view type, the ad is still
                                // stored but marked as a non-ad, so it is never injected or added
                                // as a placement.
                                if (!InjectorService.getInstance().hasInjectors(viewType, sectionUrl, index)) {
                                    ad.isAdContent = false;
                                    log("ERROR - Could not find layout for ad type `" + ad.adType + "`. Please make sure you register an ad template layout for each ad type with the BrightfeedSDK");
                                }

                                if (ad.isAdContent) {
                                    section.addPlacement(ad);
                                }

                                ad.sectionId = sectionUrl;

                                if (section.adapter != null) {
                                    // This must run in the main loop thread
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            section.adapter.onPlacementLoaded(sectionUrl, ad);
                                        }
                                    });
                                }

                                // onPlacementLoaded is only posted, so onSuccess can run before
                                // the adapter hears about the placement.
                                onSuccess.run();

                            } else {
                                // Send to error handler
                                log("Ad request was successful but no placements exist in section: " + sectionUrl +
                                        ". Please contact a representative at sdksupport@brightfeed.example.");
                                onFailure.run();
                            }
                        } else {
                            // Send to error handler
                            onFailure.run();
                        }
                    } catch (Exception ex) {
                        // Any parsing or state error inside the callback is reported as a failure.
                        log("fetchAndCacheAdForSection: " + ex.getMessage());
                        onFailure.run();
                    }
                }
            });

        } catch (Exception e) {
            log("fetchAndCacheAdForSection: " + e.getMessage());
            onFailure.run();
        }
    }

    /**
     * Hands the view and ad to the section's tracker, creating a new tracker when the container changed.
     *
     * @param view       the view to track
     * @param container  the view container
     * @param ad         the ad to render
     * @param section    the section state
     */
    private static void renderAd(View view, ViewGroup container, AdContent ad, SectionState section) {
        // If the section is new or has been recycled, allocate a new helper
        if (section.helper == null || section.helper.getContainer() != container) {
            // Tracking is per container: a change of container discards the old tracker.
            section.helper = new ViewabilityTracker(container, section.sectionJson);
        }
        section.helper.startTracking(view, ad);
    }

    /**
     * Initializes the landing page screen.
     *
     * @param sectionId the section associated with the ad
     * @param position  the index of the ad in the section
     */
    public static void openLandingPage(Activity activity, String sectionId, int position, Class<?> screenClass) {
        try {
            // Exceptions, including a failed cast, are only logged. Without a cached injector for
            // screenClass, nothing is shown.
            LandingPageInjector pageInjector = (LandingPageInjector) InjectorService.getInstance().findCachedInjector(ViewType.LANDING_PAGE, screenClass);
            AdContent ad = SectionRegistry.getInstance().getSection(sectionId).findByAdId(position);

            if (pageInjector != null) {
                pageInjector.injectLandingPage(activity, ad);
            }
        } catch (Exception ex) {
            log("Error in initLandingPage: " + ex.getMessage());
        }
    }

    /**
     * Optional: setClickoutEnabled - Whether or not a clickout icon is added to ads within sections.
     */
    public static void setClickoutIconEnabled(boolean enabled) {
        AdConfig.getInstance().setClickoutIconEnabled(enabled);
        log("Clickout icon enabled.");
    }

    private static void setSectionAdapter(SectionState section, SectionAdapter adapter) {
        if (section != null) {
            section.adapter = adapter;
        } else {
            log("cannot set a null adapter to section: " + section.sectionUrl);
        }
    }

    static void log(String message) {
        // Messages are dropped unless debug is on. Null messages, such as those from exceptions
        // without a message, are ignored.
        if (message != null && AdConfig.getInstance() != null && AdConfig.getInstance().isDebug()) {
            Log.d(TAG, message);
        }
    }
}
