package com.ralmetec.dailycuriosity.analytics;

import android.util.Log;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.HttpClientFactory;
import com.ralmetec.dailycuriosity.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Sends batches of events as {"events":[...]} JSON. Failures are collected in DeliveryStats and
 * reported only after a later delivery succeeds.
 */
public class AnalyticsHttpTransport implements AnalyticsTransport {
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

    public static final MediaType MIME_JSON = MediaType.parse("application/json");

    private static final String TAG = AnalyticsHttpTransport.class.getSimpleName();

    private final OkHttpClient httpClient = HttpClientFactory.getInstance().createAnalyticsClient();
    private final DeliveryStats stats;

    /**
     * Number of rejected-event removal retries done so far, and the configured retry limits.
     */
    private long retryCount = 0, maxSendRetries, maxPluckRetries;

    /**
     * Retry limits are read once here. The retry interceptor is added only to this client, so the
     * stats report sent by DeliveryStats through its own client is not retried.
     */
    public AnalyticsHttpTransport() {
        maxSendRetries = AnalyticsConfig.EventsConfig.getMaxRetries();
        maxPluckRetries = AnalyticsConfig.EventsConfig.getMinBatchSize();

        // Attach retry interceptor to our internal HTTP client
        httpClient.interceptors().add(new RetryInterceptor());

        stats = new DeliveryStats();
    }

    @Override
    public synchronized boolean deliver(Collection<AnalyticsEvent> events, final int dropCount) {
        // Reject delivery of empty payload
        if (events == null || events.isEmpty()) return false;

        final int eventsCount = events.size();
        final String jsonPayload = buildPayload(events).toString();

        // Build our POST request
        final RequestBody payload = RequestBody.create(MIME_JSON, jsonPayload);
        final Request request = new Request.Builder()
                .url(AppConfig.getEventsUrl() + "/v2/track")
                .post(payload)
                .build();

        try {
            // Runs through RetryInterceptor, so non-400 failures have already been retried by the
            // time a response arrives here.
            final Response response = httpClient.newCall(request).execute();
            // If our attempt was successful
            if (response.isSuccessful()) {
                response.body().close();
                // Log the deliver request for diagnostics
                stats.reportStats(eventsCount, jsonPayload.getBytes().length, dropCount);

                return true;

            // If we encountered an error, and we aren't sure which payloads were rejected
            }
            else if (response.code() == 400 && retryCount < maxPluckRetries) {
                // Parse response json to retrieve the rejected payloads
                // TODO enforce max_size of payload here before attempting resend
                return deliver(removeRejectedEvents(readBody(response), events), dropCount);
            }
            else {
                response.body().close();
                stats.addFailure("STATUS_CODE_" + response.code());
            }

        }
        catch (IOException e) {
            Log.e(TAG, "IOException: Delivery failed", e);
            stats.addFailure("OTHER: " + e.getMessage());

        }
        catch (Exception e) {
            Log.e(TAG, "Exception: Delivery failed", e);
            stats.addFailure("OTHER: " + e.getMessage());

        }
        finally {
            // Runs as each call returns, so nested resends still see the raised count on the way
            // down, and the next top-level delivery starts again at zero.
            retryCount = 0;
        }

        return false;
    }

    /**
     * Returns null if the body cannot be read.
     */
    private String readBody(Response response) {
        try {
            final String responseBody = response.body().string();

            // We're done with the content, so close it
            response.body().close();

            // Return the 400 that was handed back
            return responseBody;
        }
        catch (IOException e) {
            // TODO handle fallback
        }

        return null;
    }

    /**
     * Build the request body.
     *
     * @return JsonObject in the form of {@code {"events":[...]}
     */
    private JsonObject buildPayload(Collection<AnalyticsEvent> events) {
        final JsonArray jsonEventsArray = new JsonArray();

        for (AnalyticsEvent event : events) {
            final JsonObject o = event.toJson();

            // TODO this shouldn't be necesary
            if (o.has("type")) o.remove("type");

            jsonEventsArray.add(o);
        }

        // The final payload
        final JsonObject jsonEvents = new JsonObject();
        jsonEvents.add("events", jsonEventsArray);

        return jsonEvents;
    }

    /**
     * Retrieve the rejected payloads, remove them from our events collection,
     * then return it.
     *
     * @param responseBody the JSON body of the rejected request
     * @param events the events that were sent
     * @return the events without the rejected ones
     */
    private Collection<AnalyticsEvent> removeRejectedEvents(String responseBody, Collection<AnalyticsEvent> events) {
        // A body that is not a JSON object throws here, and deliver records it as an OTHER
        // failure.
        JsonObject root = (JsonObject) AnalyticsEventMarshaller.jsonParser.parse(responseBody);
        JsonObject errors = JsonUtils.getObject(root, "errors");

        if (errors != null) {
            // If errors were found, loop through them and remove any events that need to be stripped
            final JsonArray eventsErrorsList = JsonUtils.getArray(errors, "events");

            // Loop through all events and remove those that contain errors
            int index = 0;
            // Errors are matched to events by position. This holds because buildPayload walked the
            // same collection in the same order. A null or JSON-null entry keeps the event.
            for (Iterator<AnalyticsEvent> i = events.iterator(); i.hasNext();) {
                i.next();

                JsonElement e = index < eventsErrorsList.size() ? eventsErrorsList.get(index++) : null;

                // If an error exists, remove the event for this index
                if (e != null && !e.isJsonNull()) i.remove();
            }
        }

        // Counted even when no "errors" object was found; in that case the same events are resent.
        retryCount++;

        return events;
    }

    /**
     * Interceptor used when delivering event payloads to our servers. This uses a
     * backoff/retry scheme.
     */
    private final class RetryInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) {
            final Request request = chain.request();

            boolean success = false;
            int attempts = 1;
            Response response = null;

            while (!success && attempts <= maxSendRetries) {
                try {
                    if (response != null) response.body().close();
                    response = chain.proceed(request);
                    success = response.isSuccessful();

                    if (!success) {
                        // Don't try to recover if the error was a status code of 400, since the
                        // payload probably contains invalid data
                        if (response.code() == 400) {
                            // Returned at once so deliver can remove the rejected events instead
                            // of resending identical data.
                            return response;

                        }
                        else {
                            // Pause then try again; quadratic back-off
                            Thread.sleep(backoffMillis(attempts));
                        }
                    }
                }
                catch (InterruptedException e) {
                    Log.e(TAG, "TrackerInterceptor was interrupted", e);
                    // Restores the interrupt flag. The loop still continues, and later sleeps
                    // throw at once while the flag is set.
                    Thread.currentThread().interrupt();
                }
                catch (IOException e) {
                    Log.e(TAG, "TrackerInterceptor request failed", e);
                }

                attempts++;
            }

            return response;
        }

        /**
         * (n² - n) seconds: attempt 1 waits 0 ms, attempt 2 waits 2000 ms, attempt 3 waits 6000
         * ms.
         */
        private int backoffMillis(int attempts) {
            // Back-off grows with the square of the attempt number
            return ((attempts * attempts) - attempts) * 1000;
        }
    }

    /**
     * TODO test retry/failure times
     * Delivery failure statistics; logs recoverable failures when delivering tracking events, then
     * sends a report after a successful request.
     */
    private final class DeliveryStats {
        private final ArrayList<String> failureReasons = new ArrayList<>();
        private final OkHttpClient httpClient = HttpClientFactory.getInstance().createAnalyticsClient();

        private long firstFailureTime, lastFailureTime;

        public void addFailure(String reason) {
            if (firstFailureTime == 0) firstFailureTime = System.currentTimeMillis();

            failureReasons.add(reason);
        }

        public void reportStats(int queueSize, int payloadSize, int rejectedCount) {
            final int failureCount = failureReasons.size();

            // No need to continue if we have no failures
            if (failureCount > 0) {
                // "end" is the time of the report, which comes after the last failure.
                lastFailureTime = System.currentTimeMillis();

                final JsonObject report = new JsonObject();
                report.addProperty("start", firstFailureTime);
                report.addProperty("end", lastFailureTime);

                report.addProperty("failure_count", (Number) failureCount);
                report.addProperty("queue_size", (Number) queueSize);
                report.addProperty("payload_size", (Number) payloadSize);
                report.addProperty("evicted_count", (Number) rejectedCount);
                report.add("reason", JsonUtils.parseListOfStrings(failureReasons));

                final RequestBody payload = RequestBody.create(MIME_JSON, report.toString());
                final Request request = new Request.Builder()
                        .url(AppConfig.getEventsUrl() + "/v1/track/stats/errors")
                        .post(payload)
                        .build();

                try {
                    // The result is ignored. The finally block clears the failures after this
                    // single attempt, whatever its outcome.
                    httpClient.newCall(request).execute().body().close();

                } catch (Exception e) {
                    Log.e(TAG, "Delivery of analytics events failed", e);

                } finally {
                    reset();
                }
            }
        }

        private void reset() {
            firstFailureTime = 0;
            lastFailureTime = 0;

            // Clear our cached failure reasons
            failureReasons.clear();
        }
    }
}
