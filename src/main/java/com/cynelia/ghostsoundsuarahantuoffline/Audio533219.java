/*
 * Binds the shared track-list screen to playlist "audio533219" through
 * Audio533219_PlaylistManager. trackInfoReady is the Download gate and is cleared on every tap.
 * refreshDisplay pushes the six fields, with the year in the fourth slot, into dialog 2.
 * clearPendingDialog ends the tag request. onTrackDownloaded reports the result with
 * trackErrorMessage as the failure text. The callback classes call these static methods.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Intent;

/**
 * Screen 533219: the shared {@link AudioActivity} with its own playlist manager, string-arrays,
 * track fields and callback classes.
 */
public class Audio533219 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoReady;
    // Kept for the download result when a download fails (codes -3 and -1).
    String trackErrorMessage;

    public Audio533219() {
        // "audio533219" becomes the playlist file "audio533219.playlist" and the cache
        // "audio533219.cache".
        super(Audio533219_PlaylistManager.class, "audio533219", R.string.audio533219_name,
                R.array.audio533219_files, R.array.audio533219_titles,
                R.array.audio533219_descriptions, R.array.audio533219_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio533219_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio533219_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio533219_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setHeaderPlaylist(Playlist playlist) {
        Audio533219_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean trackReady() {
        // The posted refresh reads this after the running callback ends, so a callback may set the
        // flag before or after calling refreshControls.
        return trackInfoReady;
    }

    @Override
    void selectTrack(AudioItem item) {
        trackInfoReady = false;
        refreshControls(this);
        readTrackInfo(item, new Audio533219TrackInfoListener(this, item), new Audio533219FallbackRunnable(this, item),
                new Audio533219ErrorRunnable(this));
    }

    @Override
    void downloadTrack(AudioItem item) {
        download(item, new Audio533219DownloadListener(this, item));
    }

    static void onTrackDownloaded(Audio533219 audio, AudioItem item, DownloadResult result) {
        audio.showDownloadResult(item, result, audio.trackErrorMessage);
    }

    static void refreshDisplay(Audio533219 audio) {
        audio.showTrackFields(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear,
                audio.trackComment, audio.trackPath);
    }

    static void clearPendingDialog(Audio533219 audio) {
        // This ends the tag request rather than dismissing a dialog: it nulls the request so a
        // late result is dropped, and it hides the progress bar.
        audio.endTrackInfoRequest();
    }

    static void refreshControls(Audio533219 audio) {
        audio.refreshDownloadControl();
    }
}
