package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * One entry of an {@link AudioCacheMap}: where the download goes, whether it is there, its status
 * and progress.
 */
public class CacheItem {

    public enum CacheStatus {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY
    }

    /**
     * A fresh item is READY, not downloaded, with an empty path and progress 0.
     */
    public volatile String path = "";
    public volatile boolean downloaded;
    public volatile CacheStatus status = CacheStatus.READY;
    public volatile int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
