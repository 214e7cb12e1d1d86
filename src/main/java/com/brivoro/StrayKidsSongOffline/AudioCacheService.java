/*
 * Keeps the audio cache map for the currently selected cache file and coordinates the helper
 * services that load, save, download and update it. Requests come in through onStartCommand
 * actions or the bound AudioCacheControl methods. The work is handed to AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater. Their results come back as local
 * broadcasts to four inner receivers registered in onCreate, which update cacheMap and the shared
 * bookkeeping fields and rebroadcast AudioCache events for listeners. startSaving puts the map
 * into a static registry keyed by file name before the saver runs, and selectCache and mergeCache
 * take finished loads from that registry.
 */
package com.brivoro.StrayKidsSongOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service holding the active AudioCacheMap and exposing it to bound clients through
 * AudioCacheControl. Its four receivers are registered with LocalBroadcastManager, which delivers
 * broadcasts on the main thread, so the receivers never run at the same time as one another.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    // CACHE MAPS

    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Returns null while the registry has not been created yet or when the name is null or empty.
     * Otherwise it returns the map registered under that name, or null when there is none.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        return (
            cacheMaps != null
            && filename != null && filename.length() > 0
        ) ? cacheMaps.get(filename) : null;
    }
    /**
     * Creates the registry on first use. A non-null map replaces any entry under that name, and a
     * null map removes it, since ConcurrentHashMap does not accept null values. A null or empty
     * name changes nothing. Example: registerCacheMap("a", m) followed by registerCacheMap("a",
     * null) leaves no entry for "a".
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap map) {
        if (
            filename != null
            && filename.length() > 0
        ) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Records a flag named "notfound_" plus the file name in this service's private preferences.
     * apply() writes in the background, so the call returns before the flag is on disk. Null or
     * empty names are skipped.
     */
    private static void markFileNotFound(final Context context, final String filename) {
        if (
            filename != null
            && filename.length() > 0
        ) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }


    // CACHE MAP

    static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Size handed to the map created in onCreate; the other creation sites use DEFAULT_CACHE_SIZE
     * directly, so all of them get 1024.
     */
    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }
    /**
     * Handed to each map this service adopts (at creation, in selectCache and in mergeCache). It
     * turns the map's delete result into a DELETED broadcast with key and path, or into an ERROR
     * broadcast whose message names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override public void onDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * Created with the object, before onCreate runs. Its statusListener is only attached in
     * onCreate, and selectCache or mergeCache may later replace this map with a registered one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    // CURRENT CACHE FILE

    String currentFileName = "";

    // STATUS LISTENER

    private StatusListener externalListener;
    /**
     * Attached to each adopted map. Every status change first moves lastChangeTime so
     * hasUnsavedChanges turns true, then goes out as a STATUS_CHANGE broadcast, and finally
     * reaches the one external listener set through setStatusListener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            // broadcast that the status changed
            broadcastStatusChange(filename, status);
            // also notify the external listener
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    // CACHE SAVER BROADCAST RECEIVER

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or empty when there is none. The saver receiver
     * only accepts results for this name, and startSaving refuses to start a second save of it.
     */
    private String pendingSaveFileName;
    /**
     * Wall-clock time when the in-flight save started; it is copied to lastSaveTime only on
     * success.
     */
    private long pendingSaveTime;
    /**
     * Start time of the last successful save, compared with lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;

    /**
     * Handles the three saver outcomes. Each outcome counts only if its FILENAME extra equals
     * pendingSaveFileName, so results of older saves are dropped. Each one clears that name so the
     * next save can start, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brivoro.StrayKidsSongOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
                if (
                    filename != null
                    && filename.equals(pendingSaveFileName)
                ) {
                    // Only a successful save moves lastSaveTime forward, to the time the save
                    // started, so a change made while it ran still counts as unsaved. After a
                    // cancel or error, hasUnsavedChanges stays true, and the next saveIfChanged
                    // tries again.
                    lastSaveTime = pendingSaveTime;
                    // Listeners hear SAVED before the pending name is cleared.
                    broadcastSaved(filename);
                    // Clearing the name lets startSaving accept a new save of the same file.
                    pendingSaveFileName = "";
                    // if a file needs to be loaded next, start loading now
                    if (
                        queuedLoadFileName != null
                        && queuedLoadFileName.length() > 0
                    ) {
                        // loadCache clears queuedLoadFileName itself when it starts the load. When
                        // that file is already loading, it skips the start and leaves the name, so
                        // the next line clears it in either case.
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.brivoro.StrayKidsSongOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
                if (
                    filename != null
                    && filename.equals(pendingSaveFileName)
                ) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    pendingSaveFileName = "";
                    // if a file needs to be loaded next, start loading now
                    if (
                        queuedLoadFileName != null
                        && queuedLoadFileName.length() > 0
                    ) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.brivoro.StrayKidsSongOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
                if (
                    filename != null
                    && filename.equals(pendingSaveFileName)
                ) {
                    // broadcastError carries an empty FILE extra, so listeners are not told which
                    // save failed.
                    broadcastError();
                    pendingSaveFileName = "";
                    // if a file needs to be loaded next, start loading now
                    if (
                        queuedLoadFileName != null
                        && queuedLoadFileName.length() > 0
                    ) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    // CACHE LOADER BROADCAST RECEIVER (FOR LOADING AND MERGING)

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty. loadCache will not start a second load of the same
     * name, and the cancel and error branches below only act on results for this name.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends. The saver receiver starts it, and loadCache or
     * the loader receiver clear it.
     */
    private String queuedLoadFileName = "";

    /**
     * Handles loader results. A MERGE_AND_DELETE load folds another cache into the active one. A
     * plain load is applied only when its file is still currentFileName. Cancel, not-found and
     * error results of plain loads count only when they match loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brivoro.StrayKidsSongOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
                if (
                    filename != null
                    && filename.length() > 0
                ) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.brivoro.StrayKidsSongOffline.extra.MERGE_AND_DELETE", false);
                    // mergeCache returns false when the file is the current one or has no
                    // registered map. In that case nothing is broadcast and lastChangeTime stays.
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        //  make sure this is still the active cache
                        //  (to ignore loads that completed after the cache was switched)
                        if (filename.equals(currentFileName)) {
                            // When the loader registered a map under this name, selectCache merges
                            // the items in use into it and makes it active. When none is
                            // registered, selectCache installs an empty map and calls loadCache.
                            // loadCache skips that call while loadingFileName still equals this
                            // name, which it does until the line below clears it.
                            selectCache(filename, true);
                            if (filename.equals(queuedLoadFileName)) {
                                queuedLoadFileName = "";
                            }
                            // A finished load counts as a change, so the merged result is written
                            // by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.brivoro.StrayKidsSongOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancellations are matched against loadingFileName whatever the MERGE_AND_DELETE
                // flag says.
                final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
                if (
                    filename != null
                    && filename.equals(loadingFileName)
                ) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.brivoro.StrayKidsSongOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.brivoro.StrayKidsSongOffline.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge only sets the not-found flag. It sends no broadcast
                // and leaves loadingFileName alone; markFileNotFound ignores a null name.
                if (mergeAndDelete) {
                    //  mark the file as not found
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (
                        filename != null
                        && filename.equals(loadingFileName)
                    ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.brivoro.StrayKidsSongOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.brivoro.StrayKidsSongOffline.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (
                        filename != null
                        && filename.equals(loadingFileName)
                    ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // FILE DOWNLOADER BROADCAST RECEIVER

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set to null whenever its last entry is removed, so every reader goes through
     * isPendingDownload or checks for null first.
     */
    private Set<String> pendingDownloads; //  downloads started or reported as running
    /**
     * Raised only by showForegroundNotification and lowered by the finish branches of the
     * downloader and updater receivers, never below zero. Reaching zero saves changes and takes
     * the service out of the foreground.
     */
    private int activeDownloadCount; //  foreground notification requests not yet finished

    /**
     * For each FileDownloader event, isCurrentCache tells whether the download was requested for
     * the cache now active, by comparing its AUDIO_CACHE_FILENAME extra with currentFileName.
     * Events for other caches still update this map when it tracks the URI. A finished download
     * for another cache is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String intentFileName = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = (
                intentFileName != null
                && intentFileName.equals(currentFileName)
            );
            if ("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI");
                // A DOWNLOADING event also marks the URI pending, so a download started elsewhere
                // still stops requestDownload from starting it twice. Adding a URI that is already
                // pending changes nothing.
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && (
                        isCurrentCache
                        || cacheMap.isTracked(fromUri)
                    )
                ) {
                    final String toPath = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH");
                    //  set item status to downloading
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    //  register as pending download
                    trackPendingDownload(fromUri);
                    //  broadcast downloading
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // A plain if after the DOWNLOADING branch. An action equals at most one constant, so
            // at most one branch runs for each event.
            if ("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI");
                if (
                    fromUri != null
                    && fromUri.length() > 0
                ) {
                    // Updates this map when the download belongs to the active cache, or when this
                    // map tracks the URI anyway.
                    if (
                        isCurrentCache
                        || cacheMap.isTracked(fromUri)
                    ) {
                        //  mark the item as cached
                        final String toPath = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        //  set item status to downloaded and broadcast
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        //  if auto-play was requested with this download,
                        //  execute the caller's pending intent now
                        final boolean autoplay = intent.getBooleanExtra("com.brivoro.StrayKidsSongOffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent pi = intent.getParcelableExtra("com.brivoro.StrayKidsSongOffline.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // A caller's intent that was already cancelled is ignored, so
                                    // the rest of the bookkeeping still runs.
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Taken before the URI is removed from pendingDownloads below, since the
                        // removal would change the answer.
                        final boolean isPendingDownload = isPendingDownload(fromUri);
                        final boolean wasForegroundService = (
                            //  downloads for the current cache always requested the foreground notification
                            isCurrentCache
                            //  other downloads only if they were pending
                            || isPendingDownload
                        );
                        if (isPendingDownload) {
                            //  clear the filename from pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        //  notify that the download completed
                        broadcastDownloaded(fromUri, toPath);
                        //  shut down the notification
                        if (wasForegroundService) {
                            // Example: two downloads started through requestDownload make the
                            // count 2. The first finish lowers it to 1 and the notification stays.
                            // The second lowers it to 0, which starts a save of unsaved changes
                            // and removes the notification. Clamping at zero keeps surplus finish
                            // events from driving the count negative.
                            if (--activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                //  save the new status to the cache
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the download was for another cache, including when the block
                    // above has also updated this map because it tracks the URI.
                    if (!isCurrentCache) {
                        //  file was downloaded for a cache that is not the current one,
                        //  let the updater store it in that cache
                        final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH");
                        // The updater needs the cache file name, the key and the downloaded path;
                        // an event missing any of them is not forwarded.
                        if (
                            intentFileName != null
                            && !intentFileName.isEmpty()
                            && fromUri != null
                            && !fromUri.isEmpty()
                            && filename != null
                            && !filename.isEmpty()
                        ) {
                            // Explicit intent to AudioCacheUpdater with the SET_DOWNLOADED action.
                            // It is started with ContextCompat.startForegroundService, which on
                            // Android 8 and later requires the started service to call
                            // startForeground soon after.
                            final Intent serviceIntent = new Intent(
                                "com.brivoro.StrayKidsSongOffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Copies every extra of the downloader event, including any
                                // AUTOPLAY flag and intent. The putExtra calls below then
                                // overwrite the copied values under the same keys.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            //  add updated file info in case something has changed
                            serviceIntent.putExtra("com.brivoro.StrayKidsSongOffline.extra.AUDIO_CACHE_FILENAME", intentFileName);
                            serviceIntent.putExtra("com.brivoro.StrayKidsSongOffline.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.brivoro.StrayKidsSongOffline.extra.PATH", filename);
                            //  start the service using its static helper
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI");
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && (
                        isCurrentCache
                        || cacheMap.isTracked(fromUri)
                    )
                ) {
                    // Both values are cast to int for setProgress, so they stay exact only up to
                    // Integer.MAX_VALUE bytes, and a missing TOTAL_BYTES defaults to 0. Example:
                    // 3,000,000 of 6,000,000 bytes shows a half-filled bar.
                    long progressBytes = intent.getLongExtra("com.brivoro.StrayKidsSongOffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brivoro.StrayKidsSongOffline.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH");
                    // The notification shows only the last path segment, for example "song.mp3"
                    // for "/data/audio/song.mp3".
                    String text = toPath != null
                        ? getFileNameFromPath(toPath)
                        : "";
                    // The shared builder is changed in place, so this text and progress stay on it
                    // for later builds too.
                    final Notification notif = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notif);
                }
            } else if ("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI");
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && (
                        isCurrentCache
                        || cacheMap.isTracked(fromUri)
                    )
                ) {
                    // The CANCELLED status is set for any tracked URI. The pending set and counter
                    // only change for downloads of the current cache or ones still pending; other
                    // cancellations belong to updater operations.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    //  ignore cancellation of updater download operations
                    if (
                        isCurrentCache
                        || isPendingDownload(fromUri)
                    ) {
                        //  clear the filename from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            //  save the new status to the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI");
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && (
                        isCurrentCache
                        || cacheMap.isTracked(fromUri)
                    )
                ) {
                    // A non-empty ERROR_MESSAGE goes out through the one-argument
                    // broadcastErrorMessage, which puts the text in the FILE extra. Otherwise a
                    // plain ERROR with an empty FILE is sent.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    final String msg = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.ERROR_MESSAGE");
                    if (
                        msg != null
                        && msg.length() > 0
                    ) {
                        broadcastErrorMessage(msg);
                    } else {
                        broadcastError();
                    }
                    //  ignore errors of updater download operations
                    if (
                        isCurrentCache
                        || isPendingDownload(fromUri)
                    ) {
                        //  clear the filename from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            //  save the new status to the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the set lazily. A set keeps one entry per URI, so repeated calls for the same URI
     * add nothing.
     */
    private void trackPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * False when nothing is pending or the URI is null.
     */
    final boolean isPendingDownload(String fromUri) {
        return (
            pendingDownloads != null
            && fromUri != null
            && pendingDownloads.contains(fromUri)
        );
    }

    // CACHE UPDATE BROADCAST RECEIVER

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra. SAVED always runs any autoplay
     * intent and broadcasts DOWNLOADED, and for a pending key it also gives back that key's share
     * of the foreground counter. CANCELLED and ERROR only act on pending keys and send no
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brivoro.StrayKidsSongOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.KEY");
                if (
                    key != null
                    && key.length() > 0
                ) {
                    // Read from the PATH extra and sent as TO_PATH in the DOWNLOADED broadcast.
                    final String updatedFilename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.PATH");
                    //  if auto-play was requested for this item,
                    //  execute the caller's pending intent now
                    final boolean autoplay = intent.getBooleanExtra("com.brivoro.StrayKidsSongOffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pi = intent.getParcelableExtra("com.brivoro.StrayKidsSongOffline.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    //  notify in any case; pending downloads are also removed
                    //  from the set of pending downloads
                    if (isPendingDownload(key)) {
                        //  clear the filename from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // For a pending key, the DOWNLOADED broadcast goes out before the counter
                        // drops and a save or stopForeground can run.
                        broadcastDownloaded(key, updatedFilename);
                        if (--activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            //  save the new status to the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, updatedFilename);
                    }
                }
            } else if ("com.brivoro.StrayKidsSongOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                //  ignore cancelled actions for filenames that are not pending
                final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.KEY");
                // Keys that are not pending leave the pending set and the counter untouched.
                if (
                    filename != null
                    && filename.length() > 0
                    && isPendingDownload(filename)
                ) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        //  save the new status to the cache
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.brivoro.StrayKidsSongOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                //  ignore errors for filenames that are not pending
                final String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.KEY");
                if (
                    filename != null
                    && filename.length() > 0
                    && isPendingDownload(filename)
                ) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        //  save the new status to the cache
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Saves the active map under the given name, whatever currentFileName is; startSaving also
     * registers the map under that name.
     */
    final void saveCache(final String filename) {
        startSaving(filename, cacheMap);
    }
    /**
     * Makes the named cache active and sets currentFileName to it. A registered map for the name
     * is adopted, and it first takes the current items when merge is true and it is a different
     * instance. With no registered map, an empty one is created and registered, and a load of the
     * file is started.
     */
    final void selectCache(final String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // The previous map is dropped here without merging, so its items are not carried into
            // the new cache.
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // The adopted map takes this service's listeners, so its deletes and status changes
            // reach the broadcasts.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            //  if requested, merge with cache that's currently in use,
            //  then set it as active cache
            if (
                merge
                && cacheMap != null
                //  do not merge an instance with itself
                && newCache != cacheMap
            ) {
                //  merge current items into cache about to be loaded
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFileName = filename;
    }
    /**
     * Folds the registered map of another cache file into the active cache. The current items are
     * merged into that map, which becomes cacheMap and is registered under currentFileName. The
     * other file is then deleted in the background, flagged as not found and dropped from the
     * registry. Returns true only when such a map was registered. Example: with current "A" and
     * merge of "B", B's map now also holds A's items and serves as the map for "A", and "B" is
     * gone.
     */
    private boolean mergeCache(final String filename) {
        //  make sure this is not the active cache
        //  (cannot merge or switch to active cache)
        if (
            filename != null
            && filename.length() > 0
            && !filename.equals(currentFileName)
        ) {
            AudioCacheMap cacheStub = getCacheMap(filename);
            if (cacheStub != null) {
                //  set the refs
                cacheStub.deleteListener = deleteListener;
                cacheStub.statusListener = statusListener;
                if (
                    cacheStub != cacheMap
                    && cacheMap != null
                ) {
                    //  merge current items into cache about to be loaded
                    cacheStub.merge(cacheMap);
                }
                // currentFileName stays unchanged, so the merged map keeps serving the current
                // cache.
                cacheMap = cacheStub;
                //  register this cache as the current one
                registerCacheMap(currentFileName, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final File file = getFileStreamPath(filename); //  full path to cache
                final String fullPath = file.getAbsolutePath();
                if (file.exists()) {
                    //  delete the file asynchronously
                    new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            //  the result is ignored
                        }
                    }).execute(fullPath);
                }
                // The flag is set even when no file existed on disk.
                markFileNotFound(this, filename);
                if (
                    filename != null
                    && filename.length() > 0
                    && cacheMaps != null
                ) {
                    // Removes the other name from the registry; the map object stays in use under
                    // currentFileName.
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Starts AudioCacheLoader for the file with a plain startService. The name is recorded as
     * loadingFileName before the start, so a second request for the same name is ignored while the
     * load runs. The loader receiver applies the result only if currentFileName equals the name
     * when the result arrives. Null or empty names do nothing.
     */
    final void loadCache(final String filename) {
        if (
            filename != null
            && filename.length() > 0
            && !filename.equals(loadingFileName)
        ) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }
    /**
     * Saves the active map under currentFileName when there are unsaved changes; an empty
     * currentFileName makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Example: a change at 1000 and a save started at 1200 that succeeds set lastSaveTime to 1200,
     * so this returns false. A status change at 1300 makes it true again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Starts at 0 like lastSaveTime, so a new service has nothing to save until a status change,
     * load or merge moves it.
     */
    private long lastChangeTime;

    // starts AudioCacheSaver for the given file unless it is already being saved

    private void startSaving(final String filename, final AudioCacheMap cache) {
        // Only one in-flight name is kept. Starting a save for another file replaces
        // pendingSaveFileName, and from then on the saver receiver ignores results for the first
        // file.
        if (
            filename != null
            && filename.length() > 0
            && cache != null
            //  if this file is not already being saved...
            && !filename.equals(pendingSaveFileName)
        ) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is put into the static registry under this name before the saver is started.
            registerCacheMap(filename, cache);
            intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME", filename);
            pendingSaveFileName = filename;
            // Taken before the service starts, so any change after this moment is newer than the
            // saved state.
            pendingSaveTime = System.currentTimeMillis();
            //  this starts the service
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // DOWNLOAD NOTIFICATION

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate and used for progress updates of the download notification.
     */
    private NotificationManager notificationManager;

    /**
     * Builds the download notification once and reuses it. It uses the "audio_cache" channel
     * created in onCreate, stays ongoing, and alerts only once, so progress updates do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Each call adds one to activeDownloadCount. Repeated calls reuse the same id, so they replace
     * the shown notification rather than add another.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the part after the last '/', or after the last '\' when the path has no '/'.
     * Examples: "/a/b/song.mp3" gives "song.mp3", "dir\x.mp3" gives "x.mp3", "name" stays "name",
     * and a trailing slash gives "".
     */
    private static String getFileNameFromPath(final String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        return (pos >= 0) ? path.substring(pos + 1) : path;
    }


    // Local Broadcast Helper

    LocalBroadcastManager localBroadcastManager;

    /**
     * The status is sent by its enum name, so receivers can turn it back with
     * CacheItem.CacheStatus.valueOf. This helper and all the ones below need
     * localBroadcastManager, which is set in onCreate.
     */
    private void broadcastStatusChange(final String filename, final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.STATUS", status.name());
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message text in the FILE extra, not ERROR_MESSAGE, unlike the two-argument version
     * below, so ERROR listeners see both forms.
     */
    private void broadcastErrorMessage(final String message) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Puts the key or file in FILE and the readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String filename, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both saver and loader cancellations; the FILENAME extra is the only thing that
     * tells them apart.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by requestDownload in place of a download when the item is cached and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    // SERVICE

    @Override
    public IBinder onBind(Intent intent) {
        //  creates a new LocalBinder instance to allow
        //  interaction between the activity and the service
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the service in a fixed order. The broadcast manager comes first, since every
     * receiver and helper uses it. Next comes the notification channel, before any notification is
     * built, then the cache map, then the four receivers. Each receiver is registered only once.
     * Registering the saver and loader receivers also resets the in-flight save and load names to
     * empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // get a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // get the notification manager and create the notification channel (O+)
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8.0 (API 26) and later; older versions rely
        // on the builder's settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW
            );
            // Hides the notification from the lock screen. Low importance, with no badge, lights
            // or vibration, keeps the download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false); // app icon
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        //  make sure we have a cache map
        if (
            cacheMap == null
            //  make sure we're not using the AudioCacheMap default instance
            || cacheMap == AudioCacheMap.DEFAULT_INSTANCE
        ) {
            //  create a default instance
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Needed because neither field initializer sets statusListener on the map.
        cacheMap.statusListener = statusListener;
        //  set up downloading receiver
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        //  set up saver receiver
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brivoro.StrayKidsSongOffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brivoro.StrayKidsSongOffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brivoro.StrayKidsSongOffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                //  clear saving filename when the receiver is registered
                pendingSaveFileName = "";
            }
        }
        //  set up loader receiver
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brivoro.StrayKidsSongOffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brivoro.StrayKidsSongOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brivoro.StrayKidsSongOffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brivoro.StrayKidsSongOffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        //  set up updater receiver
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brivoro.StrayKidsSongOffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivoro.StrayKidsSongOffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivoro.StrayKidsSongOffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters all four receivers before the final save, so no result broadcast reaches this
     * service afterwards and lastSaveTime no longer moves. pendingSaveFileName is cleared before
     * saveIfChanged, which lets the last save start even while one for the same file is still
     * running. The map's listeners are then detached, since the static registry can keep the map
     * after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (
            //  unregister this but do not clear pending save
            downloaderReceiver != null
        ) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (
            //  unregister this and clear currently saving item,
            saverReceiver != null
        ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFileName = "";
        }
        if (
            //  unregister this and also clear currently loading item
            loaderReceiver != null
        ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (
            updaterReceiver != null
        ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        //  save any unsaved changes
        saveIfChanged();
        //  run remaining local cleanup tasks
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, every AudioCacheControl method falls back to its empty default.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * LOAD_CACHE and SAVE_CACHE fall back to currentFileName when no FILENAME is given. SET_ITEM
     * is accepted but does nothing. DOWNLOAD and DELETE pass the FROM_URI extra to requestDownload
     * and deleteCachedItem and ignore their results. START_NOT_STICKY keeps the system from
     * recreating the service after it is killed, unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (
            action.equals("com.brivoro.StrayKidsSongOffline.AudioCache.action.LOAD_CACHE")
        ) {
            String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
            if (
                (
                    filename == null
                    || filename.length() == 0
                )
                && currentFileName != null
                && currentFileName.length() > 0
            ) {
                filename = currentFileName;
            }
            // loadCache does not change currentFileName, so the result is applied only if this
            // name is already current.
            loadCache(filename);
        } else if (
            action.equals("com.brivoro.StrayKidsSongOffline.AudioCache.action.SAVE_CACHE")
        ) {
            String filename = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FILENAME");
            if (
                (
                    filename == null
                    || filename.length() == 0
                )
                && currentFileName != null
                && currentFileName.length() > 0
            ) {
                filename = currentFileName;
            }
            // Defaults to false, so a plain SAVE_CACHE saves even without changes, unless that
            // file is already being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.brivoro.StrayKidsSongOffline.extra.ONLY_IF_CHANGED", false);
            if (
                !onlyIfChanged
                || hasUnsavedChanges()
            ) {
                saveCache(filename);
            }
        } else if (
            action.equals("com.brivoro.StrayKidsSongOffline.AudioCache.action.SET_ITEM")
        ) {
        } else if (
            action.equals("com.brivoro.StrayKidsSongOffline.AudioCache.action.DOWNLOAD")
        ) {
            requestDownload(
                intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI"),
                intent.getBooleanExtra("com.brivoro.StrayKidsSongOffline.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.brivoro.StrayKidsSongOffline.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.brivoro.StrayKidsSongOffline.extra.AUTOPLAY_INTENT")
            );
        } else if (
            action.equals("com.brivoro.StrayKidsSongOffline.AudioCache.action.DELETE")
        ) {
            deleteCachedItem(intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI"));
        }
        //  do not restart the service if it is killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //  return true so onRebind() is called when clients bind again
        return true;
    }


    // AudioCacheControl

    public final void setStatusListener(final StatusListener listener) {
        // Only one external listener is kept; a new call replaces it and null removes it.
        externalListener = listener;
    }
    /**
     * These setters act on whichever map is active at the time and do nothing after onDestroy has
     * cleared cacheMap.
     */
    public final void setItemFlag(final String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, flag);
        }
    }
    public final void setItemStatus(final String fromUri, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }
    public final void setItemSize(final String fromUri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, size);
        }
    }
    public final void setItemSizeAndStatus(final String fromUri, int size, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(fromUri, size, status);
        }
    }

    /**
     * Empty string when there is no active map.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns true when the URI is already pending, when overwrite is false and the item is cached
     * with its file still present, or when a download was started. Returns false for a null map, a
     * null or empty URI, or when NetworkChecker reports no connection. Example: a cached item
     * whose file was removed falls through and is downloaded again.
     */
    public final boolean requestDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        //  item is already pending
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (
            cacheMap != null
            && fromUri != null
            && fromUri.length() > 0
        ) {
            if (
                //  if not forcing the download/overwrite, then check first
                !overwrite
                //  if item is already in the cache list
                && cacheMap.isCached(fromUri)
            ) {
                final String toPath = cacheMap.getPath(fromUri);
                //  and if file still exists on the target path
                if (new File(toPath).exists()) {
                    //  consider this item downloaded as well
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    // The item is set READY and announced as already in the cache, with no
                    // notification or counter change.
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Without a network, nothing is queued and the status stays as it was.
            if (
                NetworkChecker.isAvailable()
            ) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                //  ensure the download directory exists
                new File(cacheMap.getDirectory()).mkdirs();
                // The target path is built by the map, stored on the item, and read back from the
                // map for TO_PATH below.
                final String prependedPath = cacheMap.buildPath(fromUri);
                cacheMap.setPath(fromUri, prependedPath);
                //  create intent
                final Intent fwdService = new Intent(
                    this,
                    FileDownloader.class
                );
                //
                fwdService.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", fromUri);
                // The AUDIO_CACHE_FILENAME extra set below carries currentFileName, and the
                // downloader receiver compares it with the name current when events arrive. A
                // download that finishes after a cache switch is therefore treated as belonging to
                // another cache.
                fwdService.putExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH", cacheMap.getPath(fromUri)); //  full path to cache
                //  specify accepted mime types for accepted audios
                fwdService.putExtra("com.brivoro.StrayKidsSongOffline.extra.ACCEPT_HEADER", "audio/*");
                //  autoplay with own intent flag
                fwdService.putExtra("com.brivoro.StrayKidsSongOffline.extra.AUTOPLAY", autoplay);
                //  attach id for host file that will be matched against current cache
                fwdService.putExtra("com.brivoro.StrayKidsSongOffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                //  attach timestamp parameter
                fwdService.putExtra("com.brivoro.StrayKidsSongOffline.extra.TIMESTAMP", System.currentTimeMillis());
                //  attach caller's intent to be executed after download completes
                if (intent != null) {
                    fwdService.putExtra("com.brivoro.StrayKidsSongOffline.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader always receives false here; the overwrite argument only decides
                // whether the already-in-cache check above is skipped.
                fwdService.putExtra("com.brivoro.StrayKidsSongOffline.extra.OVERWRITE", false);
                //  pass mime types that will cause failure right away
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                fwdService.putStringArrayListExtra("com.brivoro.StrayKidsSongOffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Only a download that starts adds one to activeDownloadCount, which its finish
                // event takes off again.
                showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build()
                );
                //  this starts the service
                startService(fwdService);
                //  keep track of started downloading
                //  so we don't try to download the same file more than once
                trackPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Queues a download without overwrite or autoplay, with the same return rules as
     * requestDownload.
     */
    public final boolean enqueueDownload(final String fromUri) {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Needs an active map, a non-empty URI, a reported network connection and an item flagged as
     * cached; otherwise returns false. Once these hold it returns true at once, even when the path
     * is empty and nothing is done. The outcome of a file deletion arrives later as a DELETED or
     * ERROR broadcast.
     */
    public final boolean deleteCachedItem(final String fromUri) {
        if (
            cacheMap != null
            && fromUri != null
            && fromUri.length() > 0
            && NetworkChecker.isAvailable()
            //  only if item is already cached
            && cacheMap.isCached(fromUri)
        ) {
            //  cannot delete null or empty paths
            final String toPath = cacheMap.getPath(fromUri);
            if (
                toPath != null
                && toPath.length() > 0
            ) {
                // When the file is already gone, the item is updated at once and no DELETED
                // broadcast is sent.
                if (new File(toPath).exists()) {
                    //  the item's own cache, which the callback changes even after a switch
                    //  of caches or onDestroy
                    final AudioCacheMap itemCache = cacheMap;
                    //  delete the file asynchronously
                    new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                //  set item as not cached and broadcast
                                itemCache.setCached(fromUri, false);
                                //  set item status to ready and broadcast
                                itemCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                //  notify the UI that the download has been deleted
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                // The URI goes into the FILE extra and the path into the readable
                                // message.
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                } else {
                    //  set item as not cached and broadcast
                    cacheMap.setCached(fromUri, false);
                    //  set item status to ready and broadcast
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no active map.
     */
    public final CacheItem getCacheItem(final String fromUri) {
        return (cacheMap != null)
            ? cacheMap.getItem(fromUri)
            : CacheItem.empty()
        ;
    }
    /**
     * False when there is no active map.
     */
    public final boolean isItemTracked(final String fromUri) {
        return (cacheMap != null)
            ? cacheMap.isTracked(fromUri)
            : false
        ;
    }
    public final boolean isItemCached(final String fromUri) {
        return (cacheMap != null)
            ? cacheMap.isCached(fromUri)
            : false
        ;
    }
    /**
     * Empty string when there is no active map.
     */
    public final String getItemPath(final String fromUri) {
        return (cacheMap != null)
            ? cacheMap.getPath(fromUri)
            : ""
        ;
    }
    public final String getItemName(final String fromUri) {
        return (cacheMap != null)
            ? cacheMap.getName(fromUri)
            : ""
        ;
    }
}
