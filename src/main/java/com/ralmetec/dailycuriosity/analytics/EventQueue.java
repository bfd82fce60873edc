package com.ralmetec.dailycuriosity.analytics;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Events queue for analytics tracker.
 */
public class EventQueue {
    public static final String TAG = "f";

    /** Queue for the events. */
    private final LinkedBlockingQueue<AnalyticsEvent> queue;

    /**
     * Queue size from which a flush is needed.
     */
    private final long flushThreshold;

    /**
     * Maximum size of the queue. Queue size is checked on every
     * new event (see {@link #offer(AnalyticsEvent)} method).
     */
    private final long maxSize;

    /**
     * Backing capacity is twice max, so push and addAll can go past maxSize. Once that capacity is
     * full, add throws IllegalStateException. Example: max 100 gives capacity 200.
     */
    public EventQueue(int max, int threshold) {
        this.maxSize = max;
        this.flushThreshold = threshold;
        this.queue = new LinkedBlockingQueue<AnalyticsEvent>((int) max * 2);
    }

    public boolean isEmpty() {
        return this.queue.isEmpty();
    }

    public boolean isFlushNeeded() {
        return this.queue.size() >= this.flushThreshold;
    }

    /**
     * Returns false once the size reaches maxSize, and the caller counts the event as dropped.
     */
    public boolean offer(final AnalyticsEvent event) {
        if (queue.size() >= maxSize) {
            return false;
        } else {
            return queue.offer(event);
        }
    }

    /**
     * Pushes event directly into the queue. This is for a persisted events read form android preferences. This will
     * always push, even if {@link #maxSize} was already reached.
     *
     * @param event Event to store.
     */
    public void push(final AnalyticsEvent event) {
        queue.add(event);
    }

    /**
     * Bulk add events to the queue. This does not check the maxSize limit.
     *
     * @param events Events to be pushed into the queue.
     */
    public void addAll(Collection<AnalyticsEvent> events) {
        queue.addAll(events);
    }

    /**
     * Empties the queue in FIFO order into a new list. The result is an empty list when nothing is
     * queued.
     */
    public Collection<AnalyticsEvent> drain() {
        final Collection<AnalyticsEvent> q = new LinkedList<AnalyticsEvent>();
        queue.drainTo(q);
        return q;
    }
}
