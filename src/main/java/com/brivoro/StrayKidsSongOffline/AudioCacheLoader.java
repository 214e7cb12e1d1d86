/*
 * Loads a saved cache file on the IntentService worker thread, one request at a time. If a map is
 * already registered under the name, the stored items are added to that live map. A new map is
 * registered only after a full read that was not cancelled, so a failed load never leaves a
 * partial map registered. onDestroy runs on the main thread and sets the flag that the worker
 * checks once reading ends.
 */
package com.brivoro.StrayKidsSongOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into the map registered under that name, or
 * into a new map that it registers once the file is read. The result is broadcast as LOADED,
 * FILE_NOT_FOUND, ERROR or, when the service is destroyed before the load ends, CANCELLED, each
 * with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.brivoro.StrayKidsSongOffline.extra.MERGE_AND_DELETE", false);
        // The registered map is the same one the saver and the updater look up, so items read into
        // it are visible to them at once.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        final boolean registered = (cacheMap != null);
        if (!registered) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        String result = "LOADED";
        try {
            cacheMap.readFrom(this, filename);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // A cancellation outranks any read result, including a successful one.
        if (cancelled) {
            result = "CANCELLED";
        } else if ("LOADED".equals(result) && !registered) {
            AudioCacheService.registerCacheMap(filename, cacheMap);
        }
        // The action ends in the result, for example broadcast.FILE_NOT_FOUND, so receivers filter
        // on the outcome. MERGE_AND_DELETE is only passed back and is not used here.
        final Intent broadcast = new Intent("com.brivoro.StrayKidsSongOffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME", filename);
        broadcast.putExtra("com.brivoro.StrayKidsSongOffline.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
