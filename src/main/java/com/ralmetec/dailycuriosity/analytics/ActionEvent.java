/*
 * Describes one user action as an analytics event whose exposed fields Gson writes under the
 * snake_case keys given, with a builder that fills in the timestamp and UTC offset.
 */
package com.ralmetec.dailycuriosity.analytics;

import android.os.Bundle;

import com.ralmetec.dailycuriosity.util.DateUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActionEvent extends AnalyticsEvent
{

    public static final String TAG = "e";
    @Expose
    @SerializedName("session_id")
    protected final long sessionId;

    @Expose
    @SerializedName("user_id")
    protected final long userId;

    @Expose
    @SerializedName("action")
    protected final String action;

    @Expose
    @SerializedName("timestamp")
    protected final long timestamp;

    @Expose
    @SerializedName("utc_offset")
    protected String utcOffset;

    /**
     * Session and user ids arrive as strings and are parsed to long here, so a null or non-numeric
     * id makes Long.parseLong throw NumberFormatException; the offset in seconds is stored as its
     * decimal text, e.g. 3600 becomes "3600".
     */
    public ActionEvent(String action, String name, String sessionId, String userId, long timestamp, int utcOffset, Bundle extra)
    {
        super(name, extra);
        this.sessionId = Long.parseLong(sessionId);
        this.userId = Long.parseLong(userId);
        this.action = action;
        this.timestamp = timestamp;
        this.utcOffset = String.valueOf(utcOffset);
    }

    public static class Builder {
        private  String userId;
        private  String sessionId;
        private  String action;
        /**
         * Captured when the Builder is created, not when build() runs, so a builder that is kept
         * and reused stamps later events with its creation time.
         */
        private  long timestamp = System.currentTimeMillis();
        private  String name;
        private  Bundle extras;
        private  int utcOffset = DateUtils.getTimezoneOffsetSeconds();
        public Builder() {}
        public Builder setAction(final String action) { this.action = action; return this; }
        public Builder setExtras(final Bundle extras) { this.extras = extras; return this; }
        public Builder setSessionId(final String sessionId) { this.sessionId = sessionId; return this; }
        public Builder setUserId(final String userId) { this.userId = userId; return this; }
        public ActionEvent build() { return new ActionEvent(action, name, sessionId, userId, timestamp, utcOffset, extras); }
    }


}
