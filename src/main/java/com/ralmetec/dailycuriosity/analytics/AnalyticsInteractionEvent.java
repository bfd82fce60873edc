/*
 * Holds one user-interaction analytics event: an action name, numeric session and user ids, a
 * timestamp and a UTC offset, in fields that Gson serializes under the snake_case names set by
 * @SerializedName. The nested Builder collects the values through chainable setters and passes
 * them to the constructor, which parses both ids as numbers and stores the offset as text.
 */
package com.ralmetec.dailycuriosity.analytics;

import android.os.Bundle;

import com.ralmetec.dailycuriosity.util.DateUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Extended version of the AnalyticsEvent class to provide additional properties used for
 * structured user interaction related events.
 */
public class AnalyticsInteractionEvent extends AnalyticsEvent {
    public static final String TAG = AnalyticsInteractionEvent.class.getSimpleName();

    @SerializedName("utc_offset")
    @Expose
    protected String mClientOffset;

    @SerializedName("session_id")
    @Expose
    protected final long mSessionId;

    @SerializedName("user_id")
    @Expose
    protected final long mUserId;

    @SerializedName("action")
    @Expose
    protected final String mEventAction;

    @SerializedName("timestamp")
    @Expose
    protected final long mEventTimestamp;

    public AnalyticsInteractionEvent(String action, String id, String sessionId, String userId,
            long timestamp, int offset, Bundle extras) {

        super(id, extras);

        // Long.parseLong throws NumberFormatException for a null or non-numeric session or user
        // id, so both must be set to decimal digit strings before build(); for example, "42"
        // becomes 42L.
        this.mSessionId = Long.parseLong(sessionId);
        this.mUserId = Long.parseLong(userId);
        this.mEventAction = action;
        this.mEventTimestamp = timestamp;
        // The offset is kept as a string, so an offset of -18000 is written as "-18000" under
        // utc_offset.
        this.mClientOffset = String.valueOf(offset);
    }

    public String getAction() {
        return mEventAction;
    }

    public static class Builder {
        private String action;
        private Bundle extras;
        private String id;
        private String sessionId;
        private String userId;

        private long timestamp;
        private int offset;

        public Builder() {

            // Initialize timestamp and utc offset at instantiation
            timestamp = System.currentTimeMillis();
            offset = DateUtils.getTimezoneOffsetSeconds();

        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        /**
         * build() does no checks of its own, so action, id and extras are passed through even when
         * they are null.
         */
        public AnalyticsInteractionEvent build() {
            return new AnalyticsInteractionEvent(action, id, sessionId, userId, timestamp, offset, extras);
        }
    }
}
