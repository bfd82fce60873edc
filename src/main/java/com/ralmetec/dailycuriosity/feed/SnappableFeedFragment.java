package com.ralmetec.dailycuriosity.feed;

/**
 * Marker interface with no methods; implementing it adds no behaviour.
 */
public interface SnappableFeedFragment {

}
