/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each job moves a PlaylistStatus
 * through setStatus, which keeps it in a field and persists it to SharedPreferences so other
 * components can poll it through readStatus and the is* helpers. Outcomes go out as local
 * broadcasts, with the status name attached on failure. A loaded or expanded playlist is kept in a
 * static field shared by later jobs and is also handed to AudioService. Cancel intents are caught
 * in onStartCommand on the main thread, because queued intents only reach onHandleIntent after the
 * current job ends.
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

public class Audio533212_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark this loader
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset; the load and expand branches check it after
	 * their work returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted by setStatus; error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a single service instance; EXPAND and SAVE act on whatever the last
	 * successful load or expand stored here.
	 */
	private static Playlist currentPlaylist = null;
	
	public static final String ACTION_LOAD = "com.cynelia.ghostsoundsuarahantuoffline.Audio533212.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.cynelia.ghostsoundsuarahantuoffline.Audio533212.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.cynelia.ghostsoundsuarahantuoffline.Audio533212.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.cynelia.ghostsoundsuarahantuoffline.Audio533212.PlaylistManager.action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.cynelia.ghostsoundsuarahantuoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cynelia.ghostsoundsuarahantuoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cynelia.ghostsoundsuarahantuoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cynelia.ghostsoundsuarahantuoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.cynelia.ghostsoundsuarahantuoffline.Audio533212.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String STATUS_PREFS_NAME = "com.cynelia.ghostsoundsuarahantuoffline.Audio533212.PlaylistManager";
	public static final String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * A max age of 0 turns off the staleness check, so the file loads however old its timestamp
	 * is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio533212_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, stale data or an I/O error. Status is set for stale,
	 * not-found, I/O error, failure and success, but is left at its previous value when the loader
	 * reports cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored in the field rather than a local so a cancel arriving in onStartCommand can reach
		// the loader mid-load.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return playlist;

		try
		{
			// Sampled before the load, so age is measured to when loading began; for example now
			// 10,000, timestamp 2,000 and max age 5,000 give age 8,000, which is STALE.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
			{
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// The age check is only applied when a positive maximum age is given.
			long dataAge = now - playlistFile.timestamp;
			if (maxAgeMillis > 0L)
			{
				// A negative age means the stored timestamp is ahead of the clock, and that is
				// treated as stale too.
				if (dataAge < 0L || dataAge > maxAgeMillis)
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = playlistFile.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService receives the playlist before the caller broadcasts it or stores it as
			// current.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been persisted yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(STATUS_PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(STATUS_PREF_KEY))
			{
				String statusString = settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	public static String getPrefsPrefix()
	{
		return STATUS_PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Like the next two helpers, this reads the persisted status, so it reflects jobs run by the
	 * service instance that last wrote it.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus plStatus = readStatus(wrapper);
		return (plStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return (playlistStatus == PlaylistStatus.LOADING  ||  playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return (playlistStatus == PlaylistStatus.SAVING  ||  playlistStatus == PlaylistStatus.EXPANDING);
	}

	public Audio533212_PlaylistManager()
	{
		super("Audio533212_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Unless a save is in progress, a pending or running loader is marked cancelled; an active
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null  &&  (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		Playlist result;
		if (intent == null)
			return;

		action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Persisted before the extras are read, so pollers see LOADING as soon as the job
			// starts.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty filename fails at once with ERROR_LOADING; a null name leaves the
			// filename extra off the error broadcast.
			if (filename == null  ||  "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			result = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked after loadPlaylist returns and wins over a result: even a
			// loaded playlist is dropped and reported as CANCELLED_LOADING.
			if (cancelled  ||  (playlistFile != null  &&  playlistFile.isCancelled())  ||  (expander != null  &&  expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} 
			else if (result != null)
			{
				if (result != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// Here status holds the reason loadPlaylist recorded, such as STALE or NOT_FOUND,
				// which receivers read from the status extra.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			boolean saveAfterExpanding = false;
			// Expanding needs a playlist already stored by an earlier load or expand; without one
			// the job ends with ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept because currentPlaylist is replaced on success, and error broadcasts must name
			// the playlist that was being expanded.
			String preExpandedPlaylistId = playlist.id;
			// All four resource ids must be supplied: a missing extra defaults to 0, which
			// getStringArray rejects with Resources.NotFoundException.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still reads the flag, since "".equals(null) is false; savePlaylist
			// then rejects the null name with ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} 
			else if (playlist == null)
			{
				result = null;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// Stored in the field so a cancel in onStartCommand or onDestroy can stop the
					// expansion while it runs.
					expander = new Playlist.PlaylistExpander(preExpandedPlaylistId, playlist.name);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The constructor takes only id and name, so the remaining metadata is
						// copied over before expanding.
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.artwork = playlist.artwork;
						result = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					else
					{
						result = null;
					}
				}
				else
				{
					result = null;
				}
			}
			// As with loading, a cancel seen after expand returns overrides a built result.
			if ((expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, preExpandedPlaylistId);
			} 
			else if (result != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before currentPlaylist is replaced with the expanded
				// result.
				AudioService.onPlaylistExpanded(playlist);
				if (result != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding)
				{
					// The save moves status on to SAVING and then SAVED or ERROR_SAVING, replacing
					// EXPANDED.
					savePlaylist(result, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, preExpandedPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves the static current playlist; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
			;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; the loader goes into playlistFile, but
	 * onDestroy leaves it running while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String savePlaylistFilename)
	{
		if (playlist == null || savePlaylistFilename == null || "".equals(savePlaylistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null)
			return;

		try
		{
			playlistFile.save(this, savePlaylistFilename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistFilename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(STATUS_PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)
			{
				settingsEditor.putString(STATUS_PREF_KEY, status.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * The status extra carries the current status, so every caller sets the failure status before
	 * calling; filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can interrupt the job in
	 * progress; the cancel intent is still queued afterwards, and onHandleIntent does nothing with
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
