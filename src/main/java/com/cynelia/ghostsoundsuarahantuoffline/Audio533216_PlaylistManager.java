/*
 * Runs playlist work one intent at a time on a worker thread. Load requests read a playlist file
 * through Playlist.PlaylistLoader, expand requests rebuild the current playlist from four
 * string-array resources with Playlist.PlaylistExpander, and save requests write the current
 * playlist to a file. Every step records a PlaylistStatus in both the volatile field and private
 * shared preferences, so other components can poll progress through readStatus and the is...
 * helpers. Results go out as local broadcasts, and the loaded or expanded playlist is kept in a
 * static field shared across the process. Cancel intents are caught in onStartCommand on the
 * calling thread, so they can flag work that is already running.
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

public class Audio533216_PlaylistManager extends IntentService {
	
	/**
	 * All action and broadcast names are built from getActionPrefix during static initialisation,
	 * so senders and receivers must use these constants to match.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = getExtraPrefix() + "extra.STATUS";
	static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Replaced per request on the worker thread but read and changed from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every caller in the process; replaced only after a successful load or expand, and
	 * used as the input for expand and save requests.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	public Audio533216_PlaylistManager() {
		super("Audio533216_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
	 * any age; a load intent without the extra gets one day (86,400,000 ms) instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio533216_PlaylistManager.class);
		intent.putExtra(Audio533216_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio533216_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, failure, a missing file or a stale file, after setting the
	 * matching status; only success notifies AudioService. Example: with a max age of 86,400,000
	 * and a file stamped 90,000,000 ms before now, age exceeds the limit and the result is STALE;
	 * a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeFreePlaylistMillisecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns null without touching status; onHandleIntent then sees the
			// cancelled loader and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long age = now - loader.timestamp;
			if ((maxAgeFreePlaylistMillisecs > 0)&&((age < 0)||(age > maxAgeFreePlaylistMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads whatever setStatus last committed, from any instance, and gives UNKNOWN when nothing
	 * is stored; Enum.valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(getPreferencesKey(), MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(getStatusKey())) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(getStatusKey(), PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	private static String getPreferencesKey() {
		return "com.cynelia.ghostsoundsuarahantuoffline.Audio533216.PlaylistManager";
	}
	
	public static String getActionPrefix() {
		return "com.cynelia.ghostsoundsuarahantuoffline.Audio533216.PlaylistManager.";
	}
	
	private static String getExtraPrefix() {
		return "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.";
	}
	
	private static String getStatusKey() {
		return "STATUS";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio533216_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or an empty or null filename yields ERROR_SAVING and an error broadcast
	 * before any I/O; otherwise the playlist is wrapped in a loader to write it, and success
	 * broadcasts BROADCAST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null)||(filename == null)||("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent saveIntent = new Intent();
			saveIntent.setAction(BROADCAST_SAVED);
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(saveIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first, then commit writes synchronously, so a readStatus call elsewhere
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPrefs = getSharedPreferences(getPreferencesKey(), MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(getStatusKey(), status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status before calling this; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so shutdown does not drop a write; pending or
		// running loads are marked cancelled, and an active expansion is cancelled.
		if ((status != PlaylistStatus.SAVING)&&(loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Nothing to do for invalid intent.
		if (intent == null) {
			return;
		}
		if (ACTION_LOAD.equals(intent.getAction())) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeFreePlaylistMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			if ((filename == null)||("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist newPlaylist = loadPlaylist(filename, maxAgeFreePlaylistMillisecs);
			// Checked after loadPlaylist returns, because onStartCommand can set these flags from
			// the main thread while the load runs; cancellation outranks any result.
			if ((cancelled)||((loader != null)&&(loader.isCancelled()))||((expander != null)&&(expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (newPlaylist != null) {
				if (newPlaylist != null) {
					final Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = newPlaylist;
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					loadIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(loadIntent);
				}
			} else {
				// Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra lets receivers
				// tell these apart.
				final Intent failIntent = new Intent();
				failIntent.setAction(BROADCAST_NOT_LOADED);
				failIntent.addCategory(Intent.CATEGORY_DEFAULT);
				failIntent.putExtra(EXTRA_STATUS, status.name());
				failIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(failIntent);
			}
			return;
		}

		if (ACTION_EXPAND.equals(intent.getAction())) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist currentPlaylistCopy = currentPlaylist;
			if (currentPlaylistCopy == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = currentPlaylistCopy.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename still allows it, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = ((("".equals(filename)))?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistCopy.id);
				return;
			} else if (currentPlaylistCopy != null) {
				// Expand playlist from the resource arrays.
			    final Resources res = getResources();
			    if (res != null) {
					// Id, name, description, category, author and artwork come from the current
					// playlist, so only the track list comes from the resource arrays.
					expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.name);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = currentPlaylistCopy.description;
						expander.category = currentPlaylistCopy.category;
						expander.author = currentPlaylistCopy.author;
						expander.artwork = currentPlaylistCopy.artwork;
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
			    }
			}

			// A cancelled expansion discards its result and leaves the old playlist current.
			if ((expander != null)&&(expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylistCopy);
				if (newPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs on this same worker thread after the expanded broadcast, so SAVING
				// and then SAVED or ERROR_SAVING follow EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		}
	
		// Saves whatever playlist is current; if none has been loaded, savePlaylist reports
		// ERROR_SAVING.
		if (ACTION_SAVE.equals(intent.getAction())) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so it reaches work already running in
		// onHandleIntent, and the queued cancel intent later does nothing. cancelled is never
		// reset, so later load and expand requests handled by this instance also end as cancelled.
		if ((intent != null)&&(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
