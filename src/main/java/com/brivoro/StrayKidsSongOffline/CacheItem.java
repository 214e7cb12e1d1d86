/*
 * Holds one item's stored path, name, size, cached flag and download status as plain mutable
 * fields, which AudioCacheMap reads and writes under its own lock.
 */
package com.brivoro.StrayKidsSongOffline;

/**
 * One tracked download of an AudioCacheMap, which keys it by its source URI.
 */
public class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public String name = "";
    public int size;
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;

    /**
     * An item with empty values, for when no cache map is active.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so a caller that changes it affects no other caller.
        return new CacheItem();
    }
}
