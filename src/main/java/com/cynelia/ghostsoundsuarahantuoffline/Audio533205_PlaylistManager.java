package com.cynelia.ghostsoundsuarahantuoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cynelia.ghostsoundsuarahantuoffline.Playlist.PlaylistExpander;
import com.cynelia.ghostsoundsuarahantuoffline.Playlist.PlaylistLoader;
import com.cynelia.ghostsoundsuarahantuoffline.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads or expands a Playlist and broadcasts the
 * means of the success or failure thereof. Helper methods are provided for
 * creating intents to start the service.
 * <p>
 * Broadcast actions, along with their extra data, are:
 * <ul>
 * <li>{@link #ACTION_PLAYLIST_LOADED} (FILENAME, PLAYLIST_ID)
 * <li>{@link #ACTION_PLAYLIST_NOT_LOADED} (STATUS, FILENAME)
 * <li>{@link #ACTION_PLAYLIST_SAVED} (FILENAME)
 * <li>{@link #ACTION_PLAYLIST_EXPANDED} (PLAYLIST_ID)
 * <li>{@link #ACTION_PLAYLIST_ERROR} (STATUS, FILENAME, PLAYLIST_ID)
 * </ul>
 * Status constants broadcast via extras are the names of {@link PlaylistStatus}
 * enum values.<br>
 * <br>
 * The {@link #PREF_STATUS_KEY} entry in the {@link #PREF_KEY} preferences file
 * will be assigned the name of the status this manager is currently in -
 * LOADING, FRESH, NOT_FOUND, etc.
 * 
 */

public class Audio533205_PlaylistManager extends IntentService {

	/**
	 * @return the action prefix for the app name.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, so changing it renames them
		// all and breaks any receiver filtering on the old strings.
		return "com.cynelia.ghostsoundsuarahantuoffline.Audio533205.PlaylistManager.";
	}

	////////// BEGIN constants to start Service ////////// 

	/** Name of the file from which to load the generated Playlist. */
	private static final String EXTRA_FILENAME =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME";

	/** Resource ID for the files array. */
	private static final String EXTRA_FILES_RES_ID =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILES_RES_ID";

	/** Resource ID for the titles array. */
	private static final String EXTRA_TITLES_RES_ID =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TITLES_RES_ID";

	/** Resource ID for the descriptions array. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Resource ID for the track types array. */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Boolean extra, when true will result in the saving of the Playlist after
	 * expanding. The filename for saving is passed via the
	 * {@link #EXTRA_FILENAME}.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Long extra, when greater than zero indicates the Playlist should not be
	 * considered valid if older than this time in milliseconds.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Status name of this manager, sent with broadcasts. */
	private static final String EXTRA_STATUS =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.STATUS";

	/** Identifier of the Playlist, sent with broadcasts. */
	private static final String EXTRA_PLAYLIST_ID =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.PLAYLIST_ID";

	/** Intent action to load the Playlist. */
	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";

	/** Intent action to expand the Playlist. */
	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";

	/** Intent action to save the Playlist. */
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";

	/** Intent action to cancel any activity. */
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	////////// BEGIN broadcast constants ////////// 

	/** Broadcast action for when the Playlist has been loaded. */
	private static final String ACTION_PLAYLIST_LOADED =
			getActionPrefix()+"broadcast.PLAYLIST_LOADED";

	/** Broadcast action for when the Playlist cannot be loaded. */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action for when the Playlist has been saved. */
	private static final String ACTION_PLAYLIST_SAVED =
			getActionPrefix()+"broadcast.PLAYLIST_SAVED";

	/** Broadcast action for when the Playlist has been expanded. */
	private static final String ACTION_PLAYLIST_EXPANDED =
			getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action for when there is an error. */
	private static final String ACTION_PLAYLIST_ERROR =
			getActionPrefix()+"broadcast.ERROR";


	////////// private fields ////////// 

	/** Shared Preferences file name. */
	private static final String PREF_KEY =
			"com.cynelia.ghostsoundsuarahantuoffline.Audio533205.PlaylistManager";

	/** Shared Preferences key holding the status name. */
	private static final String PREF_STATUS_KEY = "STATUS";

	/** Status of this manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Object for loading or saving the Playlist file. */
	private volatile PlaylistLoader loader;

	/** Object for expanding the Playlist. */
	private volatile PlaylistExpander expander;

	/** In-memory shared Playlist object. */
	private static Playlist sharedPlaylist;

	/** Interface to the support library local broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** Whether this Service has been cancelled before starting a request. */
	private volatile boolean cancelled;

	/**
	 * Creates an Intent for starting this Service that loads the serialized
	 * Playlist.
	 * 
	 * @param context
	 *            context from which to call.
	 * @param filename
	 *            name of file from which to load the serialized Playlist.
	 * @return intent to start service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service directly, so the action string only selects
		// the branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio533205_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns off the age check; without this extra, onHandleIntent falls back to a
		// 24-hour limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the specified Playlist.
	 * 
	 * @param filename
	 *            name of file from which to load the serialized Playlist.
	 * @param maxAgeMillis
	 *            maximum age in milliseconds to consider the viable, 0 or less
	 *            for no limit.
	 * @return the loaded Playlist object or null if it cannot be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A fresh loader is kept in the field so onDestroy and a cancel request can mark it
		// cancelled while loader.load runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured against the moment the
				// load began, not the moment it ended.
				long timeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// check that loading was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a file stamped 90,000,000 ms before now with a limit of 86,400,000
					// is 3,600,000 ms over and is marked STALE.
					long ageMillis = timeMillis - loader.timestamp;
					// A negative age means the stored timestamp is in the future; with a limit
					// set, that counts as stale too.
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// When the load is cancelled, the status stays at whatever the caller
						// set, and null is returned.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// store reference to this playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported separately from other I/O errors, so callers can
				// treat it as "not generated yet".
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the last status of this manager.
	 * 
	 * @param contextWrapper
	 *            context from which to call.
	 * @return PlaylistStatus object indicating this manager's status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// An absent key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
		// valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(
				PREF_KEY, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS_KEY)) {
			status = PlaylistStatus.valueOf( pref.getString(
					PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return the shared Playlist object, or null if it cannot be loaded or
	 *         generated.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * @param playlist
	 *            the shared Playlist object to set.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * @param playlist
	 *            the Playlist to save.
	 * @param filename
	 *            the filename to which the Playlist will be serialized.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename skips straight to the ERROR_SAVING
		// broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast that the Playlist has been saved
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps the success path from falling through to the error status
				// and broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both on invalid arguments and after an IOException from loader.save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status of this manager.
	 * 
	 * @param status
	 *            PlaylistStatus object indicating this manager's status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so broadcasts built afterwards carry the new status even if the
		// preference write fails.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(
				PREF_KEY, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Send a broadcast intent containing an error.
	 * 
	 * @param filename
	 *            file that was being used from which to load a Playlist.
	 * @param playlistId
	 *            identifier of Playlist that was being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		// create Intent for the broadcast
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus last stored, so callers must set the error status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		// add extra data if available
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @param contextWrapper
	 *            context from which to call.
	 * @return true if Playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 *            context from which to call.
	 * @return true if Playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 *            context from which to call.
	 * @return true if Playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio533205_PlaylistManager() {
		super(Audio533205_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// get an instance of the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = LoadState.CANCELLED;
		}
		// cancel expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so a CANCEL queued here runs
		// only after earlier work; the real cancel happens in onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load the specified Playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24l*60*60*1000);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				// check if cancelled
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// broadcast that the Playlist was loaded
					if (playlist != null) {
						// create Intent for the broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// add playlist reference
						sharedPlaylist = playlist;
						// add extra data
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// create Intent for the broadcast
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					// add file name
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the Playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on a playlist already in memory from a load or an earlier
				// expansion.
				final Playlist sourcePlaylist = sharedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;

				// check if expansion has been cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					// first use the source Playlist that was shared locally
					if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// create PlaylistExpander
							expander = new PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.name);
							if (expander != null) {
								// set the string arrays used for expansion
								String[] targetFiles =
									resources.getStringArray(filesResId);
								String[] targetTitles =
									resources.getStringArray(titlesResId);
								String[] targetDescriptions =
									resources.getStringArray(descriptionsResId);
								String[] targetTrackTypes =
									resources.getStringArray(trackTypesResId);
								// populate expander with source Playlist data
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.category =
										sourcePlaylist.category;
								expander.artwork = sourcePlaylist.artwork;
								// expand and create the new Playlist
								playlist = expander.expand(targetFiles,
										targetTitles, targetDescriptions,
										targetTrackTypes).build();
							}
						}
					}
				}
				// check if expansion was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// store reference to the source playlist
					AudioService.onPlaylistExpanded(sourcePlaylist);
					// broadcast that the Playlist was expanded
					if (playlist != null) {
						// create Intent for the broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// add playlist reference
						sharedPlaylist = playlist;
						// add extra data
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// save to file if specified
					if (saveAfterExpanding) {
						// Saving happens after the EXPANDED broadcast, so receivers may act before
						// the file exists.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save the specified Playlist
				setStatus(PlaylistStatus.SAVING);
				// Save always writes the current shared playlist; the intent supplies only the
				// filename.
				final Playlist sourcePlaylist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sourcePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// no-op
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// set the flag that indicates this service cancelled before
				// starting another request
				cancelled = true;
				// stop loading
				if (loader != null) {
					// This runs on the caller's thread while onHandleIntent may be busy, which is
					// why these fields are volatile.
					loader.state = LoadState.CANCELLED;
				}
				// stop expanding
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf stops the service once queued work is handled, and onDestroy cancels
				// anything still in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
