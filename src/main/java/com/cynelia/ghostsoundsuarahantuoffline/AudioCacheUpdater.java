/*
 * Runs each request on the worker thread of a foreground IntentService, one at a time. It prefers
 * the map already registered with AudioCacheService, so the change reaches the live map. Otherwise
 * it reads the file, and it starts from an empty map when the file does not exist yet. Path, flag
 * and status are set in that order, so a status listener on a live map learns of DOWNLOADED only
 * after the path and flag are in place.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one: in its registered map, or else in the map read from the file, then saves that file. Answers
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or CANCELLED or ERROR with KEY. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.cynelia.ghostsoundsuarahantuoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.cynelia.ghostsoundsuarahantuoffline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cynelia.ghostsoundsuarahantuoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.cynelia.ghostsoundsuarahantuoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.cynelia.ghostsoundsuarahantuoffline.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY_INTENT";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onDestroy and read by the worker, so it is volatile.
     */
    private volatile boolean cancelled = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Uses id 2, not the id 1 of AudioCacheSaver, so the two services keep separate foreground
        // notifications when both run.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED is handled, and any other action is dropped without a reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Stays CANCELLED only when the service was being destroyed before this request began.
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Writes the whole map, so with a registered map the other items' current state is
                // saved too.
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        // Path and autoplay extras go only on SAVED, because only then can the receiver play the
        // file. CANCELLED and ERROR replies carry just KEY.
        if ("SAVED".equals(result)) {
            reply.putExtra(EXTRA_PATH, path);
            reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            Parcelable playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (playIntent != null) {
                reply.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
            }
        }
        broadcastManager.sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
