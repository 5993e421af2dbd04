package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * Fallback when no track info is available. Dialog 2 opens with only the item's title and path.
 */
final class Audio533219FallbackRunnable
        implements Runnable {
    final AudioItem item;
    final Audio533219 audio;

    Audio533219FallbackRunnable(Audio533219 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio533219.clearPendingDialog(audio);
        // Unlike the track-info callback, the controls refresh before the fields change and while
        // trackInfoReady still holds its old value.
        Audio533219.refreshControls(audio);
        audio.trackTitle = item.title;
        // This path has no track info, so those fields are left empty.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        // The path always comes from the item.
        audio.trackPath = item.path;
        Audio533219.refreshDisplay(audio);
        // Set after refreshDisplay and just before dialog 2 opens.
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
