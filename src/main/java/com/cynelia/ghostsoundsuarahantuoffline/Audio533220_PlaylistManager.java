/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent sends LOAD
 * to loadPlaylist, builds EXPAND results with a PlaylistExpander from string-array resources, and
 * passes SAVE to savePlaylist. All three paths share the static current playlist: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it. Each step stores a status through setStatus, which
 * writes it to SharedPreferences, so other components can poll it with the static readers. A
 * cancel request reaches onStartCommand on the main thread and sets flags that the worker checks
 * after each load or expand finishes.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533220_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them from the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand and never reset, so once a cancel arrives every later LOAD or
     * EXPAND handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each action and broadcast name starts with the string returned by getPackagePrefix; the
     * extra keys below use a different prefix.
     */
    private static final String ACTION_SAVE = "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_SAVED = "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * the static accessors below.
     */
    private static Playlist current;

    private LocalBroadcastManager broadcastManager;

    public Audio533220_PlaylistManager() {
        super("Audio533220_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio533220_PlaylistManager.current = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return current;
    }

    /**
     * The check reads the persisted status, not the field, so callers outside the service get the
     * last state written by setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding;
        PlaylistStatus status = readStatus(context);
        expanding = (status == PlaylistStatus.EXPANDING);
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding;
        PlaylistStatus status = readStatus(context);
        loadingOrExpanding = (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding;
        PlaylistStatus status = readStatus(context);
        savingOrExpanding = (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
        return savingOrExpanding;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started by this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough, and otherwise returns null
     * with the reason left in status. If the loader reports cancellation, no status is set here
     * and status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent in loader.load() does not add to
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with the one-day default of 86400000 ms, a file stamped two days
                    // earlier has an age of 172800000, which is too old, so the result is STALE. A
                    // timestamp later than now gives a negative age and is also STALE.
                    if ((maxAgeMilliSeconds > 0) && ((age < 0) || (age > maxAgeMilliSeconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running a save is left alone, so a write that has started is not cut
        // off. Otherwise the state is set directly to CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the intent carries no max-age extra;
            // createLoadIntent always supplies 0.
            long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                // The flags are checked after the load returns, so a cancel that arrives mid-load
                // discards any playlist that was read. This branch sends an error broadcast, not
                // NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Notify receivers that the playlist has been loaded...
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load, just before
                        // receivers are told.
                        Audio533220_PlaylistManager.current = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Notify receivers that the playlist could not be loaded...
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status holds the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why no playlist was sent.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            if (Audio533220_PlaylistManager.current != null) {
                playlistId = Audio533220_PlaylistManager.current.id;
                // A missing resource id defaults to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the save flag set still
                // requests a save; savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, Audio533220_PlaylistManager.current.id);
                    return;
                } else {
                    if (Audio533220_PlaylistManager.current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the id, name and metadata of the current
                            // playlist, so the expanded playlist keeps its identity and gains only
                            // the tracks from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(Audio533220_PlaylistManager.current.id, Audio533220_PlaylistManager.current.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = Audio533220_PlaylistManager.current.description;
                                expander.category = Audio533220_PlaylistManager.current.category;
                                expander.author = Audio533220_PlaylistManager.current.author;
                                expander.artwork = Audio533220_PlaylistManager.current.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Expansion may have been cancelled while it was running.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This runs before current is replaced, so AudioService receives the playlist
                    // as it was before expansion. The new playlist becomes current two steps
                    // later.
                    AudioService.onPlaylistExpanded(Audio533220_PlaylistManager.current);
                    if (playlist != null) {
                        // Notify receivers that the playlist has been expanded...
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio533220_PlaylistManager.current = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread after the EXPANDED broadcast, so
                    // receivers may see EXPANDED before SAVED or an error.
                    if (saveAfterExpanding) { savePlaylist(playlist, filename); }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, then either SAVED or ERROR_SAVING. A null current
            // playlist or a null filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Save current playlist to file...
            savePlaylist(Audio533220_PlaylistManager.current, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    public static String getPackagePrefix() {
        return "com.cynelia.ghostsoundsuarahantuoffline.Audio533220.PlaylistManager.";
    }

    /**
     * Sends the status field as set just before the call, so every caller must call setStatus
     * first. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * commit() writes synchronously, so readStatus called from another thread sees the new value
     * as soon as this returns. The field is updated first for use in broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusName = prefs.contains(STATUS_KEY)
                    ? prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
                    : PlaylistStatus.UNKNOWN.name();
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before any queued intent is
        // handled. That lets a cancel reach a load or expansion already running, which waiting in
        // the worker queue would not.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf triggers onDestroy, which repeats the cancellation for a loader or expander
            // that is still pending or running.
            stopSelf();
        }
        // The superclass still queues the cancel intent, so the worker receives it later and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist to be written. Cancel and
            // onDestroy therefore target this saving loader, and onDestroy skips it while status
            // is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify receivers that the playlist has been saved...
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) { e.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
