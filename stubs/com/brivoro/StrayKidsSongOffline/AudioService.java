package com.brivoro.StrayKidsSongOffline;

/**
 * Stand-in for the app's audio player service, which is not part of this code. It only keeps the
 * playlist that the playlist manager last handed it, for the player.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
