/*
 * Fills the audio object's track fields when track info arrives, then shows dialog 2 after
 * removing dialog 3 and clearing the pending dialog. Title and path always come from the item;
 * artist, album and year come from the info, or are left empty when it is null, so a null result
 * still completes the dialog flow.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533219TrackInfoListener
        implements TrackInfoCallback {
    final AudioItem item;
    final Audio533219 audio;

    Audio533219TrackInfoListener(Audio533219 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio533219.clearPendingDialog(audio);
        audio.trackTitle = item.title;
        if (null != trackInfo) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio533219.refreshDisplay(audio);
        // Set after the display refresh and before refreshControls, which runs with the flag
        // already true.
        audio.trackInfoReady = true;
        Audio533219.refreshControls(audio);
        audio.showDialog(2);
    }
}
