package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * The outcome of a track download: the URI it was downloaded from and the path of the saved file,
 * which is null when the download failed, was cancelled or could not start.
 */
public class DownloadResult {

    /**
     * Kept even when path is null, so the caller can still tell which download ended.
     */
    public final String fromUri;
    public final String path;

    public DownloadResult(String fromUri, String path) {
        this.fromUri = fromUri;
        this.path = path;
    }
}
