/*
 * Binds the shared track-list screen to playlist "audio533217" through
 * Audio533217_PlaylistManager. Tapping a track clears trackInfoLoaded, posts a Download refresh
 * and starts the tag read with this screen's listener, fallback and error callbacks. Those
 * callbacks fill the info fields and use the static methods to show them in dialog 2, end the
 * request and refresh Download. Dialog 2's fourth row gets the year.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Intent;

/**
 * Screen 533217: the shared {@link AudioActivity} with its own playlist manager, string-arrays,
 * track fields and callback classes.
 */
public class Audio533217 extends AudioActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoExtra;
    String infoPath;
    boolean trackInfoLoaded;
    // Kept for the download result when a download fails (codes -3 and -1).
    String trackErrorMessage;

    public Audio533217() {
        // The base name gives "audio533217.playlist" for the playlist manager and
        // "audio533217.cache" for the downloader.
        super(Audio533217_PlaylistManager.class, "audio533217", R.string.audio533217_name,
                R.array.audio533217_files, R.array.audio533217_titles,
                R.array.audio533217_descriptions, R.array.audio533217_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio533217_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio533217_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio533217_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setHeaderPlaylist(Playlist playlist) {
        Audio533217_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean trackReady() {
        return trackInfoLoaded;
    }

    @Override
    void selectTrack(AudioItem item) {
        trackInfoLoaded = false;
        refreshControls(this);
        // readTrackInfo shows dialog 3 first. The error callback runs right away for an empty
        // path; otherwise the tags are read on a separate thread.
        readTrackInfo(item, new Audio533217TrackInfoListener(this, item), new Audio533217FallbackRunnable(this, item),
                new Audio533217ErrorRunnable(this));
    }

    @Override
    void downloadTrack(AudioItem item) {
        download(item, new Audio533217DownloadListener(this, item));
    }

    static void onTrackDownloaded(Audio533217 audio, AudioItem item, DownloadResult result) {
        audio.showDownloadResult(item, result, audio.trackErrorMessage);
    }

    static void updateTrackInfo(Audio533217 audio) {
        // infoExtra fills the comment row and infoPath fills the path row.
        audio.showTrackFields(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoYear,
                audio.infoExtra, audio.infoPath);
    }

    static void stopTrackInfoRequest(Audio533217 audio) {
        audio.endTrackInfoRequest();
    }

    static void refreshControls(Audio533217 audio) {
        audio.refreshDownloadControl();
    }
}
