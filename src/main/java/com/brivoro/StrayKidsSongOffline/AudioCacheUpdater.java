/*
 * Records a finished download in a cache file on the IntentService worker thread, as a foreground
 * service in the same way as AudioCacheSaver. When the file's map is registered, it is updated in
 * place, so its status listener is told. Otherwise the file is read into a throwaway map, which is
 * changed, written back and then dropped.
 */
package com.brivoro.StrayKidsSongOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a download made for a cache file that isn't the active one into that file: item KEY of
 * cache file AUDIO_CACHE_FILENAME (its registered map, else the file as stored) is marked cached at
 * PATH with status DOWNLOADED, and the file is saved. SAVED carries the request's extras; ERROR
 * and CANCELLED carry KEY.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set from the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored before the foreground notification is raised, and they send no
        // broadcast.
        if (!"com.brivoro.StrayKidsSongOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.showForegroundNotification(this);
        final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.KEY");
        final String path = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // This map is never registered; it lives only for this request.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    //  no file yet: it is written with this item alone
                }
            }
            // Status is set last, so a listener on a registered map hears DOWNLOADED only once the
            // item is marked cached and has its path.
            cacheMap.setCached(key, true);
            cacheMap.setPath(key, path);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Reached only when the read succeeded or the file was missing. Any other read error
            // jumps to the catch, so a file that could not be parsed is never overwritten.
            cacheMap.writeTo(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if (cancelled) {
            result = "CANCELLED";
        }
        final Intent broadcast = new Intent("com.brivoro.StrayKidsSongOffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only a successful update echoes all the request's extras, PATH and AUDIO_CACHE_FILENAME
        // among them. KEY is set on every result.
        if ("SAVED".equals(result)) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("com.brivoro.StrayKidsSongOffline.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
