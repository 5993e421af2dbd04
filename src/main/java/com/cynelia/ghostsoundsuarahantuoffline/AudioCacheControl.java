package com.cynelia.ghostsoundsuarahantuoffline;

import android.app.PendingIntent;

/**
 * What a client of {@link AudioCacheService} calls through its {@link ServiceBinder}.
 */
public interface AudioCacheControl {

    /**
     * Told of every status change of a cache item.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    /**
     * fromUri is the item's key in the AudioCacheMap.
     */
    boolean startDownload(String fromUri, boolean allowOverwrite, boolean autoplay, PendingIntent playIntent);

    boolean enqueueDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isItemDownloaded(String fromUri);

    String getItemPath(String fromUri);

    void switchFile(String audioCacheFile);

    void mergeAndDelete(String audioCacheFile);
}
