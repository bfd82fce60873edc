// Stand-in for the Google Mobile Ads SDK (not served here): an ad request with custom targeting.
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only custom targeting, copied when built so later Builder calls leave a built request
 * unchanged; setting a key again replaces its earlier values.
 */
public final class PublisherAdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    final Map<String, List<String>> customTargeting;

    private PublisherAdRequest(Builder builder) {
        customTargeting = new LinkedHashMap<>(builder.customTargeting);
    }

    public static final class Builder {
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            List<String> values = new ArrayList<>();
            values.add(value);
            customTargeting.put(key, values);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, values == null ? new ArrayList<String>() : new ArrayList<>(values));
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
