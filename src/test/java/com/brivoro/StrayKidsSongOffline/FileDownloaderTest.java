/*
 * Checks the download service end to end against a local HTTP server. Each test builds a request
 * intent, runs the service's intent handling on the test thread, then idles the main looper so the
 * recorder receives the local broadcasts. The tests then compare the recorded broadcast names,
 * their extras and the file on disk. The cancel tests send cancel intents through onStartCommand
 * to a service whose worker is idled or run by hand. The last cancel test uses a handler that
 * pauses halfway, so the cancel arrives while a download is in progress.
 */
package com.brivoro.StrayKidsSongOffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Host.PACKAGE ends with a dot, so these prefixes give names such as the package followed by
     * "extra.TO_PATH" or "FileDownloader.broadcast.ERROR".
     */
    private static final String EXTRA = Host.PACKAGE + "extra.";
    private static final String BROADCAST = Host.PACKAGE + "FileDownloader.broadcast.";
    /**
     * The body is 17 bytes. The PROGRESS check below expects TOTAL_BYTES to equal exactly that
     * length.
     */
    private static final byte[] SONG = "not really an mp3".getBytes();

    private HttpServer server;
    private Host.Recorder recorder;
    private File file;

    @Before
    public void setUp() throws Exception {
        server = Host.serve("/song.mp3", "audio/mpeg", SONG);
        // The page is served with a charset parameter and an empty chunked body (a response length
        // of 0). The downloader is still expected to reject it as "text/html".
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        // Only these five actions are recorded. Recorder.actions() keeps the text after the last
        // dot, so tests compare names like "PROGRESS".
        recorder = new Host.Recorder(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        file = new File(Host.app().getFilesDir(), "song.mp3");
    }

    @After
    public void tearDown() {
        recorder.close();
        server.stop(0);
    }

    /**
     * Every request rejects "text/html", which is what makes the /page.html download fail.
     */
    private Intent request(String path, File to) {
        return new Intent(Host.app(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", Host.url(server, path))
                .putExtra(EXTRA + "TO_PATH", to.getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    private static void download(Intent intent) {
        // handleIntent runs onHandleIntent synchronously on the test thread. The broadcasts it
        // sends are only posted to the main looper, so nothing is recorded until Host.idle() runs.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent().destroy();
        Host.idle();
    }

    @Test
    public void aDownloadReportsItsProgressAndWritesTheFile() throws Exception {
        download(request("/song.mp3", file));
        // The list is compared exactly, so a 17-byte body must produce a single PROGRESS broadcast
        // between the start and the finish.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), recorder.actions());
        assertEquals(file.getAbsolutePath(), recorder.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(SONG.length, recorder.last("PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFolderGetsTheFileNameFromTheUrl() {
        // The destination is a directory. The downloader is expected to append "song.mp3", the
        // last segment of the URL path, and to report that full path in DOWNLOADED.
        download(request("/song.mp3", Host.app().getFilesDir()));
        assertEquals(file.getAbsolutePath(), recorder.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(file.exists());
    }

    @Test
    public void anUnsupportedTypeIsAnErrorAndLeavesNoFile() {
        download(request("/page.html", file));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), recorder.actions());
        assertTrue(recorder.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
    }

    @Test
    public void anExistingFileIsKeptUnlessOverwritten() throws Exception {
        Files.write(file.toPath(), "kept".getBytes());
        // With OVERWRITE false and a file already present, no download is expected to start: the
        // only broadcast is DOWNLOADED, and the file keeps its 4 bytes.
        download(request("/song.mp3", file).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(Arrays.asList("DOWNLOADED"), recorder.actions());
        assertArrayEquals("kept".getBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aRequestWithoutASourceIsInvalid() {
        // Putting a null String replaces the earlier URI, so the extra is present but null.
        download(request("/song.mp3", file).putExtra(EXTRA + "FROM_URI", (String) null));
        assertEquals(Host.app().getString(R.string.error_invalid_parameters),
                recorder.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aCancelMatchesTheRunningRequestByUriAndTimestamp() {
        final IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class,
                request("/song.mp3", file).putExtra(EXTRA + "TIMESTAMP", 1000L)).create().handleIntent();
        final String uri = Host.url(server, "/song.mp3");
        // The counts below are cumulative. 900 does not match the timestamp, 1000 does, and an
        // empty URI with 0 matches nothing. A null URI, or an intent with no extras at all,
        // cancels regardless of the request.
        cancel(controller, uri, 900L);
        assertEquals(0, recorder.actions().stream().filter("CANCELLED"::equals).count());
        cancel(controller, uri, 1000L);
        assertEquals(1, recorder.actions().stream().filter("CANCELLED"::equals).count());
        cancel(controller, "", 0L);
        assertEquals(1, recorder.actions().stream().filter("CANCELLED"::equals).count());
        cancel(controller, null, 0L);
        assertEquals(2, recorder.actions().stream().filter("CANCELLED"::equals).count());
        //  a cancel-all with no extras at all
        controller.get().onStartCommand(new Intent(Host.PACKAGE + "FileDownloader.action.CANCEL"), 0, 1);
        Host.idle();
        assertEquals(3, recorder.actions().stream().filter("CANCELLED"::equals).count());
        controller.destroy();
    }

    /**
     * The cancel intent is also queued for the service's worker, which passes over it: the worker
     * is let finish, as the service's own thread would.
     */
    private static void cancel(IntentServiceController<FileDownloader> controller, String fromUri, long timestamp) {
        controller.get().onStartCommand(new Intent(Host.PACKAGE + "FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TIMESTAMP", timestamp), 0, 1);
        // mServiceLooper is IntentService's private worker looper. Idling it runs the queued
        // cancel intent there, then Host.idle() delivers any CANCELLED broadcast.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        Host.idle();
    }

    @Test
    public void aCancelDuringADownloadStopsItAndRemovesThePartialFile() throws Exception {
        final CountDownLatch halfSent = new CountDownLatch(1);
        final CountDownLatch resume = new CountDownLatch(1);
        // The handler declares 6 << 20 = 6,291,456 bytes, sends 3 << 20 = 3,145,728 and flushes,
        // then blocks for up to 10 seconds. This leaves the download half done while the test
        // cancels it.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 6 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                halfSent.countDown();
                resume.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (Exception e) {
                //  the downloader stopped reading
            }
        });
        final Intent intent = request("/long.mp3", file);
        final IntentServiceController<FileDownloader> controller =
                Robolectric.buildIntentService(FileDownloader.class, intent).create();
        //  the service's own worker thread, which Robolectric leaves to the test
        final Thread worker = new Thread(() -> controller.get().onHandleIntent(intent));
        worker.start();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // The request set no TIMESTAMP, and a cancel with the same URI and timestamp 0 is expected
        // to match it.
        cancel(controller, Host.url(server, "/long.mp3"), 0L);
        // Releasing the server after the cancel lets it either finish writing or fail because the
        // reader is gone. Either way its thread ends and the worker join can complete.
        resume.countDown();
        worker.join(10000);
        Host.idle();
        assertTrue(recorder.actions().contains("CANCELLED"));
        assertFalse(recorder.actions().contains("DOWNLOADED"));
        assertFalse(file.exists());
        controller.destroy();
    }
}
