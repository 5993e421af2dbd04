/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread and mark the volatile
 * loader, expander and cancelled state that the worker checks. Every state change goes through
 * setStatus, which keeps it in memory and in a private SharedPreferences file, so the static
 * getStatus, isLoading, isExpanding and isSaving can read it from any context. Outcomes are sent
 * as local broadcasts whose actions start with ACTION_PREFIX. The loaded or expanded playlist
 * lives in the static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist
 * must come first.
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

/**
 * An {@link IntentService} for all activities that need playlist. This service operates on a new thread and
 * notifies the activities through Intents which depend on the operation.
 */
public class Audio533196_PlaylistManager extends IntentService {

    /**
     * The prefix also starts every broadcast action sent here, such as broadcast.PLAYLIST_LOADED
     * and broadcast.ERROR; receivers can fetch it with getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.cynelia.ghostsoundsuarahantuoffline.Audio533196.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Preferences file holding the single key STATUS, whose value is a PlaylistStatus name.
     */
    private static final String SHARED_PREFS_NAME = "com.cynelia.ghostsoundsuarahantuoffline.Audio533196.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age for a load; zero or less turns the age check off, and a missing extra means
     * 86400000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * String array resource ids read by an expand; callers must supply all four, since a missing
     * extra leaves id 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate, which the service runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread mark these objects
     * cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast report it,
     * and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio533196_PlaylistManager() {
        super("Audio533196_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio533196_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds a stale file or hits an I/O error. The
     * status is set in every case except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: maxAgeMillisecs 1000 and a timestamp 1500 ms before the start give
                // ageMillisecs 1500, above the limit, so the result is STALE; a timestamp later
                // than the start also counts as stale.
                long ageMillisecs = currentTimeMillisecs - loader.timestamp;
                if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about playlists that passed the age check.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, distinct from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can query it; returns UNKNOWN if
     * nothing was stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast.
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }

        // The loader field is replaced by one wrapping this playlist, so a cancel during the save
        // reaches this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Success is announced with broadcast.PLAYLIST_SAVED carrying the filename.
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the name is written with commit(), which is synchronous, so
     * a getStatus call right afterwards sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sends broadcast.ERROR carrying the current status field, so setStatus must run before this
     * call for the broadcast to report the right status; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before any work, so isLoading reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                Playlist playlist = null;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }

                // Cancellation is checked after loading returns: the cancel flag, a loader marked
                // cancelled by onStartCommand or an expander cancelled earlier each end in
                // CANCELLED_LOADING.
                if ((cancelled)
                        || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // No playlist: the broadcast carries the status loadPlaylist left, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is set before broadcasting, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on whatever playlist the last load or setCurrentPlaylist stored;
                // with none it ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding;
                // An empty filename turns saving off; a null one does not, and savePlaylist then
                // reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {

                    if (playlist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the playlist's id and name, and the remaining
                            // metadata is copied onto it before the four arrays are expanded and
                            // built.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesArrayResId);
                                String[] titlesArray = res.getStringArray(titlesArrayResId);
                                String[] descriptionsArray = res
                                        .getStringArray(descriptionsArrayResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);

                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                }

                // A cancel that reached the expander during expand takes precedence over any
                // result it returned.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // later saves and expands use it.
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving happens after the expanded broadcast; its SAVING and then SAVED or
                    // ERROR_SAVING statuses overwrite EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, before it is queued, so a
            // cancel can reach a load or expand already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf stops the service; the intent still goes to super, which queues it for
                // onHandleIntent, where the cancel branch does nothing.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled on destroy; a pending or running expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isPending()) || (loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
