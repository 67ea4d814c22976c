/*
 * Declares the callback through which the audio cache reports each status it sets on an item to a
 * single listener.
 */
package com.elvovex.lagu_via_vallen_terbaru;

/**
 * What the audio cache offers its callers; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Hears every status that the cache sets on an item, keyed by the item's URI.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
