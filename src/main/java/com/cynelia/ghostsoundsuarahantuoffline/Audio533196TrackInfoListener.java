/*
 * Callback for a finished track info lookup on an Audio533196 activity: it removes dialog 3, stops
 * the request, and combines the AudioItem's title and description with artist, album and genre
 * from the result before marking the info loaded, refreshing controls and showing dialog 2.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533196TrackInfoListener implements TrackInfoCallback {
    final Audio533196 audio;
    final AudioItem item;

    Audio533196TrackInfoListener(Audio533196 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio533196.stopTrackInfoRequest(audio);
        audio.trackTitle = item.title;
        // A null result blanks the three fields instead of leaving earlier values in place.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio533196.updateTrackInfo(audio);
        audio.trackInfoLoaded = true;
        Audio533196.refreshControls(audio);
        audio.showDialog(2);
    }
}
