/*
 * Sends a batch of analytics events as one JSON POST to the events endpoint and reports
 * accumulated delivery failures separately. Each call passes through RetryInterceptor, which
 * repeats failed requests with a growing sleep but stops at once on HTTP 400. On a 400, the
 * backend's per-event errors are used to drop the rejected events, and the rest is resent
 * recursively up to maxRetries times. Failures are only collected in ErrorStats and are posted to
 * the stats endpoint after the next successful send.
 */
package com.ralmetec.dailycuriosity.analytics;

import android.util.Log;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.HttpClientFactory;
import com.ralmetec.dailycuriosity.util.JsonHelper;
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
 * Implements batch upload of analytics events.
 */

public class EventUploader implements EventSender {

	public static final MediaType JSON_TYPE = MediaType.parse("application/json");


	private static final String TAG = "d";
    static String getTag(){
        return TAG;
    }


	/** A network client for upload events and causes, etc. */
	private final OkHttpClient client;

	/** Collects delivery failures and reports them to the backend. */
	private final ErrorStats errorStats;

	/** How many times the current batch was resent after the backend rejected some of its events. */
	private long consecutiveRetries = 0;

	/** Maximum number of network call attempts made by the retry interceptor. */
	private long maxAttempts = AnalyticsConfig.EventsConfig.getMaxRetries();

	/** Maximum number of resends after the backend rejected part of a batch. */
	private long maxRetries = AnalyticsConfig.EventsConfig.getMinBatchSize();

	public EventUploader() {

			this.client = HttpClientFactory.getInstance().createUploadClient();

		this.client.interceptors().add(new RetryInterceptor());

		this.errorStats = new ErrorStats();
	}

	/**
	 * Returns true only when the final response is successful; a null or empty batch returns false
	 * without any request. Being synchronized, concurrent callers run one at a time and share one
	 * consecutiveRetries counter.
	 */
	@Override
	public synchronized boolean send(final Collection<AnalyticsEvent> batch, int dropCount) {

		boolean sent = false;
		if (batch != null && !batch.isEmpty()) {
			final int count = batch.size();

			final String data = buildPayload(batch).toString();
			final RequestBody requestBody = RequestBody.create(JSON_TYPE, data);


            final Request request = new Request.Builder().url(AppConfig.getEventsUrl() + "/v2/track")
                    .post(requestBody).build();
			try {

				Response response = client.newCall(request).execute();
				if (response.isSuccessful()) {
					response.body().close();
					sent = true;
					errorStats.sendStats(count, data.getBytes().length, dropCount);
					sent = true;
				} else {
					if (response.code() == 400 && consecutiveRetries < maxRetries) {
						// removeRejectedEvents increments consecutiveRetries before the nested
						// call, and this call's finally runs only after the nested one returns, so
						// deeper resends see the higher count until the limit stops them.
						return send(removeRejectedEvents(readBody(response), batch), dropCount);
					} else {
						response.body().close();
						errorStats.addFailure("STATUS_CODE_" + response.code());
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException: Delivery failed", e);
				errorStats.addFailure("OTHER: " + e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, "Exception: Delivery failed", e);
				errorStats.addFailure("OTHER: " + e.getMessage());
			} finally {
				// Resets the counter on every exit, so each new batch starts with no resends
				// counted.
				consecutiveRetries = 0;
			}
		}
		return sent;
	}

	private String readBody(final Response response) {
		try {

			final String result = response.body().string();
			response.body().close();
			return result;

		} catch (IOException e) {
			return null;
		}

	}

	private JsonObject buildPayload(final Collection<AnalyticsEvent> events) {
		JsonArray eventArray = new JsonArray();
		for (AnalyticsEvent event : events) {
			JsonObject json = event.toJson();
			// The type property is stripped from each event before upload, so it never reaches the
			// track endpoint.
			if (json.has("type")) {
				json.remove("type");
			}
			eventArray.add(json);
		}

		JsonObject e = new JsonObject();
		e.add("events", eventArray);
		return e;
	}

	/**
	 * Entries in errors.events are matched to batch events by position, and any non-null entry
	 * removes that event. E.g. a batch of three with errors [null, {..}] keeps the first and third
	 * events and drops the second; events beyond the array's end are kept. The batch is modified
	 * in place.
	 */
	private Collection<AnalyticsEvent> removeRejectedEvents(final String response, final Collection<AnalyticsEvent> batch) {
		final JsonObject object = (JsonObject) AnalyticsEventMarshaller.jsonParser.parse(response);
		final JsonObject errors = JsonHelper.getObject(object, "errors");
		if (errors != null) {
			final JsonArray eventErrors = JsonHelper.getArray(errors, "events");
			int idx = 0;
			for (final Iterator<AnalyticsEvent> i = batch.iterator(); i.hasNext(); ) {
				i.next();
				final JsonElement element = (eventErrors != null && idx < eventErrors.size()) ? eventErrors.get(idx++) : null;
				if (element != null && !element.isJsonNull()) {
					i.remove();
				}
			}
		}

		consecutiveRetries++;
		return batch;
	}

	final private class RetryInterceptor implements Interceptor {

		@Override
		public Response intercept(Chain chain) {

			Request original = chain.request();

			Response response = null;
			boolean successful = false;
			// Makes up to maxAttempts calls and returns the response from the last attempt; if
			// every attempt threw IOException, the result is null.
			for (int i = 1; !successful && i <= maxAttempts; i++) {
				try {
					if (response != null) {
						// A response that is about to be replaced is closed first, so its
						// connection is released.
						response.body().close();
					}
					response = chain.proceed(original);
					successful = response.isSuccessful();
					// A 400 is returned at once without sleeping, so send() can read which events
					// were rejected.
					if (!successful && response.code() == 400) {
						break;
					}
					if (!successful) {
						Thread.sleep(backoffDelay(i));
					}
				} catch (InterruptedException ie) {
					Log.e(TAG, "TrackerInterceptor was interrupted", ie);
					Thread.currentThread().interrupt();
				} catch (IOException ioe) {
					Log.e(TAG, "TrackerInterceptor request failed", ioe);
				}
			}
			return response;
		}

		/**
		 * Sleep in milliseconds before the next attempt: attempt 1 waits 0, attempt 2 waits 2000
		 * and attempt 3 waits 6000.
		 */
		private int backoffDelay(int retry) {
			// retry * retry - retry seconds * 1000 ms
			return ((retry * retry) - retry) * 1000;
		}
	}

	/**
	 * A statistic counter helper for sent events.
	 */

	final private class ErrorStats {

		private long startTime;
		private long endTime;
		private final ArrayList<String> failures;

		private final OkHttpClient client;

		ErrorStats() {
			this.failures = new ArrayList<String>();
			this.client = HttpClientFactory.getInstance().createUploadClient();
		}

		/**
		 * startTime marks the first failure since the last report and is kept until reset().
		 */
		public void addFailure(final String error) {
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
			}
			failures.add(error);
		}

		/**
		 * Called only after a successful send. It posts nothing when no failures were collected;
		 * otherwise it reports them together with the size of the batch just sent, its payload
		 * bytes and the drop count.
		 */
		public void sendStats(final int queueSize, int payloadSize, int dropCount) {
			final int failureCount = failures.size();
			if (failureCount > 0) {
				endTime = System.currentTimeMillis();

				final JsonObject payload = new JsonObject();

				payload.addProperty("start", startTime);
				payload.addProperty("end", endTime);
				payload.addProperty("failure_count", failureCount);
				payload.addProperty("queue_size", queueSize);
				payload.addProperty("payload_size", payloadSize);
				payload.addProperty("evicted_count", dropCount);
				payload.add("reason", JsonHelper.toJsonArray(failures));

				final RequestBody requestBody = RequestBody.create(JSON_TYPE, payload.toString());
				final Request request = new Request.Builder().url(AppConfig.getEventsUrl() + "/v1/track/stats/errors").post(requestBody).build();
				try {
					final Response response = client.newCall(request).execute();
					response.isSuccessful();
					response.body().close();
				} catch (Exception e) {
					Log.e(TAG, "Delivery of analytics events failed", e);
				} finally {
					// Failures are cleared whether or not the report is delivered, so the same
					// failures are not reported twice.
					reset();
				}
			}
		}

		private void reset() {
			startTime = 0;
			endTime = 0;
			failures.clear();
		}
	}
}
