/*
 * Buffers analytics events in a bounded in-memory queue and sends them in batches on one
 * background scheduled thread, saving unsent events to shared preferences across pauses. track()
 * counts rejected events and starts an immediate flush once the queue reaches its flush threshold;
 * otherwise a flush is scheduled after a delay that grows with consecutive failures. flushTask
 * drains the queue and passes the batch and the drop count to the sender. It requeues the batch on
 * failure and schedules the next flush. pause() persists the queue and cancels the schedule, and
 * resume() reloads the queue and schedules again.
 */
package com.ralmetec.dailycuriosity.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralmetec.dailycuriosity.util.NetworkUtils;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues analytics events and periodically sends them to the backend.
 */

public class AnalyticsDispatcher {

	public static final String TAG = "g";

	/** A queue of analytics events. */
	private final EventQueue queue;

	/** Store boot events. */
	private final SharedPreferences prefs;

	/** On client side we need explicit delivery method. */
	private final EventSender sender;

	/** Application context. */
	private final Context context;

	/** A single-thread executor for the queue process task. */
	private final ScheduledExecutorService executor;

	// Sending retry backoff.

	private volatile boolean enabled;

	/** Delay for the queue process task. This is fixed. */
	private long baseDelay;

	/** Maximum backoff factor. */
	private long maxBackoff;

	/** Current backoff factor, this is incremented with each failure. */
	private volatile long backoffFactor;

	/** How many events where rejected since the last successful send. */
	private volatile int dropCount;

	/**
	 * Set while flushTask is sending; resume() and schedulePending() do nothing while it is set,
	 * and flushTask reschedules itself when it finishes.
	 */
	private final AtomicBoolean flushing = new AtomicBoolean(false);

	private ScheduledFuture<?> pendingFlush;

	public AnalyticsDispatcher(final Context context) {
		this.context = context;
		this.backoffFactor = 1;
		this.enabled = true;
		this.dropCount = 0;

        this.sender = new EventUploader();


		this.prefs = this.context.getSharedPreferences("curiosityAnalytics:Tracker", 0);

		final int maxQueueSize = (int) AnalyticsConfig.QueueConfig.getMaxQueueSize();
		final int flushThreshold = (int) AnalyticsConfig.QueueConfig.getFlushSize();
		this.baseDelay = AnalyticsConfig.EventsConfig.getProcessInterval();
		this.maxBackoff = AnalyticsConfig.EventsConfig.getFlushCount();
		this.executor = Executors.newSingleThreadScheduledExecutor();
		this.queue = new EventQueue(maxQueueSize, flushThreshold);

		// flushTask is a field initializer, which Java runs before this constructor body, so it is
		// already set when it is scheduled here.
		schedulePending();
	}

	public void flush() {
		if (executor != null && !executor.isShutdown() && !queue.isEmpty()) {
			try {
				executor.execute(flushTask);
			} catch (RejectedExecutionException e) {
				Log.e(TAG, "flush", e);
				persistQueue();
			}
		}
	}

	public void resume() {
		if (!flushing.get()) {
			backoffFactor = 1;
			restoreQueue();
			schedulePending();
		}
	}

	public void pause() {
		this.enabled = false;
		cancelScheduled();
		persistQueue();
	}

	public void track(final AnalyticsEvent event) {
		// offer refuses once the queue holds maxQueueSize events; the rejected event is discarded
		// and only counted, and the count goes to the sender with the next batch.
		if (!queue.offer(event)) {
			synchronized (this) {
				dropCount++;
			}
		}
		if (queue.isFlushNeeded()) {
			executor.execute(flushTask);
		}
	}

	/**
	 * Seconds until the next flush: e.g. with a base delay of 30, a backoffFactor of 4 and a
	 * maxBackoff of 3, the delay is 30 * 3 = 90.
	 */
	private long computeDelay() {
		return baseDelay * Math.min(backoffFactor, maxBackoff);
	}

	private void schedulePending() {
		if (!flushing.get()) {
			cancelScheduled();
			// Without a network nothing is scheduled, so sending waits for a later track() that
			// reaches the threshold, for flush() or for resume().
			if (NetworkUtils.isNetworkAvailable(this.context)) {
				try {
					pendingFlush = executor.schedule(flushTask, computeDelay(), TimeUnit.SECONDS);
				} catch (RejectedExecutionException e) {
					Log.e(TAG, "schedulePendingSend", e);
				}
			}
		}
	}

	private void cancelScheduled() {
		if (pendingFlush != null && !pendingFlush.isCancelled()) {
			pendingFlush.cancel(false);
			pendingFlush = null;
		}
	}

	private void restoreQueue() {
		Set<String> bootEvents = prefs.getStringSet("q_events", null);
		if (bootEvents != null && !bootEvents.isEmpty()) {
			for (String e : bootEvents) {
				AnalyticsEvent event = AnalyticsEvent.fromJson(e);
				if (event != null) {
					// push bypasses the size limit, so restored events are kept even if the queue
					// is already full.
					queue.push(event);
				}
			}
			prefs.edit().remove("q_events").apply();
		}
	}

	private void persistQueue() {
		// Draining empties the in-memory queue, and the key is overwritten even with an empty set;
		// identical JSON strings collapse into one entry in the set.
		Set<String> bootEvents = new TreeSet<String>();
		Collection<AnalyticsEvent> events = queue.drain();
		if (events != null && !events.isEmpty()) {
			for (AnalyticsEvent e : events) {
				bootEvents.add(e.toJson().toString());
			}
		}
		prefs.edit().putStringSet("q_events", bootEvents).apply();
	}

	private Runnable flushTask = new Runnable() {

		@Override
		public void run() {
			boolean sent = false;
			if (!flushing.get()) {
				flushing.set(true);
				final Collection<AnalyticsEvent> batch = queue.drain();
				sent = sender.send(batch, dropCount);
				if (!sent) {
					backoffFactor++;
					if (!batch.isEmpty()) {
						// Failed to send, push events back, so we don't lose them.
						try {
							// Requeuing skips the maxQueueSize check, but the underlying queue's
							// capacity of twice that size can still refuse the batch; in that case
							// the exception is logged and the batch is dropped.
							queue.addAll(batch);
						} catch (IllegalStateException e) {
							Log.e(TAG, "requeue", e);
						}
					}
				} else {
					backoffFactor = 1;
					// Reset drop count after successful send.
					synchronized (AnalyticsDispatcher.this) {
						dropCount = 0;
					}
				}
				flushing.set(false);
				enabled = true;
				schedulePending();
			}
		}
	};
}
