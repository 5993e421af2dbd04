package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by download URI, kept in a cache file of the app's private files
 * ({@link #load}, {@link #save}). Status changes go to {@link #statusListener}; a file the map
 * deletes itself is reported to {@link #deleteListener}.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String fromUri, String filename, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Must be set through setContext before getDirectory or makePath, or they throw
     * NullPointerException.
     */
    private static Context context;

    public volatile AudioCacheControl.AudioCacheStatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setContext(Context context) {
        AudioCacheMap.context = context;
    }

    /**
     * The folder the downloads go to, in the app's own storage.
     */
    public String getDirectory() {
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file path in {@link #getDirectory()} for a URI: its last segment, kept apart from other
     * URIs with the same last segment by the URI's hash.
     */
    public String makePath(String fromUri) {
        // Example: ".../a/my song.mp3" gives the hex hash of the whole URI plus "_my_song.mp3".
        // Every character outside A-Za-z0-9._- becomes "_".
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() <= 0) {
            name = "audio";
        }
        name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // Never null. An unknown URI gets a fresh empty item that is not stored.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Unlike getItem, it stores the new item so the setters persist. A null key throws, as
     * ConcurrentHashMap allows none.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public boolean isCached(String fromUri) {
        String path = getItem(fromUri).path;
        return path != null && path.length() > 0;
    }

    public CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        CacheItem item = item(fromUri);
        // An unchanged status is not reported to the listener.
        if (item.status == status) {
            return;
        }
        item.status = status;
        // Read once, so the listener cannot turn null between the check and the call.
        AudioCacheControl.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public void setFlag(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    /**
     * Folds another map's items into this one. An item of the other map takes the place of this
     * map's item unless this one is downloaded; when both are downloaded to different files, the
     * other's file is dropped.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Their item wins unless ours is downloaded. Their file is deleted only when it is
            // downloaded to a path other than ours.
            if (mine == null || !mine.downloaded) {
                items.put(entry.getKey(), theirs);
            } else if (theirs.downloaded && theirs.path != null && !theirs.path.equals(mine.path)) {
                // The outcome of the delete goes to the listener. The other map keeps its entry.
                boolean deleted = new File(theirs.path).delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), theirs.path, deleted);
                }
            }
        }
    }

    /**
     * Throws FileNotFoundException when there is no such cache file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)))) {
            // Format: int count, then per item UTF uri, UTF path, boolean downloaded, UTF status
            // name, int progress. It must match save.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = CacheItem.empty();
                String fromUri = in.readUTF();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown status name throws IllegalArgumentException, rethrown as IOException.
                // A missing file throws FileNotFoundException, which propagates unchanged.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(fromUri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
        return map;
    }

    public void save(Context context, String filename) throws IOException {
        // A snapshot keeps the written count equal to the entries written while other threads
        // change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null path is written as "", so it loads back as "".
                out.writeUTF(item.path != null ? item.path : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
