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
    public final void onDownloadResult(DownloadResult expansionResult) {
        Audio533219.handleExpansionResult(audio, item, expansionResult);
    }

    @Override
    public final void onDownloadError(String filename, int result) {
        // Only results -3 and -1 record the file name; any other error code is ignored.
        if (result != -3 && result != -1)
            return;
        audio.errorFilename = filename;
    }
}
