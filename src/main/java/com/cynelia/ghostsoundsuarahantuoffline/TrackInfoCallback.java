package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * Receives, on the main thread, the tags read for a tapped track.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
