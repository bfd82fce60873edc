/*
 * Holds the ad state of one section: queued and received placements, the indexes where ads sit,
 * and the ids collected from placements. recordIds fills the id sets and filteringLevel that
 * RequestClient.buildParams sends as filter parameters. addPlacement queues ads that pollPlacement
 * hands out first in, first out. shouldPlaceAd decides slots from stored indexes or from the
 * host's SectionAdapter.
 */
package net.sydalor.sdk;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import static net.ads.sdk.SdkLogger.log;

class SectionState {
    String sectionUrl;
    JSONObject sectionJson;

    boolean ready;
    boolean filtered;
    AdContent.FilterType filteringLevel;

    ViewabilityTracker helper;
    VideoManager extras;

    SectionAdapter adapter;
    List<AdContent> pendingPlacements = new ArrayList<>(); // Placements pending display, handed out in the order they were added.
    Map<Integer, AdContent> placementsByIndex = new HashMap<>(); // Placements keyed by index.
    Map<Integer, Integer> adIndexes = new HashMap<>(); // Indexes at which ads are placed
    /**
     * Used only when ad serving is disabled, as the single index that shouldPlaceAd accepts.
     */
    Integer placementIndex;

    // Ids received so far, sent back as filters on later placement requests
    Set<Integer> campaignIds = new HashSet<>();
    Set<Integer> adIds = new HashSet<>();
    Set<Integer> advertiserIds = new HashSet<>();
    /**
     * Keeps every added placement even after pollPlacement removes it from pendingPlacements, so
     * findByAdId can still find it.
     */
    List<AdContent> receivedPlacements = new ArrayList<>();

    @SuppressLint("UseSparseArrays")
    SectionState() {
        super();
    }

    /**
     * True before any section JSON is set, or when no placement is stored for this index.
     */
    boolean needsAd(int index) {
        return sectionJson == null || !placementsByIndex.containsKey(index);
    }

    /**
     * After this the section JSON is non-null, so needsAd depends only on placementsByIndex.
     */
    void reset() {
        SectionRegistry.getInstance().clearSection(sectionUrl);
        sectionJson = new JSONObject();
    }

    /**
     * Synchronized; returns the oldest pending placement, or null when none is queued.
     */
    synchronized AdContent pollPlacement() {
        AdContent placement;
        try {
            placement = null;
            if (pendingPlacements != null && !pendingPlacements.isEmpty()) {
                placement = pendingPlacements.remove(0);
            }
        } catch (Exception e) {
            placement = null;
            log(e.getMessage());
        }
        return placement;
    }

    void addPlacement(AdContent ad) {
        pendingPlacements.add(ad);

        receivedPlacements.add(ad);
    }

    /**
     * Returns the first received placement with that id. Placements without an id are skipped,
     * which also keeps a null adId from being unboxed.
     */
    AdContent findByAdId(int adId) {
        for (AdContent ad : receivedPlacements) {
            if (ad.adId != null && ad.adId == adId) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Determines if an ad should be inserted at the given index
     */
    boolean shouldPlaceAd(int index) {
        // With ad serving disabled the adapter is never asked; only placementIndex counts.
        if (AdConfig.getInstance().adServingDisabled) {
            if (placementIndex != null && placementIndex == index) {
                return true;
            }
        } else {
            if (adIndexes != null && adIndexes.containsKey(index)) {
                return true;
            } else if (adapter != null && sectionUrl != null) {
                return adapter.shouldPlaceAd(sectionUrl, index);
            } else {
                log("ERROR - Must implement NtvSectionAdapter method shouldPlaceAdAtIndexPath ");
            }
        }
        return false;
    }

    /**
     * Records id information from the placement so that later requests can send it as filters.
     */
    void recordIds(AdContent placement) {
        try {
            // Null fields are skipped, the last non-null filterType wins, and the sets drop
            // duplicate ids.
            if (null != placement.filterType) {
                filteringLevel = placement.filterType;
                log("filteringLevel: " + placement.filterType);
            }

            if (null != placement.adCampaignId) {
                campaignIds.add(placement.adCampaignId);
                log("campaignIdsReceived: " + placement.adCampaignId);
            }
            if (null != placement.adId) {
                adIds.add(placement.adId);
                log("adIdsReceived: " + placement.adId);
            }
            if (null != placement.advertiserId) {
                advertiserIds.add(placement.advertiserId);
                log("advertiserIdsReceived: " + placement.advertiserId);
            }

        } catch (Exception e) {
            log(e.getStackTrace()[0].getMethodName()
                    + " " + e.getStackTrace()[0].getLineNumber() + " " + e.getMessage());
        }
    }

}
