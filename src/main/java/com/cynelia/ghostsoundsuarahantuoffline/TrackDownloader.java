package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads a screen's tracks into the audio cache: binds {@link AudioCacheService}, switches it to
 * the screen's cache file, enqueues the download and reports its outcome, read from the cache's
 * broadcasts, to a {@link DownloadCallback}.
 */
class TrackDownloader implements ServiceConnection {

    /**
     * An error (codes: -1 failed, -2 cancelled, -3 could not start) is reported before the result,
     * whose path is then null.
     */
    interface DownloadCallback {
        void onDownloadResult(DownloadResult result);

        void onDownloadError(String message, int code);
    }

    private static final String PREFIX = "com.cynelia.ghostsoundsuarahantuoffline.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private final Context context;
    private final String cacheFile;
    private AudioCacheControl service;
    private boolean bound;
    private String fromUri;
    private DownloadCallback callback;
    // The ERROR status of the download has been seen; the cache's error broadcast with the
    // message follows it.
    private boolean failed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No download is pending, so a late broadcast cannot report a second result.
            if (fromUri == null) {
                return;
            }
            String action = intent.getAction();
            // A track already in the cache counts as downloaded, with its cached path.
            if ((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                if (fromUri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
                    finish(intent.getStringExtra(PREFIX + "extra.TO_PATH"), null, 0);
                }
            } else if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
                // STATUS_CHANGE names the item's URI in the FILE extra.
                if (fromUri.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                    String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                    if (CacheItem.CacheStatus.CANCELLED.name().equals(status)) {
                        finish(null, fromUri, -2);
                    } else if (CacheItem.CacheStatus.ERROR.name().equals(status)) {
                        // Not finished here; the result waits for the ERROR broadcast, which
                        // carries the message.
                        failed = true;
                    }
                }
            } else if (failed) {
                // The downloader's message comes in the FILE extra; without one, the URI is told.
                String message = intent.getStringExtra(PREFIX + "extra.FILE");
                finish(null, (message != null) && (message.length() > 0) ? message : fromUri, -1);
            }
        }
    };

    TrackDownloader(Context context, String cacheFile) {
        this.context = context;
        this.cacheFile = cacheFile;
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered for this object's whole life; release() must be called to unregister it.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Starts the download of one track; the service is bound on the first download.
     */
    void download(String uri, DownloadCallback downloadCallback) {
        // Only one download is tracked. Calling again before a result drops the earlier callback
        // without reporting it.
        fromUri = uri;
        callback = downloadCallback;
        failed = false;
        // While a bind is under way, nothing is done here; onServiceConnected enqueues the stored
        // URI.
        if (service != null) {
            enqueue();
        } else if (!bound) {
            bound = context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
            if (!bound) {
                finish(null, context.getString(R.string.download_not_started, uri), -3);
            }
        }
    }

    /**
     * After this, no results are delivered, and the next download binds again.
     */
    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
        service = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The service's onBind must return a ServiceBinder holding an AudioCacheControl, or this
        // cast fails.
        service = ((ServiceBinder<AudioCacheControl>) binder).getService();
        // Switched before enqueueing, so the download is recorded in this screen's cache file.
        service.switchFile(cacheFile);
        if (fromUri != null) {
            enqueue();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // bound stays true, so the next download waits for the reconnect instead of binding again.
        service = null;
    }

    private void enqueue() {
        // False when the service refuses it, e.g. offline.
        if (!service.enqueueDownload(fromUri)) {
            finish(null, context.getString(R.string.download_not_started, fromUri), -3);
        }
    }

    /**
     * The state is cleared before the callback runs, so the callback may start the next download.
     * An error is always followed by a result.
     */
    private void finish(String path, String message, int code) {
        DownloadCallback done = callback;
        String uri = fromUri;
        fromUri = null;
        callback = null;
        failed = false;
        if (code != 0) {
            done.onDownloadError(message, code);
        }
        done.onDownloadResult(new DownloadResult(uri, path));
    }
}
