package com.ralmetec.dailycuriosity.analytics;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

public class AnalyticsQueue {
    public static final String TAG = AnalyticsQueue.class.getSimpleName();

    /**
     * Max size of the event deque before dropping occurs
     */
    private final long maxSize;

    /**
     * The number of buffered events at which a delivery is forced, ahead of the normal
     * schedule
     */
    private final long flushThreshold;

    /**
     * The internal collection used for buffering
     */
    private final LinkedBlockingQueue<AnalyticsEvent> queue;

    /**
     * Initializes a new AnalyticsQueue using the specified max size and flush threshold.
     *
     * @param maximum The maximum size the in memory queue is permitted to reach
     * @param threshold The size of the queue that should trigger a buffer flush (overriding the
     *                  normal flush schedule provided by AnalyticsTracker
     */
    public AnalyticsQueue(int maximum, int threshold) {
        // The internal capacity is twice maximum; e.g. 500 gives 1000. push() stops at maximum,
        // which leaves headroom for add/addAll when failed events are re-queued.
        maxSize = maximum;
        flushThreshold = threshold;

        // Our internal queue has a capacity of twice the max size
        queue = new LinkedBlockingQueue<>((int) maxSize * 2);
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public boolean shouldFlush() {
        return queue.size() >= flushThreshold;
    }

    /**
     * Returns false once maxSize is reached so the caller can count a drop. The size check and
     * offer are not atomic.
     */
    public boolean push(AnalyticsEvent event) {
        if (queue.size() >= maxSize) {
            return false;
        }

        return queue.offer(event);
    }

    /**
     * Ignores maxSize. LinkedBlockingQueue.add throws IllegalStateException once the doubled
     * capacity is full; addAll does the same.
     */
    public void add(AnalyticsEvent event) {
        queue.add(event);
    }

    public void addAll(Collection<AnalyticsEvent> events) {
        queue.addAll(events);
    }

    public AnalyticsEvent pop() {
        return queue.poll();
    }

    /**
     * Drains in FIFO order. Returns an empty list, never null.
     */
    public Collection<AnalyticsEvent> popAll() {
        final LinkedList<AnalyticsEvent> events = new LinkedList<>();
        queue.drainTo(events);

        return events;
    }

    public void clear() {
        queue.clear();
    }
}
