/*
 * Binds the shared track-list screen to playlist "audio533215" through
 * Audio533215_PlaylistManager. Its fields use their own names: trackName, artist, album, genre,
 * comment and trackPath feed dialog 2, and infoReady gates Download. A tap clears infoReady and
 * starts a tag read. The callback classes then fill the fields and use the static methods to show
 * them, end the request and refresh Download. errorText is the message shown when a download
 * reports no saved path.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Intent;

/**
 * Screen 533215: the shared {@link AudioActivity} with its own playlist manager, string-arrays,
 * track fields and callback classes.
 */
public class Audio533215 extends AudioActivity {

    String trackName;
    String artist;
    String album;
    String genre;
    String comment;
    String trackPath;
    boolean infoReady;
    // Kept for the download result when a download fails (codes -3 and -1).
    String errorText;

    public Audio533215() {
        // From "audio533215" the base class derives "audio533215.playlist" to load or save and
        // "audio533215.cache" for the downloader.
        super(Audio533215_PlaylistManager.class, "audio533215", R.string.audio533215_name,
                R.array.audio533215_files, R.array.audio533215_titles,
                R.array.audio533215_descriptions, R.array.audio533215_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio533215_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio533215_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio533215_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setHeaderPlaylist(Playlist playlist) {
        Audio533215_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean trackReady() {
        // The refresh posted by refreshDownloadControl reads this flag; true enables Download for
        // the selected track.
        return infoReady;
    }

    @Override
    void selectTrack(AudioItem item) {
        infoReady = false;
        refreshControls(this);
        readTrackInfo(item, new Audio533215TrackInfoListener(this, item), new Audio533215FallbackRunnable(this, item),
                new Audio533215ErrorRunnable(this));
    }

    @Override
    void downloadTrack(AudioItem item) {
        download(item, new Audio533215DownloadListener(this, item));
    }

    static void onTrackDownloaded(Audio533215 audio, AudioItem item, DownloadResult result) {
        // The toast shows the saved path when result.path is set, and otherwise the track title
        // with errorText.
        audio.showDownloadResult(item, result, audio.errorText);
    }

    static void updateTrackInfo(Audio533215 audio) {
        audio.showTrackFields(audio.trackName, audio.artist, audio.album, audio.genre,
                audio.comment, audio.trackPath);
    }

    static void stopTrackInfoRequest(Audio533215 audio) {
        audio.endTrackInfoRequest();
    }

    static void refreshControls(Audio533215 audio) {
        audio.refreshDownloadControl();
    }
}
