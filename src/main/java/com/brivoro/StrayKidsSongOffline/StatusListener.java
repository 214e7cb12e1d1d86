/*
 * A single-method callback, so a lambda can serve as one.
 */
package com.brivoro.StrayKidsSongOffline;

/**
 * Told of every status change of a cache item, keyed by its source URI.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
