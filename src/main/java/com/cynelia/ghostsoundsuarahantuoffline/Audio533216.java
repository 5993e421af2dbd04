/*
 * Binds the shared track-list screen to playlist "audio533216". Its callback classes are
 * TrackInfoLoadCallback, TrackInfoFallbackRunnable, TrackInfoErrorRunnable and
 * TrackDownloadCallback, and it exposes instance methods for them to call. trackOptionsShown is
 * the flag trackReady reports. A tap clears it, so Download stays off until a callback sets it.
 * The six track fields are passed to dialog 2 in title, artist, album, genre, comment, path order.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Intent;

/**
 * Screen 533216: the shared {@link AudioActivity} with its own playlist manager, string-arrays,
 * track fields and callback classes.
 */
public class Audio533216 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackOptionsShown;
    // Kept for the download result when a download fails (codes -3 and -1).
    String trackErrorMessage;

    public Audio533216() {
        super(Audio533216_PlaylistManager.class, "audio533216", R.string.audio533216_name,
                R.array.audio533216_files, R.array.audio533216_titles,
                R.array.audio533216_descriptions, R.array.audio533216_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio533216_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio533216_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio533216_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setHeaderPlaylist(Playlist playlist) {
        Audio533216_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean trackReady() {
        return trackOptionsShown;
    }

    @Override
    void selectTrack(AudioItem item) {
        trackOptionsShown = false;
        refreshControls();
        // Each callback gets this screen and the tapped item. With an empty path, readTrackInfo
        // runs the error runnable at once. Otherwise one of the other two arrives on the UI thread
        // after the worker thread finishes.
        readTrackInfo(item, new TrackInfoLoadCallback(this, item), new TrackInfoFallbackRunnable(this, item),
                new TrackInfoErrorRunnable(this));
    }

    @Override
    void downloadTrack(AudioItem item) {
        // The Download button passes selectedItem here, and its path goes to the screen's
        // downloader with this callback.
        download(item, new TrackDownloadCallback(this, item));
    }

    void onTrackDownloaded(AudioItem item, DownloadResult result) {
        showDownloadResult(item, result, trackErrorMessage);
    }

    void updateTrackInfo() {
        showTrackFields(trackTitle, trackArtist, trackAlbum, trackGenre,
                trackComment, trackPath);
    }

    void dismissProgress() {
        // Besides hiding the progress bar, this nulls the running request so any late tag result
        // is dropped.
        endTrackInfoRequest();
    }

    void refreshControls() {
        refreshDownloadControl();
    }
}
