/*
 * Download callback bound to one Audio533205 activity and AudioItem: results go to the static
 * Audio533205.onTrackDownloaded, and errors with code -3 or -1 store their description in
 * trackErrorMessage while other codes are ignored.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533205DownloadListener implements TrackDownloader.DownloadCallback {
    final Audio533205 audio;
    final AudioItem item;

    Audio533205DownloadListener(Audio533205 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        Audio533205.onTrackDownloaded(audio, item, result);
    }

    @Override
    public final void onDownloadError(String desc, int code) {
        if ((code == -3)
                || (code == -1)) {
            audio.trackErrorMessage = desc;
        }
    }
}
