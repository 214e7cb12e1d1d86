/*
 * Drives two launches of the main screen against the app's static playlist state. The first launch
 * must start two services and write the playlist file. The second, after the in-memory playlist is
 * cleared, must start only one service, and both must show the same two titles. The test then
 * checks that tapping a row and the store button send the expected intents. The static current
 * playlist is reset after each test so it does not carry into other tests.
 */
package com.brivoro.StrayKidsSongOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in its host, as the README's start command does: launches the launcher screen,
 * runs each service that the app starts, and prints the titles that the list shows. Where
 * Robolectric draws natively (-Drobolectric.graphicsMode=NATIVE), it also writes the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        // PlaylistManager holds the current playlist statically, so it would otherwise outlive
        // this test.
        PlaylistManager.setCurrentPlaylist(null);
    }

    private static List<String> shownTitles(MainActivity activity) {
        final RecyclerView list = activity.findViewById(R.id.track_list);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child of the list is expected to be a TextView. Only rows currently laid out
            // are counted.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theFirstStartSavesTheBundledPlaylistAndTheNextLoadsIt() throws Exception {
        final ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Running the started services and idling between them lets their results reach the
        // activity before the titles are read.
        final List<Intent> started = Host.runStartedServices();
        assertEquals(2, started.size());
        final List<String> titles = shownTitles(first.get());
        System.out.println("The list shows: " + titles);
        assertEquals(Arrays.asList("Track One", "Track Two"), titles);
        assertTrue(new File(Host.app().getFilesDir(), MainActivity.PLAYLIST_FILENAME).exists());
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            final View screen = first.get().getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. Drawing it only means something
            // when Robolectric renders natively.
            final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The relative path is resolved against the working directory, and the "target"
            // directory must exist or the write throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        first.destroy();

        // With the in-memory playlist cleared, the second launch must get the titles back from the
        // saved file, and only one service is expected to start.
        PlaylistManager.setCurrentPlaylist(null);
        final ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, Host.runStartedServices().size());
        assertEquals(Arrays.asList("Track One", "Track Two"), shownTitles(second.get()));

        ((RecyclerView) second.get().findViewById(R.id.track_list)).getChildAt(0).performClick();
        // runStartedServices drained the queue, so the next started service is the one the row tap
        // caused.
        final Intent download = shadowOf(Host.app()).getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), download.getComponent().getClassName());
        assertEquals(Host.PACKAGE + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals("http://localhost:8080/track1.mp3", download.getStringExtra(Host.PACKAGE + "extra.FROM_URI"));

        second.get().findViewById(R.id.store_button).performClick();
        // The store button is expected to start an activity whose data is the market URI for the
        // app's package.
        assertEquals("market://details?id=com.brivoro.StrayKidsSongOffline",
                shadowOf(Host.app()).getNextStartedActivity().getDataString());
        second.destroy();
    }
}
