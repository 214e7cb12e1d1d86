/*
 * Saves a registered cache map to its file on the IntentService worker thread, one request at a
 * time. On newer Android versions it does so as a foreground service. The notification is raised
 * before any work and removed after the broadcast. A missing map is reported as ERROR and the file
 * is not touched.
 */
package com.brivoro.StrayKidsSongOffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME into that file among the app's files, and broadcasts
 * SAVED, ERROR or, when the service is destroyed before the save ends, CANCELLED, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the worker afterwards, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground (API 26+). The
     * notification is posted on the channel that AudioCacheService creates.
     */
    static void showForegroundNotification(final Service service) {
        // Below API 26 no notification is required, so nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The saver and the updater both use this one notification id, so either one's
            // notification replaces the other's.
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, so the foreground requirement is met before the write, which may take a
        // while.
        showForegroundNotification(this);
        final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // Without a registered map there is nothing to write, and the file on disk is left as it
        // was.
        if (cacheMap == null) {
            result = "ERROR";
        } else {
            try {
                cacheMap.writeTo(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // CANCELLED can follow a write that already finished, so it does not mean the file is
        // unchanged.
        if (cancelled) {
            result = "CANCELLED";
        }
        final Intent broadcast = new Intent("com.brivoro.StrayKidsSongOffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
