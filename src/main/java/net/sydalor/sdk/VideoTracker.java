/*
 * Turns a video ad's tracking configuration into pings sent through TrackingClient.
 * parseProgressTracking needs the duration and turns the "progress" section into three maps keyed
 * by playback time in milliseconds, each holding an array of tracking ids. fireContentEvent and
 * fireTrackingEvents resolve ids through the "map" section; on the main thread they ping the base
 * tracking URL, load any third-party HTML and record some ids in the ad's lists so they do not
 * fire twice. fireTimeOnContentTracking separately reports watched time from position deltas,
 * using lastPosition as its running reference.
 */
package net.sydalor.sdk;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class VideoTracker {

    public float lastPosition;
    private AdContent adConfig;
    private JSONObject mapConfig;
    /**
     * Read once, when the tracker is built, from the SDK-wide setting's toString. Each
     * time-on-content URL has it right after the base URL.
     */
    private String sessionId = SdkConfig.getInstance().timeOnContentActionType.toString();
    /**
     * Running sum of positive position deltas, sent as ntv_tv in total mode.
     */
    float totalWatched;

    /**
     * All three maps are keyed by milliseconds from the start; percentileEvents also receives the
     * "position" entries.
     */
    Map<Integer, JSONArray> percentileEvents;
    Map<Integer, JSONArray> continuousEvents;
    Map<Integer, JSONArray> cumulativeEvents;

    VideoTracker(AdContent adContent) {
        this.adConfig = adContent;
        // adContent.videoTracking must be non-null; mapConfig is null when there is no "map"
        // object.
        mapConfig = adContent.videoTracking.optJSONObject("map");
    }

    @SuppressLint("UseSparseArrays")
    void parseProgressTracking(int duration) {
        percentileEvents = new HashMap<>();
        continuousEvents = new HashMap<>();
        cumulativeEvents = new HashMap<>();
        JSONObject progress = adConfig.videoTracking.optJSONObject("progress");
        if (progress == null) return;
        Iterator<String> it = progress.keys();
        while (it.hasNext()) {
            JSONObject trackingData = progress.optJSONObject(it.next());
            if (trackingData == null) {
                AdSdk.log("Error - Invalid tracking data");
                continue;
            }
            JSONObject percentile = trackingData.optJSONObject("percentile");
            if (percentile != null) {
                Iterator<String> percentileIterator = percentile.keys();
                while (percentileIterator.hasNext()) {
                    String s = percentileIterator.next();
                    // A percentile key is a share of duration: with a duration of 30000 ms, key
                    // "25" gives 25 * 30000 / 100 = 7500 ms. A non-numeric key throws
                    // NumberFormatException out of this method.
                    int ms = (int) (Float.valueOf(s).floatValue() * duration / 100);
                    percentileEvents.put(ms, percentile.optJSONArray(s));
                }
            }

            JSONObject position = trackingData.optJSONObject("position");
            if (position != null) {
                Iterator<String> positionIterator = position.keys();
                while (positionIterator.hasNext()) {
                    String s = positionIterator.next();
                    // Position, continuous and cumulative keys are whole seconds, so "5" becomes
                    // 5000 ms.
                    int ms = Integer.valueOf(s) * 1000;
                    percentileEvents.put(ms, position.optJSONArray(s));
                }
            }

            JSONObject continuous = trackingData.optJSONObject("continuous");
            if (continuous != null) {
                Iterator<String> continuousIterator = continuous.keys();
                while (continuousIterator.hasNext()) {
                    String s = continuousIterator.next();
                    int ms = Integer.valueOf(s) * 1000;
                    continuousEvents.put(ms, continuous.optJSONArray(s));
                }
            }

            JSONObject cumulative = trackingData.optJSONObject("cumulative");
            if (cumulative != null) {
                Iterator<String> cumulativeIterator = cumulative.keys();
                while (cumulativeIterator.hasNext()) {
                    String s = cumulativeIterator.next();
                    int ms = Integer.valueOf(s) * 1000;
                    cumulativeEvents.put(ms, cumulative.optJSONArray(s));
                }
            }
        }
    }

    void setLastPosition(float lastPosition) {
        this.lastPosition = Float.isNaN(lastPosition) ? 0 : lastPosition;
    }

    /**
     * Reports the time advanced since the last call. A NaN position, or one at or below 0.1, is
     * ignored and leaves lastPosition unchanged. A backward jump moves lastPosition but sends
     * nothing, so the next delta counts from the new point. Example: last 3.0, current 5.5 gives
     * diff 2.5, so ntv_v=2 after truncation, and totalWatched grows by 2.5.
     */
    void fireTimeOnContentTracking(float currentPosition, TimeOnContentMode timeOnContentActionType)
    {
        if (Float.isNaN(currentPosition) || currentPosition <= 0.1)
        {
            return;
        }

        float diff = currentPosition - lastPosition;
        lastPosition = currentPosition;
        if (diff > 0) {
            totalWatched += diff;
            StringBuilder sb = new StringBuilder(adConfig.baseTrackingUrl);
            sb.append(sessionId);
            sb.append("&ntv_v=");
            sb.append((int) diff);
            // Only total mode appends the running total; increment mode sends just the delta.
            if (timeOnContentActionType == TimeOnContentMode.NtvTimeOnContentValueTotal) {
                sb.append("&ntv_tv=");
                sb.append((int) totalWatched);
            }

            TrackingClient.getInstance().pingUrl(sb.toString(), null, new Runnable() {
                @Override
                public void run() {
                    AdSdk.log("Failed to complete tracking request. Please contact help@vendor.example. Error - " + sessionId);
                }
            });


            AdSdk.log("fireTimeOnContentTracking " + sb.toString());
        }
    }

    /**
     * Looks up events.content[event]; a missing section or event name fires nothing.
     */
    void fireContentEvent(String event) {
        JSONObject events = adConfig.videoTracking.optJSONObject("events");
        if (null == events) return;
        JSONObject content = events.optJSONObject("content");
        if (null == content) return;
        final JSONArray trackingIds = content.optJSONArray(event);
        if (trackingIds != null) fireTrackingEvents(trackingIds);
    }

    /**
     * The work is posted to the main looper, so ids are checked and recorded there in posting
     * order.
     */
    void fireTrackingEvents(final JSONArray trackingIds) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(trackingIds != null) {
                    for (int i = 0; i < trackingIds.length(); i++) {
                        String trackingId = trackingIds.optString(i);

                        JSONObject map = mapConfig.optJSONObject(trackingId);
                        if (map == null) {
                            continue;
                        }
                        AdSdk.log("Tracking " + trackingId);

                        JSONArray first = map.optJSONArray("first");
                        String thirdPartyHtml = map.optString("third");
                        String qs = map.optString("qs");
                        int freq = map.optInt("freq");
                        boolean fireEvent = false;

                        // events already recorded in one of the lists are not fired again
                        if (!adConfig.impressionTrackingUrls.contains(trackingId)
                                && !adConfig.viewableTrackingUrls.contains(trackingId)
                                && !adConfig.inventoryTrackingUrls.contains(trackingId)) {
                            // An id already in any of the three lists is skipped. Otherwise it
                            // fires, and freq decides where it is recorded: 1 goes to impressions,
                            // 2 to viewables, and 0 to inventory only for mute or unmute. Any
                            // other freq or id is never recorded and fires every time.
                            fireEvent = true;

                            switch (freq) {
                                case 0:
                                    if (trackingId.equalsIgnoreCase("mute") || trackingId.equalsIgnoreCase("unmute")) {
                                        adConfig.inventoryTrackingUrls.add(trackingId);
                                    }
                                    break;
                                case 1:
                                    adConfig.impressionTrackingUrls.add(trackingId);
                                    break;
                                case 2:
                                    adConfig.viewableTrackingUrls.add(trackingId);
                                    break;
                            }
                        }

                        if (fireEvent) {
                            if (adConfig.baseTrackingUrl != null) {

                                String firstStr = "";

                                // Joins the "first" integers with commas, so [3, 7] gives "3,7"; a
                                // non-integer element reads as 0.
                                for (int j = 0; first != null && j < first.length(); j++) {
                                    int f = first.optInt(j);
                                    if (firstStr.length() > 0) {
                                        firstStr += "," + f;
                                    } else {
                                        firstStr += "" + f;
                                    }
                                }

                                // Base URL, joined ids and the "qs" string are concatenated with
                                // no separator added; optString yields "" for a missing qs.
                                String requestURL = adConfig.baseTrackingUrl + firstStr + qs;

                                AdSdk.log("fireVideoTrackingWithKeys: " + requestURL);

                                TrackingClient.getInstance().pingUrl(requestURL, null, new Runnable() {
                                    @Override
                                    public void run() {
                                        AdSdk.log("Failed to complete tracking request. Please contact help@vendor.example.");
                                    }
                                });

                            } else {
                                AdSdk.log("Video tracking failed. Could not find base tracking url. Please contact help@vendor.example.");
                            }

                            // optString does not return null here, so the empty check decides. The
                            // HTML is loaded whether or not a base tracking URL was found.
                            if (thirdPartyHtml != null && !thirdPartyHtml.isEmpty()) {
                                String htmlThirdParty = "<html><body>" + thirdPartyHtml + "</body></html>";

                                String baseURL = adConfig.baseTrackingUrl;
                                AdSdk.log("baseURL: " + baseURL + " htmlThirdParty: " + htmlThirdParty);

                                TrackingClient.getInstance().loadHtml(baseURL, htmlThirdParty);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Chooses whether time-on-content pings carry only the delta or the running total as well.
     */
    public enum TimeOnContentMode
    {
        NtvTimeOnContentValueTotal (0),
        NtvTimeOnContentValueIncrement (1);

        private final int value;

        TimeOnContentMode(int value)
        {
            this.value = value;
        }
    }
}
