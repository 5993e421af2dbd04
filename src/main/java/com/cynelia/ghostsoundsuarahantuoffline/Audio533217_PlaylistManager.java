/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string, and reports each outcome as a local broadcast
 * carrying the filename, playlist id or status name. Each step records its PlaylistStatus both in
 * a volatile field and in a private shared preferences file, so the static getStatus, isLoading,
 * isExpanding and isBusy queries can read progress from any context without a reference to the
 * service. A loaded or expanded playlist is kept in the static currentPlaylist, and expand and
 * save take their input from it, so a load (or setCurrentPlaylist) has to come first. Cancellation
 * arrives through onStartCommand on the main thread, which sets a flag and cancels the active
 * loader or expander; onHandleIntent checks these after its work.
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

public class Audio533217_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name and exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX
            = "com.cynelia.ghostsoundsuarahantuoffline.Audio533217.PlaylistManager.";

    /* The shared preferences file name is the action prefix without its trailing dot. */
    private static final String PREFERENCES_NAME
            = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * The first three actions are handled in onHandleIntent; CANCEL is acted on in onStartCommand,
     * and its queued copy is ignored later.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent with the filename and the new playlist's id after a successful, uncancelled load.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends with no playlist and no cancellation; EXTRA_STATUS carries whatever
     * status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Sent with the expanded playlist's id before any follow-up save.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Sent with the filename only after the loader's save returns without an IOException.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries the current status name plus, when known, the filename or playlist id; the status
     * name tells which operation failed or was cancelled.
     */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra names use a different prefix from actions: it has no Audio533217 segment.
     */
    private static final String EXTRA_PREFIX =
            "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Maximum accepted age of the loaded data in milliseconds; a value of 0 or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The four string-array resource ids are read during expansion and passed together to
     * PlaylistExpander.expand.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Obtained in onCreate; every broadcast goes through it, so results stay within this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives each service instance; it is set after a successful load or expansion
     * and is the input to expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and replaces these on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus value and supplies the EXTRA_STATUS extra and onDestroy's saving
     * check.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /* constructor */
    public Audio533217_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio533217_PlaylistManager");
    }

    /* This creates and returns an Intent to load the specified playlist file. */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent targets this service explicitly, and the zero max age turns the staleness
        // check off, so the file loads whatever its timestamp.
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio533217_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /* This is a private helper routine. It loads a playlist file. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before loading so onStartCommand or onDestroy can mark it cancelled
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (null != playlistLoader) {
            try {
                // The clock is read before load, so the age is measured from when loading began;
                // for example, a loader timestamp 1000 ms before now with maxAgeMillis 500 gives
                // an age of 1000, which exceeds 500, so the status is STALE and no playlist is
                // built.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
                    long fileAge = now - playlistLoader.timestamp;

                    // A negative age, where the timestamp is later than now, also counts as stale.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // This is the only path that returns a non-null playlist; AudioService is
                        // notified here, before onHandleIntent broadcasts.
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    // A cancelled loader skips both branches and leaves the status at LOADING,
                    // which onHandleIntent then replaces with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null whenever the data was stale, missing, failed or cancelled; the status set above
        // tells which.
        return playlist;
    }

    /* This saves the given playlist to a file. */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcastIntent;

        // A null playlist, as when nothing has been loaded, or a null or empty filename fails at
        // once with ERROR_SAVING and an error broadcast.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader now wraps the playlist being written and replaces the field; onDestroy leaves
        // it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (null == playlistLoader) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that queries getStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);

            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /* This is a utility routine. It sets the given status and stores it in the shared
     * preferences, so the main UI thread can query the current status. */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences;

        // The field is updated first so later broadcasts built from status still match when no
        // preferences are returned.
        status = newStatus;
        sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            
        if (null == sharedPreferences) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        if (null != editor) {
            editor.putString("STATUS", newStatus.name());
            // commit writes synchronously, so the status is stored before any broadcast that
            // follows.
            editor.commit();
        }
    }

    /* This broadcasts an error notification to the main UI thread. */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field value, so every caller sets the status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /* This returns the last stored status. */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
            // setStatus stores the constant's name(), which valueOf maps back to the same
            // constant.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /**
     * EXPANDING also counts as loading, so this stays true through both phases.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio533217_PlaylistManager.getStatus(contextWrapper);

        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio533217_PlaylistManager.getStatus(contextWrapper);

        return (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Busy means saving or expanding; LOADING alone does not count.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio533217_PlaylistManager.getStatus(contextWrapper);

        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to be set before any intent is handled, because every broadcast uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled, by setting its state directly.
        if (status != PlaylistStatus.SAVING
                    && null != playlistLoader
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (null != playlistExpander
                    && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        // This runs on the main thread even while onHandleIntent is busy, so the cancel reaches
        // work already in progress rather than waiting in the queue.
        if (null != intent) {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by the load branch after loading and by the expand branch
                // before expanding.
                cancelled = true;

                if (null != playlistLoader)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (null != playlistExpander) playlistExpander.cancel();

                // Asks the service to stop once cancellation is applied.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        int filesResID;
        int titlesResID;
        int descriptionsResID;
        int trackTypesResID;
        String filename;
        String playlistId;
        long maxAge;
        Resources resources;
        Playlist srcPlaylist = null, destPlaylist = null;
        Intent broadcastIntent;
        boolean saveAfterExpanding;

        if (null != intent) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so status queries see the request as soon as the worker
                // takes it.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms);
                // createLoadIntent always sets 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

                if (null != filename && ! "".equals(filename)) {
                    srcPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation from any source wins over a result: even a loaded playlist is
                    // not made current and is reported as CANCELLED_LOADING.
                    if (cancelled || (null != playlistLoader && playlistLoader.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != srcPlaylist) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the input for later expand and save
                        // requests.
                        currentPlaylist = srcPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, srcPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by the last successful load or expansion.
                srcPlaylist = currentPlaylist;

                if (null != srcPlaylist) {
                    playlistId = srcPlaylist.id;
                    // Each resource id defaults to 0 when the extra is missing.
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only a cancel that arrived before this point stops the expansion early; the
                    // expander's own flag is checked after expand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (null == srcPlaylist
                            || null == (resources = getResources())
                            || null == (playlistExpander
                                    = new Playlist.PlaylistExpander(
                                                srcPlaylist.id, srcPlaylist.name))) {
                        destPlaylist = null;
                    } else {
                        String[] fileNames = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackType = resources.getStringArray(trackTypesResID);
                        // Metadata that the resource arrays do not provide is copied from the
                        // source playlist before building.
                        playlistExpander.description = srcPlaylist.description;
                        playlistExpander.artwork = srcPlaylist.artwork;
                        playlistExpander.author = srcPlaylist.author;
                        playlistExpander.category = srcPlaylist.category;
                        destPlaylist = playlistExpander
                                .expand(fileNames, titles, descriptions, trackType).build();
                    }
                                    
                    // A cancel during expand is reported as CANCELLED_EXPANDING even if a playlist
                    // was built, and currentPlaylist is left unchanged.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != destPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(srcPlaylist);

                        if (null != destPlaylist) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = destPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saves the just-expanded playlist under this request's filename and sends
                        // its own SAVED or error broadcast after EXPANDED.
                        if (saveAfterExpanding) savePlaylist(destPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    }
                } else {
                    // Reached when no current playlist is set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its inputs, which turns it into
                // ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                srcPlaylist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(srcPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* It's handled by onStartCommand(), not onHandleIntent(). */
            }
        }
    }
}
