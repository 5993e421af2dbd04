/*
 * Binds the shared track-list screen to playlist "audio533220". The broadcast prefix comes from
 * the manager's getPackagePrefix, and loading and current playlist go through
 * Audio533220_PlaylistManager. The callback classes fill the track fields, then call
 * refreshDisplay, stopTrackInfoRequest and refreshControls. showTrackInfo is cleared on every tap
 * and gates Download.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Intent;

/**
 * Screen 533220: the shared {@link AudioActivity} with its own playlist manager, string-arrays,
 * track fields and callback classes.
 */
public class Audio533220 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean showTrackInfo;
    // Kept for the download result when a download fails (codes -3 and -1).
    String trackErrorMessage;

    public Audio533220() {
        super(Audio533220_PlaylistManager.class, "audio533220", R.string.audio533220_name,
                R.array.audio533220_files, R.array.audio533220_titles,
                R.array.audio533220_descriptions, R.array.audio533220_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio533220_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        // This is the prefix for the three playlist broadcasts and the EXPAND action. Another
        // prefix would leave the receiver deaf to the manager.
        return Audio533220_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio533220_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setHeaderPlaylist(Playlist playlist) {
        Audio533220_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean trackReady() {
        // The flag is what trackReady reports, so it enables Download rather than showing dialog
        // 2.
        return showTrackInfo;
    }

    @Override
    void selectTrack(AudioItem item) {
        showTrackInfo = false;
        refreshControls(this);
        readTrackInfo(item, new Audio533220TrackInfoListener(this, item), new Audio533220FallbackRunnable(this, item),
                new Audio533220ErrorRunnable(this));
    }

    @Override
    void downloadTrack(AudioItem item) {
        download(item, new Audio533220DownloadListener(this, item));
    }

    static void onTrackDownloaded(Audio533220 audio, AudioItem item, DownloadResult result) {
        // showDownloadResult uses trackErrorMessage only when result.path is null.
        audio.showDownloadResult(item, result, audio.trackErrorMessage);
    }

    static void refreshDisplay(Audio533220 audio) {
        audio.showTrackFields(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre,
                audio.trackComment, audio.trackPath);
    }

    static void stopTrackInfoRequest(Audio533220 audio) {
        audio.endTrackInfoRequest();
    }

    static void refreshControls(Audio533220 audio) {
        audio.refreshDownloadControl();
    }
}
