/*
 * Runs playlist work on a background worker thread: each LOAD, EXPAND or SAVE intent is handled in
 * turn by onHandleIntent, which records progress through setStatus and reports the outcome with a
 * local broadcast. Status is kept both in an instance field and in private shared preferences, so
 * the static helpers can read it without a service instance. The loaded or expanded playlist is
 * kept in a static field, set just before the matching broadcast goes out. CANCEL intents act in
 * onStartCommand on the main thread, setting volatile flags and cancelling the active loader or
 * expander, which the worker checks once its step ends.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio533219_PlaylistManager extends IntentService {

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name is turned back into a constant
	 * by valueOf, which throws if the name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper
				.getSharedPreferences("com.cynelia.ghostsoundsuarahantuoffline.Audio533219.PlaylistManager",
						Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too, so callers waiting on a load also wait while an expansion
	 * runs.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is used however old
	 * it is; a LOAD intent that omits the extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio533219_PlaylistManager.class);
		intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Shared by the whole process; this class writes it through setCurrentPlaylist from
	 * broadcastLoaded and broadcastExpanded, and EXPAND and SAVE read it to pick what to work on.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.cynelia.ghostsoundsuarahantuoffline.Audio533219.PlaylistManager.";
	}

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread; the loader and expander fields keep the last job's
	 * object after it finishes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio533219_PlaylistManager() {
		super("Audio533219_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast helper can
		// rely on this being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD")
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME");
				// Falls back to 86400000 ms, one day, when the extra is missing; createLoadIntent
				// always passes 0.
				final long maxAgeMillis = intent.getLongExtra(
						"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns; the expander field
					// may still hold one from an earlier EXPAND on this instance, and if that one
					// was cancelled it also counts here.
					if (!cancelled
							&& (playlistFile == null || !playlistFile
									.isCancelled())
							&& (expander == null || !expander
									.isCancelled())) {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							// A null result without cancellation carries the reason loadPlaylist
							// set, such as STALE, NOT_FOUND or ERROR_LOADING, in the STATUS extra.
							broadcastNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// An empty or missing filename is rejected before any file is touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND")
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = getCurrentPlaylist();
				Playlist expanded = null;
				String oldPlaylistId = null;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					// All four resource ids must be supplied; a missing one defaults to 0, which
					// names no resource, so getStringArray throws for it.
					final int filesResId = intent.getIntExtra("com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (!cancelled) {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander starts from the old playlist's id and name and,
								// below, gets its description, author, category and artwork before
								// expand is called with the four arrays.
								expander = new Playlist.PlaylistExpander(
										oldPlaylist.id,
										oldPlaylist.name);
								if (expander != null) {
									// Get the string arrays
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									// Initialize and execute expander.
									expander.description = oldPlaylist.description;
									expander.author = oldPlaylist.author;
									expander.category = oldPlaylist.category;
									expander.artwork = oldPlaylist.artwork;
									expanded = expander.expand(
											files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					// Checked after the expansion, so a cancel that comes in while it runs discards
					// the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expanded != null) {
						// Order of effects: AudioService is told about the old playlist,
						// broadcastExpanded swaps the static current playlist for the expanded
						// one, and only then is the expanded playlist saved, so a save failure
						// arrives as a separate ERROR broadcast after PLAYLIST_EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						broadcastExpanded(expanded);
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if ((getActionPrefix() + "action.SAVE")
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whichever playlist is current now, as set by the last load,
				// expansion or setCurrentPlaylist call; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ((getActionPrefix() + "action.CANCEL")
					.equals(action)) {
				// NOP; cancellation is done at onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is young enough; every
	 * other path returns null after setting a status, except a cancelled load that has not failed,
	 * which leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before the load starts, so age is measured from the request
				// rather than from when reading ends.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()
						&& !playlistFile.hasFailed()) {
					final long playlistAge = currentTimeMillis
							- playlistFile.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old,
					// playlistAge exceeds the limit and the result is STALE; a timestamp in the
					// future gives a negative age and is stale too, while maxAgeMillis 0 skips the
					// test.
					if ((maxAgeMillis > 0L)
							&& (playlistAge < 0L || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Used by SAVE and by save-after-expand; null or empty input or an IOException ends with
	 * ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader is made, so onDestroy, which checks this status,
			// does not mark this loader cancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is left alone; a load is cancelled by setting its state directly,
		// while the expander has its own cancel method.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL")
						.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so it reaches a job
			// already running on the worker; the CANCEL intent is still passed to super and
			// handled there as a no-op.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		// The field copy is what onDestroy and the STATUS extras read; commit writes
		// synchronously, so the stored value is in place before the broadcast that usually
		// follows.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"com.cynelia.ghostsoundsuarahantuoffline.Audio533219.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(getActionPrefix()
					+ "broadcast.PLAYLIST_LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers calling getCurrentPlaylist see the new playlist.
			Audio533219_PlaylistManager.setCurrentPlaylist(playlist);
			loadedIntent.putExtra(
					"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME",
					filename);
			loadedIntent.putExtra(
					"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(getActionPrefix()
				+ "broadcast.PLAYLIST_NOT_LOADED");
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(
				"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.STATUS", this.status.name());
		notLoadedIntent.putExtra(
				"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent
					.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_EXPANDED");
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio533219_PlaylistManager.setCurrentPlaylist(playlist);
			expandedIntent.putExtra(
					"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix()
				+ "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(
				"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Each error broadcast carries the current status name; the filename is added for load and
	 * save errors and the old playlist id for expansion errors, each only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra(
					"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

}
