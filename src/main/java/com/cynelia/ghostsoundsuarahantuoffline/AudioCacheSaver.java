package com.cynelia.ghostsoundsuarahantuoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to that cache
 * file and answers SAVED, CANCELLED or ERROR with the FILENAME. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.cynelia.ghostsoundsuarahantuoffline.AudioCacheSaver.broadcast.";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's services that write cache files in the foreground, on the
     * channel AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id must match the one AudioCacheService creates, or the notification has no
        // channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service stays in the foreground until the last queued save is done.
        startForeground(1, foregroundNotification(this));
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR also covers a filename with no registered map, as well as a failed save.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException ignored) {
                // Answered as ERROR
            }
        }

        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the FILENAME is returned, whatever the result.
        reply.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // Saves still queued when the service is destroyed are not started and answer CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
