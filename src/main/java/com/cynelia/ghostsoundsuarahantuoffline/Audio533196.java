/*
 * Binds the shared track-list screen to one playlist. The constructor passes AudioActivity a base
 * name and resource ids. The overrides send loading, the broadcast prefix and the current playlist
 * through Audio533196_PlaylistManager. The static methods let the screen's callback classes put
 * tag fields into dialog 2, end the tag request and refresh Download. selectTrack clears
 * trackInfoLoaded before reading tags, so Download stays off until a callback sets the flag again.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Intent;

/**
 * Screen 533196: the shared {@link AudioActivity} with its own playlist manager, string-arrays,
 * track fields and callback classes.
 */
public class Audio533196 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;
    // Kept for the download result when a download fails (codes -3 and -1).
    String trackErrorMessage;

    public Audio533196() {
        // The base name "audio533196" becomes the playlist file "audio533196.playlist", the
        // download cache "audio533196.cache" and the id of the header playlist built when no file
        // exists yet.
        super(Audio533196_PlaylistManager.class, "audio533196", R.string.audio533196_name,
                R.array.audio533196_files, R.array.audio533196_titles,
                R.array.audio533196_descriptions, R.array.audio533196_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio533196_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio533196_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio533196_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setHeaderPlaylist(Playlist playlist) {
        Audio533196_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean trackReady() {
        return trackInfoLoaded;
    }

    @Override
    void selectTrack(AudioItem item) {
        // The flag is cleared before the posted refresh runs, so Download is disabled while the
        // new track's tags are read.
        trackInfoLoaded = false;
        refreshControls(this);
        readTrackInfo(item, new Audio533196TrackInfoListener(this, item), new Audio533196FallbackRunnable(this, item),
                new Audio533196ErrorRunnable(this));
    }

    @Override
    void downloadTrack(AudioItem item) {
        download(item, new Audio533196DownloadListener(this, item));
    }

    static void onTrackDownloaded(Audio533196 audio, AudioItem item, DownloadResult result) {
        audio.showDownloadResult(item, result, audio.trackErrorMessage);
    }

    static void updateTrackInfo(Audio533196 audio) {
        // The argument order fills dialog 2's title, artist, album, genre-or-year, comment and
        // path rows, so trackDescription lands in the path row.
        audio.showTrackFields(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre,
                audio.trackComment, audio.trackDescription);
    }

    static void stopTrackInfoRequest(Audio533196 audio) {
        audio.endTrackInfoRequest();
    }

    static void refreshControls(Audio533196 audio) {
        audio.refreshDownloadControl();
    }
}
