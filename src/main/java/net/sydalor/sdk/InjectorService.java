/*
 * Keeps one process-wide registry of ad injectors grouped by view type and hands out the one to
 * use for a section placement. getInjector asks the section's adapter for a concrete view class.
 * It reuses a registered injector whose view has exactly that class, or builds the view through
 * its no-argument constructor, registers it through the matching add method and looks it up again.
 * When the adapter names no class, the first injector registered for the type is returned.
 * getInjector and the add methods synchronize on the singleton, which owns the map.
 */
package net.sydalor.sdk;

import android.annotation.SuppressLint;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InjectorService {

    /**
     * Lazily creates the singleton together with its map under the class lock; the map is created
     * only on this path, so every other method reaches it as instance.injectorsByType.
     */
    @SuppressLint("UseSparseArrays")
    static synchronized InjectorService getInstance() {
        if (instance == null) {
            instance = new InjectorService();
            instance.injectorsByType = new HashMap<AdContent.ViewType, List<AdInjector>>();
        }

        return instance;
    }

    private static InjectorService instance;

    /**
     * Lists per view type in registration order; a list is created on the first add for its type
     * and is never removed.
     */
    private Map<AdContent.ViewType, List<AdInjector>> injectorsByType;

    /**
     * Maps an ad type to the view type whose injectors render it: IN_FEED_VIDEO and
     * IN_FEED_AUTO_PLAY_VIDEO give VIDEO, while NATIVE, CLICK_OUT, null and any other type give
     * NATIVE.
     */
    static AdContent.ViewType toTemplateType(AdContent.AdType adType) {
        if (adType == null) {
            return AdContent.ViewType.NATIVE;
        }

        switch (adType) {
            case NATIVE:
                return AdContent.ViewType.NATIVE;
            case IN_FEED_VIDEO:
                return AdContent.ViewType.VIDEO;
            case IN_FEED_AUTO_PLAY_VIDEO:
                return AdContent.ViewType.VIDEO;
            case CLICK_OUT:
                return AdContent.ViewType.NATIVE;
            default:
                return AdContent.ViewType.NATIVE;
        }
    }

    /**
     * True only when a list exists for the type and holds at least one injector.
     */
    boolean hasInjectors(AdContent.ViewType templateType, String sectionId, int placementIndex) {
        return (instance.injectorsByType != null && instance.injectorsByType.get(templateType) != null) && instance.injectorsByType.get(templateType).size() > 0;
    }

    /**
     * Returns null when the section or its adapter is missing, when no class is named and nothing
     * is registered, or when building the view fails; exceptions are logged, not thrown.
     */
    synchronized AdInjector getInjector(AdContent.ViewType templateType, String sectionId, int placementIndex) {
        List<AdInjector> injectors = instance.injectorsByType.get(templateType);
        SectionState sectionState = SectionRegistry.getInstance().getSection(sectionId);
        try {
            if (sectionState == null || sectionState.adapter == null) {
                SdkLog.log("ERROR in getInjectorForTemplateType, section or section adapter is not found.");
                return null;
            }

            // The adapter can choose a view class per placement; a null class falls through to the
            // first registered injector for the type.
            Class injectorClass = sectionState.adapter.getInjectorClass(placementIndex, templateType);
            if (injectorClass != null) {
                // Reusing a registered injector with the same view class avoids building a second
                // view of that class.
                AdInjector injector = findCachedInjector(templateType, injectorClass);
                if (injector != null) return injector;
                // The class needs a no-argument constructor, and setAccessible lets a non-public
                // one be used; a missing constructor or one that throws lands in the catch and
                // yields null.
                Constructor constructor = injectorClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object adView = constructor.newInstance();

                // The new view is registered under its template type and then looked up; only the fallback case builds an injector directly.
                switch (templateType) {
                    case NATIVE:
                        // The cast throws ClassCastException, caught below, if the class does not
                        // implement the view interface for this type.
                        this.addNativeInjector((NativeAdView) adView);
                        break;
                    case LANDING_PAGE:
                        this.addLandingPageInjector((LandingPageView) adView);
                        break;
                    case VIDEO:
                        this.addVideoInjector((VideoAdView) adView);
                        break;
                    default:
                        // This injector is returned without being added to the map, so the next
                        // call for the same class builds a new view.
                        injector = new NativeAdInjector((NativeAdView) adView);
                        break;
                }
                // The adder has just appended an injector wrapping the new view, so this lookup
                // finds it by its class.
                if (injector == null) injector = findCachedInjector(templateType, injectorClass);
                return injector;
            } else if (injectorClass == null) {
                // Without an adapter choice the earliest registered injector wins.
                if (injectors != null && !injectors.isEmpty()) return injectors.get(0);
                else {
                    SdkLog.log("ERROR in getInjectorForTemplateType, injector not found for template type: " + templateType);
                    return null;
                }
            }

        } catch (Exception ex) {
            SdkLog.log("ERROR getInjectorForTemplateType: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Matches the view's runtime class exactly, so a subclass of the requested class does not
     * match; errors are logged and give null.
     */
    AdInjector findCachedInjector(AdContent.ViewType templateType, Class<?> adInjectorClass) {
        try {
            List<AdInjector> injectors = instance.injectorsByType.get(templateType);

            if (injectors != null && adInjectorClass != null)
                for (AdInjector injector : injectors) {
                    if (injector.getView() != null && adInjectorClass.equals(injector.getView().getClass())) {
                        SdkLog.log("found ntvInjector in cache: " + injector.getView().getClass());
                        return injector;
                    }
                }
        } catch (Exception ex) {
            SdkLog.log("ERROR in getInjectorForClassName: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Appends a new wrapper on every call, even for a view already registered; only logs if the
     * map was never created.
     */
    synchronized void addNativeInjector(NativeAdView nativeAd) {
        if (instance.injectorsByType == null) {
            SdkLog.log("ERROR: NtvInjectorService injectors is null");
            return;
        }
        if (instance.injectorsByType.get(AdContent.ViewType.NATIVE) == null)
            instance.injectorsByType.put(AdContent.ViewType.NATIVE, new ArrayList<AdInjector>());

        instance.injectorsByType.get(AdContent.ViewType.NATIVE).add(new NativeAdInjector(nativeAd));
    }

    synchronized void addVideoInjector(VideoAdView videoAdView) {
        if (instance.injectorsByType == null) {
            SdkLog.log("ERROR: Ntvinstance.injectorservice injectors is null");
            return;
        }
        if (instance.injectorsByType.get(AdContent.ViewType.VIDEO) == null)
            instance.injectorsByType.put(AdContent.ViewType.VIDEO, new ArrayList<AdInjector>());

        instance.injectorsByType.get(AdContent.ViewType.VIDEO).add(new VideoAdInjector(videoAdView));
    }

    synchronized void addLandingPageInjector(LandingPageView landingPageView) {
        if (instance.injectorsByType == null) {
            SdkLog.log("ERROR: NtvInjectorService injectors is null");
            return;
        }
        if (instance.injectorsByType.get(AdContent.ViewType.LANDING_PAGE) == null)
            instance.injectorsByType.put(AdContent.ViewType.LANDING_PAGE, new ArrayList<AdInjector>());

        instance.injectorsByType.get(AdContent.ViewType.LANDING_PAGE).add(new LandingPageInjector(landingPageView));
    }
}
