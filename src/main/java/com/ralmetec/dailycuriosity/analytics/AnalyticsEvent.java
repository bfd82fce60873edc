package com.ralmetec.dailycuriosity.analytics;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralmetec.dailycuriosity.simpleflake.SimpleflakeNative;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Base for analytics events. eventId and platform are annotated for JSON; the marshaller merges
 * parameters into the JSON as separate top-level properties.
 */
public abstract class AnalyticsEvent {
    public static final String TAG = AnalyticsEvent.class.getSimpleName();

    /**
     * A utility class that represents the target meta-data that should be
     * included with each json element
     */
    class PlatformInfo {
        @Expose
        @SerializedName("client")
        public String client = "Android";

        @Expose
        @SerializedName("client_version")
        public String clientVersion = "3.21.6";

        @Expose
        @SerializedName("user_agent")
        public String userAgent = System.getProperty("http.agent");

        @Expose
        @SerializedName("os")
        public String os = "Android";

        @Expose
        @SerializedName("os_version")
        public String osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);

        @Expose
        @SerializedName("device")
        public String device = Build.MODEL + " (" + Build.MANUFACTURER + ")";
    }

    /**
     * The unique identifier for the event
     */
    @Expose
    @SerializedName("event_id")
    protected final long eventId;


    /**
     * The meta-data for the platform the events should be associated to
     */
    @Expose
    @SerializedName("platform")
    protected PlatformInfo platform;

    protected Bundle parameters;

    /**
     * Builds an analytic event from json string
     *
     * @param raw The raw json element to deserialize into the appropriate object data
     * @return one of the child instances of the analytics type elements
     */
    public static AnalyticsEvent fromJson(final String raw) {
        // The "type" property names a class in this package, e.g. "ActionEvent" resolves to
        // com.ralmetec.dailycuriosity.analytics.ActionEvent. An unknown name logs and returns
        // null. Non-object JSON throws ClassCastException.
        JsonObject json = (JsonObject) AnalyticsEventMarshaller.jsonParser.parse(raw);
        Class clazz;

        try {
            String qualifiedNamespace = AnalyticsEvent.class.getPackage().getName() + "." + JsonHelper.getString(json, "type");

            clazz = Class.forName(qualifiedNamespace);
            return AnalyticsEventMarshaller.getInstance().deserializeEvent(json, clazz, null);
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "fromJson", ex);
            return null;
        }
    }

    /**
     * Generate a unique simpleflake id
     *
     * @return a simpleflake id
     */
    protected static String generateId() {
        return SimpleflakeNative.generateSimpleflakeId();
    }


    /**
     * A null id gets a fresh simpleflake id, and null parameters become an empty Bundle, so
     * getParameters is non-null for constructed events. A non-numeric id throws
     * NumberFormatException.
     */
    AnalyticsEvent(String eventId,
                 Bundle parameters) {
        if (eventId == null) {
            eventId = generateId();
        }
        if (parameters == null) {
            parameters = new Bundle();
        }

        this.eventId = Long.parseLong(eventId);
        this.parameters = parameters;
        this.platform = new PlatformInfo();
    }

    public Bundle getParameters() {
        return parameters;
    }

    public JsonObject toJson() {
        // Uses the runtime class as the type, so subclass fields are serialized too.
        return (JsonObject) AnalyticsEventMarshaller.getInstance().serializeEvent(this, this.getClass(), null);
    }
}
