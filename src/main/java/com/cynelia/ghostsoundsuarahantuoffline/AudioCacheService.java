/*
 * Keeps an in-memory map of audio items for one named cache file, starts their downloads through
 * FileDownloader, and saves and loads cache files through AudioCacheSaver and AudioCacheLoader.
 * Four receivers on LocalBroadcastManager turn replies from FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater into AudioCache broadcasts for the rest of the app. A
 * finished download that belongs to a cache file other than currentFile is handed to
 * AudioCacheUpdater through updateCacheEntry. A public static registry maps filenames to maps and
 * is filled before saving, switching or merging. pendingDownloads and activeCount keep the service
 * in the foreground while downloads run, and lastChangeTime and lastSaveTime decide whether a save
 * is needed. onCreate must run first, because every broadcast goes through broadcastManager.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unused", "WeakerAccess", "RedundantSuppression", "FieldCanBeLocal"})
public class AudioCacheService extends Service implements AudioCacheControl
{
    // Static, so entries outlive a single service instance. It is created lazily as a
    // ConcurrentHashMap on the first registration and stays null until then, so every reader
    // checks for null.
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Registers a map under a filename, or removes the entry when the map is null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        // A null or empty filename is never used as a key.
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null)
            return;

        // ConcurrentHashMap rejects null values, so a null map is turned into a removal instead of
        // a put.
        if (map != null)
            cacheRegistry.put(filename, map);
        else
            cacheRegistry.remove(filename);
    }

    /**
     * Returns the registered cache map for a filename, or null if none is registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null both for a bad name and before anything has been registered.
        if (filename == null || filename.length() <= 0 || cacheRegistry == null)
            return null;

        return cacheRegistry.get(filename);
    }

    // Map for currentFile. setCurrentFile and mergeCachedFile replace it, and onDestroy sets it to
    // null, which is why the public accessors check for null before using it.
    AudioCacheMap cache;

    // Holds the start time of the last completed save, not its end time, so changes made while
    // that save was running still count as unsaved.
    private long lastSaveTime;
    // Set by startSaver and copied into lastSaveTime only when AudioCacheSaver reports SAVED for
    // savingFile.
    private long saveStartTime;
    // Raised by statusListener on every item status change and by successful loads; compared with
    // lastSaveTime in hasUnsavedChanges.
    private long lastChangeTime;
    // Name of the file whose save is in flight, or "" when none is. startSaver uses it to skip a
    // second save of the same file, and the saver receiver uses it to match replies.
    private String savingFile;
    // Name of the file loadFile started, or "" when none. Replies from AudioCacheLoader for any
    // other name are ignored for cancel and error handling.
    private String loadingFile;
    private String currentFile = "";
    // When non-empty, this file is loaded as soon as the save in flight ends, whether it succeeds,
    // is cancelled or fails. loadFile clears it once it starts that file.
    private String nextFile = "";

    // Outside listener that statusListener forwards every status change to after its own
    // broadcast; null means nobody is notified.
    private AudioCacheControl.AudioCacheStatusListener listener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // URIs whose download has been counted in activeCount and not yet given back. Set to null
    // whenever it becomes empty.
    private Set<String> pendingDownloads;
    // Count of download requests that hold the service in the foreground. decrementActive clamps
    // it at zero and leaves the foreground when it gets there.
    private int activeCount;
    // Handles replies from AudioCacheLoader. LOADED works in two modes. Merge-and-delete folds
    // another file's map into the current one. A plain load only takes effect if the file is still
    // currentFile when the reply arrives.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            //noinspection IfCanBeSwitch
            if ("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME");
                // A reply without a filename cannot be matched to any request and is dropped.
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Merge the loaded map into ours and delete the file from disk
                        if (mergeCachedFile(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile))
                    {
                        // Not merge-and-delete: just switch to this cache
                        setCurrentFile(filename, true);
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after the broadcast, so a later request for the same file
                        // starts a new load instead of being treated as a duplicate.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME");
                // Only the load that loadFile started is matched here; cancellations for other
                // names are dropped.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is stored as not found, so
                // mergeAndDelete skips that name from then on.
                if (mergeAndDelete)
                {
                    // Record that this file is not in the cache so we don't load it again
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }

            else if ("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete load are dropped without marking the file as
                // not found, so a later mergeAndDelete call tries that file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // Handles replies from AudioCacheSaver for savingFile. SAVED, CANCELLED and ERROR all clear
    // savingFile and then start loading a waiting nextFile, so the next load begins only after the
    // outgoing file's save has ended.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            //noinspection IfCanBeSwitch
            if ("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // lastSaveTime takes the time the save started, so a status change made while
                    // it ran still moves lastChangeTime past it and counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // savingFile is cleared before loadFile runs, and loadFile itself clears
                    // nextFile. Resetting it here covers the case where loadFile returns early
                    // because that file is already loading.
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }

    }

    // Java runs field initializers before the constructor body, so deleteListener already exists
    // here. statusListener is attached in onCreate.
    public AudioCacheService()
    {
        cache = new AudioCacheMap(deleteListener);
    }

    // Handles FileDownloader broadcasts. Each branch needs a non-empty FROM_URI and decides
    // between the current map and a download for another cache file by comparing
    // AUDIO_CACHE_FILENAME with currentFile.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Downloads may belong to a cache file other than the current one
            String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUDIO_CACHE_FILENAME");
            // For a download from another cache file, each branch below acts only when this map
            // already reports the URI as downloaded. Otherwise the event is ignored or passed on
            // to AudioCacheUpdater; a cancelled or failed download still gives back its count.
            boolean isCurrent = filename != null && filename.equals(currentFile);

            //noinspection IfCanBeSwitch
            if ("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!isCurrent && !cache.isDownloaded(fromUri))
                        return;
                    String path = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TO_PATH");
                    // The URI is added as pending here too. startDownload has usually added it
                    // already, and ArraySet ignores duplicates.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            // Starts a new if chain. An intent carries a single action, so this chain and the
            // DOWNLOADING check above never both match.
            if ("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.isDownloaded(fromUri))
                    {
                        String path = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED status, so anything
                        // reacting to the status change already sees the item as downloaded.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY", false);
                        // A download of another cache file plays when AudioCacheUpdater answers SAVED
                        if (autoPlay && isCurrent)
                        {
                            Parcelable playIntentParcel = intent.getParcelableExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY_INTENT");
                            if (playIntentParcel != null)
                            {
                                PendingIntent pendingIntent = (PendingIntent)playIntentParcel;
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                    // Intent to start playback was cancelled before we sent it
                                }
                            }
                        }
                        // Downloads for the current file always give back their count. Downloads
                        // for another file give it back only if this service counted them. For
                        // example, a download started before a file switch is still pending and
                        // decrements, while one that was never counted does not.
                        boolean pending = isCurrent;
                        if (!pending)
                        {
                            pending = isPending(fromUri);
                        }
                        // Removed before the broadcast, so receivers of DOWNLOADED see the URI as
                        // no longer pending.
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (pending) {
                            decrementActive();
                        }
                    }
                    // Runs even when the block above has already updated this map, so the other
                    // cache file is updated as well.
                    if (!isCurrent)
                    {
                        String path = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TO_PATH");
                        updateCacheEntry(filename, fromUri, path, intent);
                    }
                }
            }
            else if ("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.isDownloaded(fromUri))
                    {
                        long bytesProgress = intent.getLongExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TO_PATH");
                        // Only the last path segment is shown in the notification text.
                        String fileName = filePath != null ? baseName(filePath) : "";
                        // Uses the same notification id that startForeground used, so each
                        // progress update replaces the foreground placeholder instead of adding a
                        // second notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)bytesTotal, (int)bytesProgress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.isDownloaded(fromUri))
                    {
                        // Only the status is recorded here. The count is handled separately below,
                        // so a cancelled download for another file is still given back if it was
                        // counted.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                    // Only a download that was counted gives back its count, also after a switch
                    // to another cache file. This keeps activeCount from being decremented twice
                    // for one download.
                    if (isCurrent || isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
            else if ("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.isDownloaded(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            // When FileDownloader supplied a message, it travels in the FILE extra
                            // of the AudioCache ERROR broadcast. Without one, broadcastError sends
                            // an empty FILE.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
        }
    }
    // Handles replies from AudioCacheUpdater about downloads that finished for a cache file other
    // than the current one. SAVED plays the item if asked and reports it as downloaded. CANCELLED
    // and ERROR only give back a count taken earlier.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // It's from a different cache file, update that cache instance - it won't be used until it's loaded
            //noinspection IfCanBeSwitch
            if ("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String path = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY", false);
                    // This is where autoplay happens for other-file downloads, since
                    // FileDownloaderReceiver plays only current-file downloads.
                    if (autoPlay)
                    {
                        Parcelable playIntentParcel = intent.getParcelableExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY_INTENT");
                        if (playIntentParcel != null)
                        {
                            PendingIntent pendingIntent = (PendingIntent)playIntentParcel;
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                                // Intent to start playback was cancelled before we sent it
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED. Only a URI that was counted gives back
                    // one unit of activeCount, so each download is decremented at most once.
                    if (isPending(fromUri))
                    {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        decrementActive();
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isPending(fromUri))
                    {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
            else if ("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isPending(fromUri))
                    {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
        }
    }

    // Built lazily and reused for the placeholder and for every progress update. Values set for
    // one notification carry into the next unless they are overwritten. The "audio_cache" channel
    // id matches the channel created in onCreate.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    // ArraySet keeps one entry per URI, so adding the same URI twice still needs only one removal.
    private void addPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true if a download for the given URI is pending.
     */
    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // The set is dropped once it is empty, so isPending and addPending both have to handle the
    // null state.
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    // activeCount is clamped at zero, so a stray extra call cannot push it negative. For example,
    // two downloads raise it to 2. The first finish brings it to 1 and the service stays in the
    // foreground. The second brings it to 0, saves if anything changed, and removes the
    // notification through stopForeground(true).
    private void decrementActive() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Sends a finished download for another cache file to AudioCacheUpdater as SET_DOWNLOADED. It
    // does nothing unless the filename, URI and path are all non-empty. All of the original
    // extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first, and then the filename, KEY
    // and PATH are set on top of them.
    private void updateCacheEntry(String filename, String fromUri, String path, Intent intent)
    {
        if (filename == null || filename.isEmpty())
            return;
        if (fromUri == null || fromUri.isEmpty())
            return;
        if (path == null || path.isEmpty())
            return;

        Intent i = new Intent("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null)
            i.putExtras(intent.getExtras());
        i.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUDIO_CACHE_FILENAME", filename);
        i.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.KEY", fromUri);
        i.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.PATH", path);
        ContextCompat.startForegroundService(this, i);
    }

    // Writes "notfound_" plus the filename as true into the private "AudioCacheService"
    // preferences, the same key mergeAndDelete reads. apply() saves asynchronously.
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    // Cuts at the last '/' or, if there is none, at the last '\\'. For example, "a/b/c.mp3" gives
    // "c.mp3", "c.mp3" comes back unchanged, and "dir/" gives "".
    static private String baseName(String filePath)
    {
        if (filePath == null)
            return "";

        int lastIndex = filePath.lastIndexOf('/');
        if (lastIndex < 0)
            lastIndex = filePath.lastIndexOf('\\');

        if (lastIndex < 0)
            return filePath;

        return filePath.substring(lastIndex + 1);
    }

    // Takes the map registered under filename, attaches this service's listeners to it, merges the
    // current map into it and makes it the current map under currentFile. It then deletes the file
    // from disk, marks it as not found and drops its registry entry. Returns false when the file
    // is current or no map is registered for it.
    private boolean mergeCachedFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile))
            return false;

        AudioCacheMap loaded = getCacheMap(filename);

        if (loaded == null)
            return false;

        if (loaded != null) {
            loaded.deleteListener = deleteListener;
            loaded.statusListener = statusListener;
            // merge this cached file, if applicable, then set it as current
            if (loaded != cache && cache != null)
                loaded.merge(cache);
            // From here on, item changes go to the merged map, and status events still reach this
            // service through the listeners attached above.
            cache = loaded;

            // Re-registered under currentFile, so later lookups and saves of the current file find
            // the merged map.
            registerCacheMap(currentFile, cache);
        }

        // getFileStreamPath resolves the bare name inside the app's private files directory. The
        // delete runs asynchronously.
        File audioFile = getFileStreamPath(filename);
        String path = audioFile.getAbsolutePath();
        if (audioFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public final void onDeleted(boolean result) {
                    // Result of the deletion is ignored
                }
            }).execute(path);
        }

        // The file has been folded in and removed, so it is marked not found and later
        // mergeAndDelete calls for it are skipped.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            cacheRegistry.remove(filename);

        return true;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves the current map under currentFile. startSaver does nothing when currentFile is
            // empty or a save of it is already running.
            startSaver(currentFile, cache);
        }
    }

    // Both timestamps start at 0, so a fresh service with no changes reports nothing to save.
    private boolean hasUnsavedChanges() {
        // Based on timestamps. lastChangeTime is set by statusListener and by successful loads,
        // and lastSaveTime is set when a save completes, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    // Always writes the current map, even when filename is not currentFile.
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    // If the registry already holds a map for filename, that map is reused and, when merge is
    // true, the current entries are merged into it. Otherwise a fresh empty map is registered and
    // loading starts, and the previous map's entries are not carried over. currentFile is updated
    // last.
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCacheMap(filename, cache);
            loadFile(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFile = filename;
    }

    // Registers the map under filename before starting AudioCacheSaver, which receives only the
    // filename. A request for a file whose save is already running is skipped. saveStartTime is
    // recorded for the saver receiver, which copies it into lastSaveTime.
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cache);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    // Turns the outcome of deletes made by AudioCacheMap into either a DELETED broadcast or an
    // ERROR broadcast with a message naming the file.
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public final void onDeleted(String fromUri, String filename, boolean success)
        {
            if (success)
                broadcastDeleted(fromUri, filename);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
        }
    };

    // Every item status change marks the cache as unsaved through lastChangeTime, broadcasts
    // STATUS_CHANGE with the status name and the URI in FILE, and is then forwarded to the outside
    // listener.
    private AudioCacheControl.AudioCacheStatusListener statusListener = new AudioCacheControl.AudioCacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.STATUS", status.name());
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        };
    };

    /**
     * Broadcasts that loading or saving of a cache file was cancelled.
     * @param filename the name of the cache file being cancelled
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called when a file is done being loaded into cache. Broadcasts BroadcastLoaded.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called when a cache file has been saved. Broadcasts BroadcastSaved.
     */
    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called to broadcast a generic (non-fatal) error. Broadcasts BroadcastError.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is an empty string here, while broadcastErrorMessage fills it with the URI.
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called to broadcast a non-fatal error with a message.
     * Broadcasts BroadcastError.
     */
    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called to start loading a cached file through AudioCacheLoader.
     * @param filename the filename to load (just a filename with no path)
     */
    final void loadFile(String filename)
    {
        // A second request for the file that is already loading is skipped. Merge-and-delete loads
        // start AudioCacheLoader directly and never set loadingFile.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // Prevents the saver receiver from starting the same file again once the running save
        // ends.
        if (filename.equals(nextFile))
            nextFile = "";
    }

    /**
     * Broadcast when an item starts downloading. Broadcasts BroadcastDownloading.
     * @param fromUri the download URI
     * @param toPath the local file path
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast when an item has successfully downloaded. Broadcasts BroadcastDownloaded.
     * @param fromUri the download URI
     * @param toPath the local file path
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast when an item has been successfully deleted. Broadcasts BroadcastDeleted.
     * @param fromUri the download URI
     * @param toPath the local file path
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final boolean startDownload(String fromUri, boolean allowOverwrite, boolean autoplay, PendingIntent playIntent)
    {
        // A URI that is already counted returns true without being counted again, so repeated
        // requests do not raise activeCount.
        if (isPending(fromUri))
            return true;

        Notification notificationPlaceholder = getNotificationBuilder()
                .setContentText("")
                .build();
        // The request is counted and the service moved to the foreground before the checks below,
        // using the same notification id that progress updates later replace; an exit that starts
        // no download gives the count back after them.
        activeCount += 1;
        startForeground(R.id.audio_download_notification, notificationPlaceholder);

        boolean result = false;
        // The do/while(false) lets each failed check break out to the shared count release after
        // the loop.
        do {
            if (cache == null)
                break;

            if (fromUri == null || fromUri.length() <= 0)
                break;

            // An item recorded as cached but missing on disk falls through and is downloaded
            // again.
            if (!allowOverwrite && cache.isCached(fromUri))
            {
                // If the file exists on disk, mark it ready instead of downloading
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists())
                {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    // Reported as a success even though no download starts. The count taken above
                    // is given back after the loop.
                    result = true;
                    break;
                }
            }

            // When offline the method returns false and the count is given back.
            if (!NetworkChecker.isOnline())
                break;

            result = true;
            cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            File downloadDir = new File(cache.getDirectory());
            downloadDir.mkdirs();
            String downloadPath = cache.makePath(fromUri);
            // The path is stored in the map first, and TO_PATH below is read back from the map.
            cache.setPath(fromUri, downloadPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY", autoplay);
            // Carries currentFile as it is at start time. FileDownloaderReceiver compares it with
            // currentFile when events arrive, so a switch made in the meantime sends the finished
            // download to AudioCacheUpdater.
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null)
                intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY_INTENT", playIntent);
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.OVERWRITE", allowOverwrite);
            ArrayList<String> badMimeTypes = new ArrayList<>();
            badMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
            startService(intent);
            // Marked pending only after the service has been started, and only on this path. Every
            // earlier exit leaves the URI unmarked.
            addPending(fromUri);
        } while (false);
        // Gives back the count for any exit that did not mark the URI pending. For example, when
        // the file is already in the cache, activeCount goes from 0 to 1 and back to 0, which
        // saves if needed and leaves the foreground.
        if (!isPending(fromUri))
            decrementActive();

        return result;
    }

    /**
     * Queues the item for downloading without overwriting an existing cached file.
     * @param fromUri the URI to download
     * @return true if the item was enqueued for downloading or is already cached
     */
    public final boolean enqueueDownload(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Cancels an active or queued download. Does nothing if the download already
     * finished, was cancelled, errored out, or was never started .
     * @param fromUri the URI for which to cancel the download
     */
    public final void cancelDownload(String fromUri)
    {
        // Only QUEUED or DOWNLOADING items send CANCEL to FileDownloader. Its CANCELLED broadcast
        // later updates the status and gives back the count.
        do {
            if (cache == null || fromUri == null || fromUri.length() <= 0)
                break;
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING)
                break;
            Intent intent = new Intent("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        } while (false);
    }

    /**
     * Deletes an item from the local storage. Does nothing if the item
     * is not cached.
     * @param fromUri the URI for which to delete the file
     * @return true if the item was cached
     */
    public final boolean deleteItem(String fromUri) {
        do {
            // Returns false for no map, an empty URI, no network or an item that is not cached.
            if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isOnline() || !cache.isCached(fromUri))
                break;
            String path = cache.getPath(fromUri);
            // An empty stored path counts as success but changes nothing.
            if (path == null || path.length() <= 0)
                return true;
            File file = new File(path);
            if (file.exists()) {
                 // The delete runs asynchronously, so true is returned before the outcome is
                 // known. The flag, the status and the DELETED or error broadcast are applied in
                 // the callback.
                 new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                     @Override
                     public final void onDeleted(boolean result) {
                        if (result) {
                            cache.setFlag(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fromUri, path);
                        }
                        else
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                     }
                 }).execute(path);
            }
            else {
                // A file that is already gone from disk is updated right away and no DELETED
                // broadcast is sent.
                cache.setFlag(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            }
            return true;
        } while (false);
        return false;
    }

    public final CacheItem getItem(String fromUri)
    {
        // With no map, an empty item is returned instead of null.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final void setItemProgress(String fromUri, int progress)
    {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    public final boolean isItemDownloaded(String fromUri)
    {
        return cache != null ? cache.isDownloaded(fromUri) : false;
    }

    public final boolean isCached(String filename) {
        return cache != null ? cache.isCached(filename) : false;
    }

    public final void setItemFlag(String fromUri, boolean flag)
    {
        if (cache != null)
            cache.setFlag(fromUri, flag);
    }

    public final String getItemPath(String fromUri)
    {
        // Returns "" rather than null when there is no map.
        return cache != null ? cache.getPath(fromUri) : "";
    }

    /**
     * Switches to another cache file, saving the current one first.
     */
    public final void switchFile(String audioCacheFile) {
        // Asking for the current file does nothing. If no file has been chosen yet, the new file
        // is adopted with merging, so entries gathered before any file was named are kept.
        // Otherwise the outgoing map is registered and saved, and the switch happens without
        // merging. For example, switching from "a" to "b" saves "a", then reuses or loads "b".
        if (audioCacheFile.length() > 0) {
            if (cache != null) {
                if (audioCacheFile.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(audioCacheFile, true);
                    return;
                }
                // Make sure the updater has the right cache instance to work with
                registerCacheMap(currentFile, cache);
                // The save starts before the switch, so startSaver still sees the outgoing name
                // and map.
                saveCache(currentFile);
            }
            setCurrentFile(audioCacheFile, false);
        }
    }

    /**
     * Loads another cache file to merge it into the current one and delete it,
     * unless it was previously marked as not found or is the current file.
     * @param audioCacheFile the cache file to merge
     */
    public final void mergeAndDelete(String audioCacheFile) {
        if (audioCacheFile.length() > 0) {
            boolean notFound = false;
            if (audioCacheFile.length() > 0) {
                // Reads the same "notfound_" key that markNotFound writes.
                SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (pref != null)
                    notFound = pref.getBoolean("notfound_" + audioCacheFile, false);
            }
            // The loader's answer arrives as LOADED, FILE_NOT_FOUND or ERROR with MERGE_AND_DELETE
            // set, and the loader receiver handles it.
            if (!notFound && !audioCacheFile.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME", audioCacheFile);
                intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a ServiceBinder holding this service, so bound clients call the
        // AudioCacheControl methods on this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the framework call onRebind, rather than onBind, when a client
        // binds again.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come first, because every receiver registration and broadcast below goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel (but only on API 26+ because the NotificationChannel class is new)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" matches the one the notification builder uses. Low
            // importance with lights, vibration and badges turned off keeps download progress
            // quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a fresh map, so the
        // listener is never attached to the shared empty instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusListener;

        // Each receiver is created and registered only once and is removed again in onDestroy.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Register with the local broadcast manager because we only want to hear
            // about downloads started within this app
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Nothing can be in flight for a freshly registered receiver, so the saving marker
                // starts out clear.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelia.ghostsoundsuarahantuoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no replies arrive while the service is shutting
        // down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because startSaver needs a non-null map to save.
        saveIfChanged();

        if (cache != null) {
            // Listeners are detached because the map can stay reachable through the static
            // registry after this service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
        // no filename is given. DOWNLOAD and DELETE go to startDownload and deleteItem.
        String action = intent.getAction();
        //noinspection IfCanBeSwitch
        if (action.equals("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime. For example, a change at 5000 after a save that started at 4000 is
            // saved, while no change since then skips the save.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        }
        else if (action.equals("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI");
            boolean allowOverwrite = intent.getBooleanExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = null;
            Parcelable parcelable = intent.getParcelableExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY_INTENT");
            if (parcelable != null)
                pendingIntent = (PendingIntent)parcelable;
            startDownload(fromUri, allowOverwrite, autoPlay, pendingIntent);
        }
        else if (action.equals("com.cynelia.ghostsoundsuarahantuoffline.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
}
