/*
 * Shows the current playlist's track titles in a RecyclerView and starts a download when a title
 * is tapped. At start it registers a local receiver and then asks the playlist service to load
 * PLAYLIST_FILENAME. A NOT_LOADED answer makes it set a new current playlist and start the expand
 * service on the bundled resource arrays. A LOADED or EXPANDED answer fills the list from
 * PlaylistManager's current playlist. The receiver lives from onCreate to onDestroy.
 */
package com.brivoro.StrayKidsSongOffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoro.StrayKidsSongOffline.Playlist.DelayedPlaylistExpander;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the current playlist's tracks, and a button that opens the app's store
 * page. The first start expands the bundled track list and saves it; later starts load it.
 */
public class MainActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.json";

    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * Local broadcasts are delivered on the main thread, so this receiver may touch the adapter
     * directly.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String prefix = PlaylistManager.getPackagePrefix();
            // The action names are built from PlaylistManager's package prefix, the same prefix
            // the filter in onCreate uses.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                //  no saved playlist yet: expand the bundled tracks into a new one and save it
                PlaylistManager.setCurrentPlaylist(
                        new DelayedPlaylistExpander(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
                // The current playlist is replaced before the expand request goes out. The request
                // carries the bundled file, title, description and track-type arrays, plus the
                // playlist file name.
                startService(PlaylistManager.createExpandIntent(MainActivity.this,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, PLAYLIST_FILENAME));
            } else {
                // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED land here, and each shows whatever
                // playlist is current at that moment.
                adapter.setTracks(PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);
        findViewById(R.id.store_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GooglePlayLinkLauncher().runIntent(MainActivity.this);
            }
        });
        final String prefix = PlaylistManager.getPackagePrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started only after the receiver is registered, so even a fast answer reaches it.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver never outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Shows each track's title; a tap asks AudioCacheService to download the track's file.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Starts empty, so getItemCount works before any playlist arrives.
         */
        private List<Playlist.Track> tracks = new ArrayList<>();

        void setTracks(List<Playlist.Track> tracks) {
            // The list is kept by reference, not copied, and every row is redrawn.
            this.tracks = tracks;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView view = new TextView(parent.getContext());
            // Padding is given in pixels, not density-independent units.
            view.setPadding(32, 32, 32, 32);
            // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Playlist.Track track = tracks.get(position);
            ((TextView) holder.itemView).setText(track.title);
            // The listener is set again on every bind because rows are reused for other positions;
            // it captures this row's track.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent names AudioCacheService explicitly, so only that service gets the
                    // request, with the track's file as the item's URI.
                    final Intent intent = new Intent("com.brivoro.StrayKidsSongOffline.AudioCache.action.DOWNLOAD",
                            null, MainActivity.this, AudioCacheService.class);
                    intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", track.file);
                    startService(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
