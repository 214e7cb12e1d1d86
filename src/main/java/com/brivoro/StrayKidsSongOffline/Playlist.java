/*
 * Holds a playlist's id, title, four string maps and track list, and offers two ways to produce
 * one. DecodedPlaylist reads and writes the playlist as one JSON object in a private app file, and
 * the public constructor takes its fields as they are. DelayedPlaylistExpander builds tracks from
 * parallel string arrays and passes them through build to the private constructor. Both helpers
 * carry a volatile state that another thread can set to cancelled, and they check it between the
 * steps of their loops.
 */
package com.brivoro.StrayKidsSongOffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its id, title, four string maps that travel with it unchanged, and its tracks.
 */
public class Playlist {
    /**
     * One entry of a playlist, with all four strings stored as given. Tracks read from JSON have
     * an empty string for any missing key, since load reads them with optString.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String title;
    public final Map<String, String> metadata;
    public final Map<String, String> options;
    public final Map<String, String> extras;
    public final Map<String, String> settings;
    public final List<Track> tracks;

    /**
     * The given maps and list are stored, not copied, so later changes to them show in this
     * playlist.
     */
    private Playlist(String id, String title, Map<String, String> metadata, Map<String, String> options,
                     Map<String, String> extras, Map<String, String> settings, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.metadata = metadata;
        this.options = options;
        this.extras = extras;
        this.settings = settings;
        this.tracks = tracks;
    }

    /**
     * context is not used. The decoded maps and track list become this playlist's fields and stay
     * shared with the DecodedPlaylist.
     */
    public Playlist(DecodedPlaylist decoded, Context context) {
        this(decoded.id, decoded.title, decoded.metadata, decoded.options, decoded.extras, decoded.settings, decoded.tracks);
    }

    /**
     * A playlist as it is stored, as JSON, in a file among the app's files. timestamp is the time
     * it was saved, in ms.
     */
    public static class DecodedPlaylist {
        public enum State {
            LOADING,
            DELAYED_LOADING,
            CANCELLED_LOADING,
            DONE
        }

        /**
         * Set to CANCELLED_LOADING from another thread to stop a load.
         */
        volatile State state = State.LOADING;
        long timestamp;
        String id;
        String title;
        Map<String, String> metadata = new HashMap<>();
        Map<String, String> options = new HashMap<>();
        Map<String, String> extras = new HashMap<>();
        Map<String, String> settings = new HashMap<>();
        List<Track> tracks = new ArrayList<>();

        public DecodedPlaylist() {
        }

        /**
         * Shares the playlist's maps and list and starts in DONE, because no load runs on it. save
         * then writes these values.
         */
        public DecodedPlaylist(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            metadata = playlist.metadata;
            options = playlist.options;
            extras = playlist.extras;
            settings = playlist.settings;
            tracks = playlist.tracks;
            state = State.DONE;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED_LOADING;
        }

        /**
         * Ends in DONE once the whole file is read, unless the load was cancelled first.
         */
        public void load(Context context, String filename) throws IOException {
            // The whole file is collected in memory first, so the JSON parser always sees complete
            // text.
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // Cancellation is checked before each read, so a cancel stops the copy within one
                // 8192-byte buffer. Otherwise the loop ends when read returns -1 at end of file.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
            }
            // A cancelled load returns without parsing. Fields are left untouched and state stays
            // CANCELLED_LOADING.
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text.toString("UTF-8"));
                // timestamp and tracks are required: getLong and getJSONArray throw JSONException
                // when either is missing, and that becomes an IOException. The other keys fall
                // back to empty strings or empty maps.
                timestamp = json.getLong("timestamp");
                id = json.optString("id");
                title = json.optString("title");
                metadata = toMap(json.optJSONObject("metadata"));
                options = toMap(json.optJSONObject("options"));
                extras = toMap(json.optJSONObject("extras"));
                settings = toMap(json.optJSONObject("settings"));
                final JSONArray array = json.getJSONArray("tracks");
                tracks = new ArrayList<>();
                // A cancel during this loop leaves a partial track list with state still
                // CANCELLED_LOADING, so callers must check isCancelled before they use the fields.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    final JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // The stamp is taken at save time, and a later load measures the file's age from it.
            timestamp = System.currentTimeMillis();
            try {
                final JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                final JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", id)
                        .put("title", title)
                        .put("metadata", new JSONObject(metadata))
                        .put("options", new JSONObject(options))
                        .put("extras", new JSONObject(extras))
                        .put("settings", new JSONObject(settings))
                        .put("tracks", array);
                // MODE_PRIVATE replaces any earlier file of the same name, so every save rewrites
                // the whole playlist.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Each value is read with optString, so numbers and booleans become their text. A missing
         * object gives an empty map.
         */
        private static Map<String, String> toMap(JSONObject json) {
            final Map<String, String> map = new HashMap<>();
            if (json != null) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    map.put(key, json.optString(key));
                }
            }
            return map;
        }
    }

    /**
     * Builds a playlist from string arrays, one track per file. The four maps are set by the
     * caller and go into the new playlist as they are.
     */
    public static class DelayedPlaylistExpander {
        public enum Status {
            READY,
            WORKING,
            PAUSED,
            CANCELLED,
            DONE
        }

        /**
         * The four maps start empty and are replaced by the caller before expand. build passes
         * them to the playlist without copying them.
         */
        final String id;
        final String title;
        Map<String, String> metadata = new HashMap<>();
        Map<String, String> options = new HashMap<>();
        Map<String, String> extras = new HashMap<>();
        Map<String, String> settings = new HashMap<>();
        volatile Status status = Status.READY;
        /**
         * Each expand call appends here and nothing clears the list, so calling expand twice adds
         * the files twice.
         */
        private final List<Track> tracks = new ArrayList<>();

        public DelayedPlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * A title, description or track type missing from its array is empty.
         */
        public DelayedPlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander does nothing and returns itself. Otherwise one track is added
            // per file, and the status becomes DONE only if no cancel came during the loop.
            if (!isCancelled()) {
                status = Status.WORKING;
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
                }
                if (!isCancelled()) {
                    status = Status.DONE;
                }
            }
            return this;
        }

        public Playlist build() {
            // The track list is copied, so a later expand does not change the built playlist. The
            // maps are shared with it.
            return new Playlist(id, title, metadata, options, extras, settings, new ArrayList<>(tracks));
        }

        public void cancel() {
            status = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        private static String itemAt(String[] items, int index) {
            // For example, index 2 of a two-item array, or any index of a null array, gives an
            // empty string.
            return (items != null && index < items.length) ? items[index] : "";
        }
    }
}
