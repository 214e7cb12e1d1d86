/*
 * Tests the playlist service by running its intent handling synchronously and reading the local
 * broadcasts it sends, the status it persists, and the static current playlist. Each test starts
 * from a playlist built by DelayedPlaylistExpander with id "list" and artist metadata. Expanding
 * it is expected to save it, set it as current and hand the same instance to AudioService, and
 * loading it back is expected to restore the titles and metadata. The other tests cover stale,
 * missing, invalid and cancelled requests and the statuses each one leaves.
 */
package com.brivoro.StrayKidsSongOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.brivoro.StrayKidsSongOffline.Playlist.DelayedPlaylistExpander;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built from the manager's own prefix, so they follow whatever the service reports
     * as its package prefix.
     */
    private static final String PREFIX = PlaylistManager.getPackagePrefix();
    private static final String EXTRA = Host.PACKAGE + "PlaylistManager.extra.";

    private Host.Recorder recorder;

    @Before
    public void setUp() {
        // The metadata put here lets the later asserts check that expanding and loading keep it.
        final DelayedPlaylistExpander expander = new DelayedPlaylistExpander("list", "List");
        expander.metadata.put("artist", "Someone");
        PlaylistManager.setCurrentPlaylist(expander.build());
        recorder = new Host.Recorder(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        recorder.close();
        PlaylistManager.setCurrentPlaylist(null);
    }

    private static void handle(Intent intent) {
        // Same pattern as in the downloader tests: the service handles the intent on the test
        // thread, and the idle delivers its broadcasts.
        Robolectric.buildIntentService(PlaylistManager.class, intent)
                .create().handleIntent().destroy();
        Host.idle();
    }

    private static Intent expandIntent(String filename) {
        // The four array resources describe the bundled playlists. The filename is where the
        // expanded result is saved.
        return PlaylistManager.createExpandIntent(Host.app(), R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, filename);
    }

    private static Intent loadIntent(String filename) {
        // Built by hand rather than through createLoadIntent, so tests can control the filename
        // exactly and add extras such as MAX_AGE_MILLISECS.
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private static List<String> currentTitles() {
        final List<String> titles = new ArrayList<>();
        for (Playlist.Track track : PlaylistManager.getCurrentPlaylist().tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    private static PlaylistStatus status() {
        return PlaylistManager.readStatus(Host.app());
    }

    @Test
    public void expandSavesThePlaylistAndALoadBringsItBack() {
        handle(expandIntent("list.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), recorder.actions());
        assertEquals("list", recorder.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("Track One", "Track Two"), currentTitles());
        assertEquals("Someone", PlaylistManager.getCurrentPlaylist().metadata.get("artist"));
        assertEquals(PlaylistStatus.SAVED, status());
        //  the player is handed the expanded playlist
        assertSame(PlaylistManager.getCurrentPlaylist(),
                ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(Host.app(), "list.json"));
        assertEquals("list", recorder.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("Track One", "Track Two"), currentTitles());
        assertEquals("Someone", PlaylistManager.getCurrentPlaylist().metadata.get("artist"));
        // The same file reads as SAVED right after expansion and as FRESH after a load.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeIsStale() throws InterruptedException {
        handle(expandIntent("old.json"));
        // Sleeping 20 ms against a 10 ms maximum age makes the saved file older than allowed with
        // a 10 ms margin.
        Thread.sleep(20);
        handle(loadIntent("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void loadsThatFindNoPlaylist() {
        handle(loadIntent("missing.json"));
        assertEquals("NOT_FOUND", recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is expected to be an error rather than a simple miss. The exact action
        // list shows each load sent exactly one broadcast.
        handle(loadIntent(""));
        assertEquals("ERROR_LOADING", recorder.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR"), recorder.actions());
    }

    @Test
    public void expandWithoutACurrentPlaylistAndSaveWithoutAFilenameAreErrors() {
        // With no current playlist there is nothing to expand, so the expansion is expected to
        // fail with ERROR_EXPANDING.
        PlaylistManager.setCurrentPlaylist(null);
        handle(expandIntent("list.json"));
        assertEquals("ERROR_EXPANDING", recorder.last("ERROR").getStringExtra(EXTRA + "STATUS"));

        // A SAVE with no FILENAME extra is expected to fail, and the failure is persisted as the
        // status.
        handle(new Intent(PREFIX + "action.SAVE"));
        assertEquals("ERROR_SAVING", recorder.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void aCancelStopsAnExpansionOrALoad() {
        final Playlist current = PlaylistManager.getCurrentPlaylist();
        final IntentServiceController<PlaylistManager> controller =
                Robolectric.buildIntentService(PlaylistManager.class, expandIntent("list.json")).create();
        // The cancel reaches onStartCommand before handleIntent runs the expansion, so the
        // expansion must see it and stop. The cancel intent is also queued on the service looper,
        // which is never idled here.
        controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        controller.handleIntent().destroy();
        Host.idle();
        assertEquals(Arrays.asList("ERROR"), recorder.actions());
        assertEquals("CANCELLED_EXPANDING", recorder.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expansion must leave the current playlist equal to the one it started from,
        // and must not save.
        assertEquals(current, PlaylistManager.getCurrentPlaylist());
        assertNull(recorder.last("PLAYLIST_SAVED"));

        final IntentServiceController<PlaylistManager> load =
                Robolectric.buildIntentService(PlaylistManager.class, loadIntent("list.json")).create();
        // The load is cancelled in the same way, before its handling runs.
        load.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        load.handleIntent().destroy();
        Host.idle();
        assertEquals("CANCELLED_LOADING", recorder.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
