/*
 * Runnable that fills the activity's track fields from the AudioItem alone: it removes dialog 3,
 * stops the track info request and refreshes controls, copies the title and description, blanks
 * artist, album, genre and comment, then marks the info loaded and shows dialog 2.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533205FallbackRunnable implements Runnable {
    final Audio533205 audio;
    final AudioItem item;

    Audio533205FallbackRunnable(Audio533205 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio533205.stopTrackInfoRequest(audio);
        Audio533205.refreshControls(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio533205.updateTrackInfo(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
