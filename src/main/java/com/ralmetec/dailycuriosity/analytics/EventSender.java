package com.ralmetec.dailycuriosity.analytics;

import java.util.Collection;

/**
 * Interface that defines the mechanism for delivering analytics events.
 */

public interface EventSender {

	/**
	 * Returns true when delivered. On false, the caller requeues the collection.
	 */
	public boolean send(Collection<AnalyticsEvent> collection, int dropCount);


}
