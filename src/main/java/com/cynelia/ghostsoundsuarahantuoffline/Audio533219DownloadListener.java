/*
 * Passes a track download's outcome back to Audio533219: a result goes to onTrackDownloaded
 * together with the stored item, and an error message is stored on the audio object for some error
 * codes.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533219DownloadListener
        implements TrackDownloader.DownloadCallback {
    final AudioItem item;
    final Audio533219 audio;

    Audio533219DownloadListener(Audio533219 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        Audio533219.onTrackDownloaded(audio, item, result);
    }

    @Override
    public final void onDownloadError(String message, int code) {
        // Only codes -3 and -1 record the message; any other error code is ignored.
        if (code != -3 && code != -1)
            return;
        audio.trackErrorMessage = message;
    }
}
