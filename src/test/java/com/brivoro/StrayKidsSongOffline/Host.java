/*
 * Test support shared by the Robolectric tests. It gives access to the application and the main
 * looper, runs every intent service the app starts until the queue is empty, serves fixed bodies
 * from a JDK HttpServer on a free local port, and records local broadcasts by action. Tests call
 * idle() after anything that posts to the main looper, because local broadcasts and posted work
 * stay queued until then. Recorder registers itself on construction and must be closed to
 * unregister.
 */
package com.brivoro.StrayKidsSongOffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, and what the tests share.
 */
final class Host {
    /**
     * It ends with a dot so callers can append class and action names directly.
     */
    static final String PACKAGE = "com.brivoro.StrayKidsSongOffline.";

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs the tasks now queued on Robolectric's main looper, such as local broadcast
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work on other threads.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 10_000_000_000 ns is a 10-second limit. The condition is polled every 5 ms, with the
        // main looper idled after each sleep.
        final long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
            idle();
        }
    }

    /**
     * Runs each intent service that the app started, in order, until none is left, as the
     * system would, and returns their intents.
     */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices() throws ClassNotFoundException {
        final List<Intent> started = new ArrayList<>();
        // The first idle runs posted work that may itself start services before the queue is read.
        idle();
        // A service handled here may start further services. Those join the same queue and are
        // picked up by later passes, and the loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            started.add(intent);
            final Class<? extends IntentService> service =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            idle();
        }
        return started;
    }

    /**
     * Serves one body on 127.0.0.1 under the path, with the content type.
     */
    static HttpServer serve(String path, String contentType, byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, read back by url(). A backlog of 0 means the
        // system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Sending body.length sets a fixed Content-Length, so clients see the exact size, for
            // example 17 bytes for the downloader's song.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static final class Recorder extends BroadcastReceiver {
        /**
         * Copy-on-write lists iterate over a snapshot, so actions() and last() can be read while
         * deliveries add to the list.
         */
        final List<Intent> intents = new CopyOnWriteArrayList<>();

        Recorder(String... actions) {
            final IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // A filter matches an intent only if it lists every category the intent carries.
            // Adding the default category lets broadcasts that carry it be recorded too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            final List<String> actions = new ArrayList<>();
            for (Intent intent : intents) {
                // Keeps only the text after the last dot, for example "DOWNLOADED" for
                // "...FileDownloader.broadcast.DOWNLOADED".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return actions;
        }

        /**
         * The last broadcast whose action ends with the name, or null.
         */
        Intent last(String name) {
            Intent result = null;
            for (Intent intent : intents) {
                // Matching ".name" rather than just the name means "ERROR" does not match an
                // action whose last segment merely ends in "ERROR".
                if (intent.getAction().endsWith("." + name)) {
                    result = intent;
                }
            }
            return result;
        }

        void close() {
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(this);
        }
    }
}
