/*
 * Robolectric tests of AudioCacheService, bound in-process through its LocalBinder, with a local
 * HTTP server serving one fake song. Each test drives the service with start intents or direct
 * calls, then runs the helper services it starts. It checks the resulting cache state, files and
 * the broadcasts the recorder captured. The constants rebuild the service's action, broadcast and
 * extra names from Host.PACKAGE, so they must match the names the service uses.
 */
package com.brivoro.StrayKidsSongOffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = Host.PACKAGE + "extra.";
    private static final String ACTION = Host.PACKAGE + "AudioCache.action.";
    private static final String BROADCAST = Host.PACKAGE + "AudioCache.broadcast.";
    /**
     * Any bytes will do. The tests only compare them with the file the download writes.
     */
    private static final byte[] SONG = "not really an mp3".getBytes();

    private HttpServer server;
    private String uri;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Host.Recorder recorder;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = Host.serve("/song.mp3", "audio/mpeg", SONG);
        uri = Host.url(server, "/song.mp3");
        // create runs onCreate. The binder then gives the test the service object for direct calls
        // and checks.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // Lists every broadcast action the tests later look up by name.
        recorder = new Host.Recorder(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "ERROR");
    }

    /**
     * Each test gets a fresh server, service and recorder, so no state carries from one test to
     * the next.
     */
    @After
    public void tearDown() {
        recorder.close();
        controller.destroy();
        server.stop(0);
    }

    private Intent downloadIntent() {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Keeps only the STATUS_CHANGE broadcasts, in the order they were recorded, as their STATUS
     * strings.
     */
    private List<String> statusChanges() {
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : recorder.intents) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void aDownloadLandsInTheCacheAndStartsTheAutoplay() throws Exception {
        // The test later checks that this broadcast is the first one the app sent.
        final PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        final List<String> heard = new ArrayList<>();
        service.setStatusListener((key, status) -> heard.add(status.name()));
        controller.withIntent(downloadIntent().putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay))
                .startCommand(0, 1);
        // Right after the start command the item is only QUEUED, and the download notification is
        // in the foreground.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(uri).status);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        // The first started service is the FileDownloader. Running it moves the item through
        // DOWNLOADING to DOWNLOADED.
        final List<Intent> started = Host.runStartedServices();
        assertEquals(FileDownloader.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        // The listener hears exactly the same sequence as the broadcasts.
        assertEquals(statusChanges(), heard);
        assertTrue(service.isItemCached(uri));
        // The cached file is named after the last path segment of the URI.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getItemPath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertEquals(uri, recorder.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("autoplay", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for the same URI is answered with ALREADY_IN_CACHE and starts no
        // service.
        controller.withIntent(downloadIntent()).startCommand(0, 2);
        Host.idle();
        assertNotNull(recorder.last("ALREADY_IN_CACHE"));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        //  a request that starts no download leaves the service out of the foreground
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, enqueueDownload refuses, and the service stays out of the
        // foreground.
        final ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(Host.url(server, "/other.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDeleteRemovesTheCachedFile() throws Exception {
        service.enqueueDownload(uri);
        Host.runStartedServices();
        final File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 2);
        Host.await(() -> recorder.last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
        // The DELETED broadcast reports the removed file's path in TO_PATH.
        assertEquals(file.getPath(), recorder.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        //  a delete that ends after the cache was switched resets the item in the cache it began in
        final AudioCacheMap map = service.cacheMap;
        service.enqueueDownload(uri);
        Host.runStartedServices();
        assertTrue(service.deleteCachedItem(uri));
        service.selectCache("other.json", false);
        // Two DELETED broadcasts are expected: one from the first delete and one from this one.
        Host.await(() -> recorder.actions().stream().filter("DELETED"::equals).count() == 2);
        assertFalse(map.isCached(uri));
        assertFalse(service.isItemTracked(uri));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        // The size 42 and the flag are set so the reload can show that they survived.
        service.setItemSizeAndStatus(uri, 42, CacheItem.CacheStatus.READY);
        service.setItemFlag(uri, true);
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json")).startCommand(0, 1);
        assertEquals(AudioCacheSaver.class.getName(), Host.runStartedServices().get(0).getComponent().getClassName());
        assertEquals("saved.json", recorder.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNull(shadowOf(Host.app()).getNextStartedService());

        //  a new process: nothing registered, only the file
        AudioCacheService.registerCacheMap("saved.json", null);
        final ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
        final AudioCacheService loaded = ((LocalBinder<AudioCacheService>) other.get().onBind(new Intent())).getService();
        loaded.selectCache("saved.json", false);
        assertEquals(AudioCacheLoader.class.getName(), Host.runStartedServices().get(0).getComponent().getClassName());
        assertEquals("saved.json", recorder.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(loaded.isItemCached(uri));
        assertEquals(42, loaded.getCacheItem(uri).size);

        // Selecting a missing file ends in an ERROR broadcast.
        loaded.selectCache("missing.json", false);
        Host.runStartedServices();
        assertNotNull(recorder.last("ERROR"));
        other.destroy();
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNext() throws Exception {
        service.setItemStatus(uri, CacheItem.CacheStatus.READY);
        service.saveCache("saved.json");
        //  the saver writes the file, and the change comes before its SAVED broadcast
        final Intent save = shadowOf(Host.app()).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        service.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
        Host.idle();
        assertNotNull(recorder.last("SAVED"));

        // The QUEUED change came after the save began, so ONLY_IF_CHANGED still saves again, and
        // the file then holds QUEUED.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        Host.runStartedServices();
        // Reads the file into a separate map to check what was written.
        final AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.readFrom(Host.app(), "saved.json");
        assertEquals(CacheItem.CacheStatus.QUEUED, stored.getItem(uri).status);
    }

    @Test
    public void selectingACacheWithMergeKeepsTheItemsInUse() throws Exception {
        service.setItemFlag(uri, true);
        service.saveCache("kept.json");
        // Switching without merge drops the flagged item from the service.
        service.selectCache("other.json", false);
        service.setItemStatus("http://127.0.0.1/other.mp3", CacheItem.CacheStatus.QUEUED);
        assertFalse(service.isItemTracked(uri));

        // With merge set, the saved item comes back, and the item tracked in other.json stays.
        service.selectCache("kept.json", true);
        assertTrue(service.isItemCached(uri));
        assertTrue(service.isItemTracked("http://127.0.0.1/other.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileLandsInThatFile() throws Exception {
        service.selectCache("first.json", false);
        service.enqueueDownload(uri);
        // The cache is switched while the download is still queued. The download still completes,
        // and the item is recorded in first.json, not in the active cache.
        service.selectCache("second.json", false);
        final List<String> ran = new ArrayList<>();
        for (Intent intent : Host.runStartedServices()) {
            ran.add(intent.getComponent().getShortClassName());
        }
        // The message lists the services that ran, in case the updater is missing.
        assertTrue(ran.toString(), ran.contains(".AudioCacheUpdater"));
        assertEquals(uri, recorder.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        final AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.readFrom(Host.app(), "first.json");
        assertTrue(stored.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, stored.getItem(uri).status);
        assertTrue(new File(stored.getPath(uri)).exists());
        assertFalse(service.isItemTracked(uri));
    }

    @Test
    public void theItemLimitDeletesTheDroppedItemsFile() throws Exception {
        final File file = new File(Host.app().getFilesDir(), "old.mp3");
        Files.write(file.toPath(), SONG);
        final List<String> deleted = new ArrayList<>();
        // With room for one item, tracking "new" drops "old", and the callback records each
        // deletion as key, path and success.
        final AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        map.setPath("old", file.getPath());
        map.setCached("old", true);
        map.setStatus("new", CacheItem.CacheStatus.QUEUED);
        // The deletion is reported later, so the test waits for the callback before checking.
        Host.await(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("old " + file.getPath() + " true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.isTracked("old"));
    }
}
