package com.ralmetec.dailycuriosity.analytics;

import java.util.Collection;

/**
 * A false return lets the caller re-queue the events. An implementation may have removed some of
 * them from the collection before returning.
 */
public interface AnalyticsTransport {

    /**
     * Synchronously send the given batch of events and return if delivery was successful.
     *
     * @param events A collection of events
     * @param dropCount The number of events dropped since the last successful delivery
     * @return true if the events were delivered
     */
    public boolean deliver(Collection<AnalyticsEvent> events, int dropCount);
}
