/*
 * Binds the shared track-list screen to its own playlist, the same way as the other Audio53xxxx
 * screens. Its playlist is read and written through the manager's shared-playlist accessors rather
 * than current-playlist ones. The callback classes fill the six track fields and call the static
 * methods here to show them, end the tag request and refresh Download. The trackInfoLoaded flag,
 * cleared on each tap, decides whether Download is enabled.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Intent;

/**
 * Screen 533205: the shared {@link AudioActivity} with its own playlist manager, string-arrays,
 * track fields and callback classes.
 */
public class Audio533205 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;
    // Kept for the download result when a download fails (codes -3 and -1).
    String trackErrorMessage;

    public Audio533205() {
        // With base name "audio533205" the playlist file is "audio533205.playlist" and the
        // download cache is "audio533205.cache".
        super(Audio533205_PlaylistManager.class, "audio533205", R.string.audio533205_name,
                R.array.audio533205_files, R.array.audio533205_titles,
                R.array.audio533205_descriptions, R.array.audio533205_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio533205_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio533205_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // The receiver reads this when the manager broadcasts a loaded or expanded playlist. Its
        // name becomes the title and its tracks fill the list.
        return Audio533205_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setHeaderPlaylist(Playlist playlist) {
        Audio533205_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    boolean trackReady() {
        return trackInfoLoaded;
    }

    @Override
    void selectTrack(AudioItem item) {
        trackInfoLoaded = false;
        refreshControls(this);
        readTrackInfo(item, new Audio533205TrackInfoListener(this, item), new Audio533205FallbackRunnable(this, item),
                new Audio533205ErrorRunnable(this));
    }

    @Override
    void downloadTrack(AudioItem item) {
        download(item, new Audio533205DownloadListener(this, item));
    }

    static void onTrackDownloaded(Audio533205 audio, AudioItem item, DownloadResult result) {
        audio.showDownloadResult(item, result, audio.trackErrorMessage);
    }

    static void updateTrackInfo(Audio533205 audio) {
        audio.showTrackFields(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre,
                audio.trackComment, audio.trackDescription);
    }

    static void stopTrackInfoRequest(Audio533205 audio) {
        // Nulls the running request, so a tag result still in flight is dropped on the UI thread,
        // and hides the progress bar.
        audio.endTrackInfoRequest();
    }

    static void refreshControls(Audio533205 audio) {
        audio.refreshDownloadControl();
    }
}
