/*
 * Declares the cache operations a client reaches through the service binder. Each one names a
 * single item by the source URI that also keys it in AudioCacheMap. The interface also carries the
 * hook that sets a listener for status changes.
 */
package com.brivoro.StrayKidsSongOffline;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheControl {
    void setItemFlag(String fromUri, boolean flag);
    void setItemStatus(String fromUri, CacheItem.CacheStatus status);
    void setItemSize(String fromUri, int size);
    void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status);
    String getCacheDirectory();
    boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);
    boolean enqueueDownload(String fromUri);
    boolean deleteCachedItem(String fromUri);
    CacheItem getCacheItem(String fromUri);
    boolean isItemTracked(String fromUri);
    boolean isItemCached(String fromUri);
    String getItemPath(String fromUri);
    String getItemName(String fromUri);
    void setStatusListener(StatusListener listener);
}
