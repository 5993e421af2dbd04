/*
 * Reads one cache file per queued request on the IntentService worker thread and, unless the
 * service is being destroyed, hands the map to AudioCacheService. A load that returns or fails
 * with an IOException ends in one local broadcast named by the prefix plus the result word.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into an {@link AudioCacheMap}, registers it with
 * {@link AudioCacheService#registerCacheMap} and answers LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED with the FILENAME and MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cynelia.ghostsoundsuarahantuoffline.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.cynelia.ghostsoundsuarahantuoffline.AudioCacheLoader.broadcast.";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onDestroy and read on the worker thread, so volatile makes the
     * write visible to the load in progress.
     */
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no filename, so it returns without sending any reply.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Checked only after the load, which cannot be interrupted, so a map read while the
            // service is being destroyed is dropped instead of registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed unchanged and defaults to false, so the receiver knows what the load
        // was for.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is destroyed registers nothing and answers CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
