/*
 * Keeps one cache file's items in insertion order in a LinkedHashMap, which is what makes "oldest"
 * mean first added. Every setter goes through track, which adds an unknown key and then trims, so
 * any setter can evict an older item and start an off-thread deletion of its file. Status setters
 * notify statusListener only after leaving the lock. readFrom and writeTo share one JSON shape, an
 * object whose "items" array lists key, path, size, cached and status in map order, so saving and
 * reloading keeps the eviction order.
 */
package com.brivoro.StrayKidsSongOffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by their source URI. It holds at most size items: adding one
 * more drops the oldest, deletes that item's cached file and reports the deletion to
 * deleteListener. Every method locks the map, so the worker threads of the loader and the updater
 * can use it too. readFrom and writeTo are the cache file's one reader and writer.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Has no delete listener, so evictions from it are never reported.
     */
    static final AudioCacheMap DEFAULT_INSTANCE = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, null);

    /**
     * The download folder of every map. The application sets it when the app starts.
     */
    private static String directory = "";

    /**
     * The field is static, so the value holds for every map, including DEFAULT_INSTANCE and the
     * maps the services create.
     */
    static void setDirectory(final String directory) {
        AudioCacheMap.directory = directory;
    }

    /**
     * Volatile so that a listener set on one thread is seen by worker threads, which notify
     * without holding the map's lock.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int size;
    /**
     * Insertion-ordered rather than access-ordered, so reading or updating an item does not make
     * it newer; only merge moves an existing key to the end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(final String key, final boolean cached) {
        track(key).cached = cached;
    }

    /**
     * The notification runs after the lock is released, so a listener that calls back into this
     * map or blocks does not hold it.
     */
    public void setStatus(final String key, final CacheItem.CacheStatus status) {
        synchronized (this) {
            track(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setSize(final String key, final int size) {
        track(key).size = size;
    }

    /**
     * Both fields change under one lock, so no reader sees the new size with the old status, and a
     * single notification follows.
     */
    public void setSizeAndStatus(final String key, final int size, final CacheItem.CacheStatus status) {
        synchronized (this) {
            final CacheItem item = track(key);
            item.size = size;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Empty for an item that isn't tracked.
     */
    public synchronized String getPath(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized void setPath(final String key, final String path) {
        track(key).path = path;
    }

    /**
     * The file name in the URI, for example "song.mp3" for "http://host/music/song.mp3".
     */
    public String getName(final String key) {
        // Uri.getLastPathSegment gives null for a URI with no path, and a null key is caught
        // before parsing; both cases yield "".
        final String name = (key != null) ? Uri.parse(key).getLastPathSegment() : null;
        return (name != null) ? name : "";
    }

    /**
     * Unlike getPath this never looks at the item; it only derives where a download of the key
     * would go in the shared directory.
     */
    public String buildPath(final String key) {
        return getDirectory() + "/" + getName(key);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * An empty item for one that isn't tracked.
     */
    public synchronized CacheItem getItem(final String key) {
        // The returned item is the live object, not a copy, so writes to it bypass both the lock
        // and the listener.
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The other map's items go into this one, replacing items under the same key.
     */
    public void merge(final AudioCacheMap other) {
        // The other map is copied under its own lock, and this one is locked only afterwards, so
        // the two locks are never held together.
        final Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Removing before putting moves an existing key to the end, marking it newest; put
                // alone would keep its old place.
                items.remove(entry.getKey());
                // The CacheItem objects themselves are shared, so a later change to one shows in
                // both maps.
                items.put(entry.getKey(), entry.getValue());
            }
            // Trimming runs once, after all puts. With size 3, a map holding A,B that merges C,D
            // first becomes A,B,C,D and then drops A.
            trim();
        }
    }

    /**
     * Adds the items of the cache file among the app's files that writeTo wrote, without telling
     * the status listener. Throws FileNotFoundException when there is no such file.
     */
    void readFrom(final Context context, final String filename) throws IOException {
        // The whole file is read before the lock is taken, so slow storage never blocks other
        // users of the map.
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, n);
            }
        }
        try {
            // Bad JSON, a missing "items" array or an unknown status name ends the read with an
            // IOException. Items added before the bad entry stay in the map.
            final JSONArray array = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject object = array.getJSONObject(i);
                    // Only "key" is required; a missing path, size, cached or status falls back to
                    // "", 0, false and READY. Because entries go through track, a file longer than
                    // the limit evicts its own first entries as it is read.
                    final CacheItem item = track(object.getString("key"));
                    item.path = object.optString("path");
                    item.size = object.optInt("size");
                    item.cached = object.optBoolean("cached");
                    item.status = CacheItem.CacheStatus.valueOf(object.optString("status", CacheItem.CacheStatus.READY.name()));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * The lock is held for the whole write, file output included, so the saved list matches a
     * single moment of the map.
     */
    synchronized void writeTo(final Context context, final String filename) throws IOException {
        try {
            final JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("size", item.size)
                    .put("cached", item.cached)
                    .put("status", item.status.name()));
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The item under the key, added when it isn't tracked yet. Called with the map locked.
     */
    private CacheItem track(final String key) {
        // A new item takes its name from the URI and is put last, as the newest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.name = getName(key);
            items.put(key, item);
            // Trimming right after the put never drops the new item itself while size is at least
            // one.
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest items beyond the limit and deletes their cached files. Called with the map
     * locked.
     */
    private void trim() {
        // Walks from the oldest entry: with size 2 and items A,B,C, only A is removed. Dropped
        // items that were never cached, or have no path, get no deletion and no report.
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            final String key = eldest.getKey();
            final String path = eldest.getValue().path;
            if (eldest.getValue().cached && path != null && path.length() > 0) {
                // The deletion runs on an AsyncTask, so the lock is not held while the file is
                // removed. The listener hears of it later, on the main thread.
                new FileDeleter(new FileDeleter.FileDeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // The listener is read when the deletion ends, not when it starts, so
                        // whichever one is set at that time is told.
                        final DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleted(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private void notifyStatus(final String key, final CacheItem.CacheStatus status) {
        // Read once into a local, so the null check and the call see the same listener even if
        // another thread changes it.
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
