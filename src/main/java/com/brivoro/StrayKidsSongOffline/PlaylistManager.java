/*
 * Callers start the service with intents from createLoadIntent or createExpandIntent, or with SAVE
 * or CANCEL actions. onHandleIntent dispatches on the action, calls loadPlaylist or savePlaylist,
 * and sets the static current playlist before it broadcasts success. Every step goes through
 * setStatus, which keeps one copy in memory for broadcasts and one in preferences for readStatus.
 * A CANCEL acts in onStartCommand on the main thread and flags the loader and expander that the
 * worker thread polls. A successful load or expansion is also passed to AudioService.
 */
package com.brivoro.StrayKidsSongOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brivoro.StrayKidsSongOffline.Playlist.DecodedPlaylist;
import com.brivoro.StrayKidsSongOffline.Playlist.DelayedPlaylistExpander;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared current playlist on its single worker
 * thread. It reports results by local broadcast and persists its status in shared preferences, so
 * other components can query it with readStatus without binding.
 */
public class PlaylistManager extends IntentService {
    /**
     * Prefix of every action and broadcast name. getPackagePrefix exposes it so receivers can
     * build the broadcast names to match.
     */
    private static final String PACKAGE_PREFIX =
            "com.brivoro.StrayKidsSongOffline.Audioplayer_1598495941_e8350740ce.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.brivoro.StrayKidsSongOffline.Audioplayer_1598495941_e8350740ce.PlaylistManager";
    /**
     * Extra keys use this prefix, not PACKAGE_PREFIX, so senders and receivers must use the keys
     * exactly as written here.
     */
    private static final String EXTRA_PREFIX =
            "com.brivoro.StrayKidsSongOffline.PlaylistManager.extra.";
    /**
     * The only key written to the preferences file; setStatus and readStatus share it.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_SAVE =
            PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD =
            PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance. Loads and expansions replace it;
     * saves read it.
     */
    private static Playlist currentPlaylist = null;
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. Broadcasts take their STATUS extra from it, while
     * readStatus reads the persisted copy. Each new service instance starts at UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds a LOAD request for a file among the app's files. The service answers with LOADED,
     * NOT_LOADED, or ERROR for a bad name or a cancel.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
        // file of any age. Without this extra, the one-day default applies.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Builds an EXPAND request from four string-array resource ids. The arrays are read in
     * parallel, one track per file.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId, String filename) {
        Intent i = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILES_RES_ID, filesResId);
        i.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        i.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        i.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        // The expanded playlist is saved under filename, so the next load finds it.
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return i;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows. Receivers that call readStatus then see the new value.
                editor.commit();
            }
        }
    }

    // Reads the last status persisted by the service.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is the answer when nothing has been stored yet, for example before the first
        // request.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(statusPrefs != null && statusPrefs.contains(KEY_STATUS)) {
            // The stored string must be a PlaylistStatus name, as setStatus writes it; valueOf
            // throws for any other string.
            result = PlaylistStatus.valueOf(statusPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * These helpers read the persisted status, so any component can call them without a service
     * instance. A finished step such as FRESH makes all three false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Skipped while saving, because savePlaylist puts its own DecodedPlaylist in the loader
        // field.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == DecodedPlaylist.State.LOADING || loader.state == DecodedPlaylist.State.DELAYED_LOADING)) {
            loader.state = DecodedPlaylist.State.CANCELLED_LOADING;
        }
        // An expansion still WORKING or PAUSED is cancelled so that its loop stops. A DONE or
        // CANCELLED one is left alone.
        if(this.expander != null && (expander.status == DelayedPlaylistExpander.Status.WORKING || expander.status == DelayedPlaylistExpander.Status.PAUSED)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time, so a CANCEL only reaches this method after the work it
     * was meant to stop. The flags are therefore set in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set and persisted before validation, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name ends as ERROR_LOADING, and no file is opened.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after load returns, so a load cancelled midway ends with
                // CANCELLED_LOADING instead of a LOADED broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast is sent, so
                    // receivers calling getCurrentPlaylist get the new one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                // Captured before expanding, so error broadcasts can still name the playlist when
                // newPlaylist stays null.
                final String playlistId = playlist != null ? playlist.id : null;
                // Without a current playlist there is no id, title or maps for the expander, so
                // the request ends as ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final Resources resources = getResources();
                // Each id defaults to 0, which is no resource, so getStringArray throws if any of
                // the four extras is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a non-empty filename. A null filename passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                // A CANCEL that arrived before this intent started stops it here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null && resources != null) {
                        // A fresh expander per intent takes metadata, options, extras and settings
                        // from the current playlist, so the expanded playlist keeps them.
                        this.expander = new DelayedPlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            this.expander.metadata = playlist.metadata;
                            this.expander.options = playlist.options;
                            this.expander.extras = playlist.extras;
                            this.expander.settings = playlist.settings;
                            // The four arrays are matched by index. With 3 files and 2 titles, the
                            // third track gets an empty title.
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            newPlaylist = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion never
                // replaces the current playlist even if build returned one.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService learns of the new playlist before the current playlist is
                    // replaced and receivers are told.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // Runs after the EXPANDED broadcast on the same thread, so the status goes
                    // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded. With none, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for a stale or missing file, an I/O error or a cancelled load. Each case except
     * cancellation records a status here; the caller handles cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        loader = new DecodedPlaylist();
        if(loader != null) {
            try {
                // Age is measured from the start of the load, not its end, so a slow read does not
                // make a file stale.
                long loadStarted = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled()) {

                    if (loader.state == DecodedPlaylist.State.DONE) {
                        long ageMs = loadStarted - loader.timestamp;
                        // Example: with a max age of 86400000 (one day), a file stamped 90000000
                        // ms before the load started is STALE. A timestamp later than the load
                        // start gives a negative age and is STALE too. Any max age of 0 or less
                        // accepts every file.
                        if(maxAgeMilliSecs > 0 && (ageMs < 0 || ageMs > maxAgeMilliSecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }

                        // The new playlist shares the loader's maps and track list.
                        result = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);

                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return result;
    }

    /**
     * Only the filename travels. In both paths that reach here the saved playlist is the current
     * one, so receivers can get it from getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     * STATUS carries whatever setStatus stored last, so setStatus must run before this call.
     * Filename and id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates the memory copy first and then the stored copy, so broadcasts and readStatus agree
     * once it returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
     * the loader field with a DecodedPlaylist built from the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist shares its maps and tracks, so save writes them as they are at
        // this moment.
        loader = new DecodedPlaylist(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * These point at the latest request's loader and expander. Each request replaces them and
     * nothing clears them, so a cancel always reaches the last one made.
     */
    private volatile DecodedPlaylist loader;
    private volatile DelayedPlaylistExpander expander;

    /**
     * Runs on the main thread for every intent before it is queued, which lets a CANCEL reach work
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
               cancelled =  true;
               if(loader != null) {
                   loader.state = DecodedPlaylist.State.CANCELLED_LOADING;
               }
                if(expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop. onDestroy then repeats the cancel checks on whatever
                // is still running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the IntentService queue and reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }



}
