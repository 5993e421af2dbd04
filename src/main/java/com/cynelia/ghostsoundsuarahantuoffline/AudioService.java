package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * Keeps the playlists the playlist managers hand over: the last one loaded, and the one that was
 * last expanded, as it was before the expansion.
 */
public class AudioService {

    /**
     * Volatile, so a playlist written on one thread is seen by the others without locking.
     */
    static volatile Playlist playlist = null;
    static volatile Playlist sourcePlaylist = null;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist source) {
        sourcePlaylist = source;
    }
}
