/*
 * Binds the shared track-list screen to playlist "audio533212" and exposes instance methods that
 * its three callback classes call directly. A tap clears trackInfoLoaded and starts a tag read.
 * The listener or the fallback then fills the info fields, marks the track ready and opens dialog
 * 2. The error runnable only toasts. The year, not a genre, goes into dialog 2's fourth row.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Intent;

/**
 * Screen 533212: the shared {@link AudioActivity} with its own playlist manager, string-arrays,
 * track fields and callback classes.
 */
public class Audio533212 extends AudioActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean trackInfoLoaded;
    // Kept for the download result when a download fails (codes -3 and -1).
    String trackErrorMessage;

    public Audio533212() {
        super(Audio533212_PlaylistManager.class, "audio533212", R.string.audio533212_name,
                R.array.audio533212_files, R.array.audio533212_titles,
                R.array.audio533212_descriptions, R.array.audio533212_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio533212_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        // Prefixes the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED broadcasts this
        // screen listens for and the EXPAND action it sends, so it must match what the manager
        // uses.
        return Audio533212_PlaylistManager.getPrefsPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio533212_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setHeaderPlaylist(Playlist playlist) {
        Audio533212_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean trackReady() {
        return trackInfoLoaded;
    }

    @Override
    void selectTrack(AudioItem item) {
        trackInfoLoaded = false;
        // refreshUi only posts the update, which then reads the cleared flag. Download stays off
        // until the listener or fallback sets trackInfoLoaded; the error path never sets it.
        refreshUi();
        readTrackInfo(item, new Audio533212TrackInfoListener(this, item), new Audio533212FallbackRunnable(this, item),
                new Audio533212ErrorRunnable(this));
    }

    @Override
    void downloadTrack(AudioItem item) {
        download(item, new Audio533212DownloadListener(this, item));
    }

    void onTrackDownloaded(AudioItem item, DownloadResult result) {
        showDownloadResult(item, result, trackErrorMessage);
    }

    void updateTrackInfoViews() {
        showTrackFields(infoTitle, infoArtist, infoAlbum, infoYear,
                infoComment, infoFileName);
    }

    void stopTrackInfoRequest() {
        endTrackInfoRequest();
    }

    void refreshUi() {
        refreshDownloadControl();
    }
}
