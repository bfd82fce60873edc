/*
 * Keeps one SectionState per section id in a lazily built shared registry and assigns ads to list
 * positions. putAd adds incoming ads to a section's pending placements. selectAd then moves them
 * into placementsByIndex, filling placeholder slots in ascending position order and then the
 * requested position. addPlaceholder and removePlaceholder mark and unmark slots around a request,
 * and clearSection wipes a section's ad state.
 */
package net.sydalor.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SectionRegistry {

    private static SectionRegistry instance;

    private Handler cacheHandler;

    private Map<String, SectionState> sections;

    /**
     * It is synchronized so that only one registry and one background HandlerThread are created;
     * cacheHandler is bound to that thread's looper.
     */
    static synchronized SectionRegistry getInstance() {
        if (instance == null) {
            instance = new SectionRegistry();
            instance.sections = new HashMap<>();

            HandlerThread thread = new HandlerThread("net.brightfeed.cache");
            thread.start();
            instance.cacheHandler = new Handler(thread.getLooper());
        }
        return instance;
    }

    /**
     * It never returns null: an unknown id gets a fresh SectionState stored under it, so every
     * lookup creates sections on demand.
     */
    synchronized SectionState getSection(String sectionId) {
        SectionState section = sections.get(sectionId);
        if (section == null) {
            section = new SectionState();
            section.sectionUrl = sectionId;
            sections.put(sectionId, section);
        }
        return section;
    }

    AdContent getAd(String sectionId, int index)  {
        return selectAd(getSection(sectionId), index);
    }

    void putAd(String sectionId, AdContent content) {
        getSection(sectionId).addPlacement(content);
    }

    void clearSection(String sectionId) {
        SectionState section = getSection(sectionId);
        if (section != null) {
            // This resets ad, tracking and index data; the adapter and any SectionState fields not
            // listed here keep their values.
            section.placementsByIndex.clear();
            section.adIndexes.clear();
            section.pendingPlacements.clear();
            section.campaignIds.clear();
            section.helper = null;
            section.sectionJson = null;

            section.receivedPlacements.clear();
            section.adIds.clear();
            section.advertiserIds.clear();
        }
    }

    private AdContent selectAd(SectionState section, int index) {
        // Example: with placeholders at 3 and 8 and one pending ad, position 3 takes the ad, the
        // pending list empties and the loop stops, leaving 8 a placeholder.
        if (!section.pendingPlacements.isEmpty()) {
            List<Integer> indices = new ArrayList<>(section.placementsByIndex.keySet());
            Collections.sort(indices);

            for (Integer position : indices) {
                AdContent existingAd = section.placementsByIndex.get(position);

                // Only placeholder entries are refilled; slots that already hold a real ad or an
                // emptied entry are kept.
                if (existingAd.isPlaceholder) {
                    AdContent newAd = section.pollPlacement();
                    if (newAd == null) {
                        // No pending placement left, so remove the placeholder
                        section.placementsByIndex.remove(position);

                    } else {
                        section.placementsByIndex.put(position, newAd);
                    }
                    if (section.pendingPlacements.isEmpty()) {
                        break;
                    }
                }
            }

            if (section.placementsByIndex.get(index) == null) {
                AdContent adContent = section.pollPlacement();
                if (adContent != null) {
                    section.placementsByIndex.put(index, adContent);
                }
            }
        }
        return section.placementsByIndex.get(index);
    }

    void addPlaceholder(String sectionId, int index) {
        SectionState section = getSection(sectionId);
        // It never overwrites an existing entry, so a repeat call, or a slot that already has an
        // ad, is left alone.
        if (!section.placementsByIndex.containsKey(index)) {
            AdContent tempContent = new AdContent();
            tempContent.isPlaceholder = true;
            section.placementsByIndex.put(index, tempContent);
        }
    }

    void removePlaceholder(String sectionId, int index) {
        SectionState section = getSection(sectionId);
        AdContent tempContent = section.placementsByIndex.get(index);
        if (tempContent != null) {
            // This clears only the flag: the blank entry stays mapped with isAdContent false, so
            // the slot reads as filled with no ad.
            tempContent.isPlaceholder = false;
        }
    }
}
