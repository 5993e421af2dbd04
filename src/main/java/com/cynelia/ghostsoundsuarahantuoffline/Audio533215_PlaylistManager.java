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
 * An {@link IntentService} that manages loading, expanding and saving of
 * {@link Playlist}s and broadcasts the results.
 */
public class Audio533215_PlaylistManager extends IntentService
{

	/**
	 * Every action and broadcast name is built from getActionPrefix(), so changing the prefix
	 * renames all of them together; persisted or external senders using the old strings stop
	 * matching.
	 */
	private static final String	ACTION_CANCEL							= getActionPrefix()
																				+ "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";

	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_SAVED	= getActionPrefix()
																	+ "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Preferences file name. */
    private static final String PLAYLIST_MANAGER_PREFS =
            "com.cynelia.ghostsoundsuarahantuoffline.Audio533215.PlaylistManager";

    /** The key used to store the current {@link PlaylistStatus} in {@link SharedPreferences}. */
    private static final String STATUS = "STATUS";

    /** The currently-loaded {@link Playlist}. */
    private static Playlist currentPlaylist = null;

    /** The current status of this {@link IntentService}. */
    private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;

	/**
	 * If set to {@code true} then this service is cancelling any
	 * current {@link Playlist} loading, expansion, or saving activities, and then destroying
	 * itself.
	 */
	private volatile boolean		cancelled;

	private volatile Playlist.PlaylistLoader	loader;

	private volatile Playlist.PlaylistExpander			expander;

	/** Broadcast manager used to notify the system of playlist loading/saving, etc. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an {@link Audio533215_PlaylistManager} {@link Intent} for loading a
	 * {@link Playlist}.
	 * 
	 * @return An {@link Audio533215_PlaylistManager} {@link Intent} for loading a
	 *         {@link Playlist}.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		// The action selects the branch taken in onHandleIntent; the component ties the intent
		// explicitly to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio533215_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a load started this way
		// never ends as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Creates a new {@link Audio533215_PlaylistManager} Object.
	 */
	public Audio533215_PlaylistManager() {
		// The string names the IntentService worker thread; intents are handled one at a time on
		// it, in arrival order.
		super("Audio533215_PlaylistManager");
	}

	/**
	 * Loads a {@link Playlist} from storage, returning it if
	 * successful.
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist p = null;
		try
		{
			// Stored in the volatile field so that onStartCommand and onDestroy, running on the
			// main thread, can cancel this same loader.
			loader = new Playlist.PlaylistLoader();
			if (loader != null)
			{
				// The current time is taken before the header is read, so reading time does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled header read returns null without setting a status, leaving it at
				// LOADING, and onHandleIntent reports the cancel; a failed one sets ERROR_LOADING
				// for the NOT_LOADED broadcast.
				if ( loader.isCancelled() || loader.hasFailed() )
				{
					if ( loader.hasFailed() )
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
				// Example: a header timestamp of 1,000 and now = 86,401,000 give an age of
				// 86,400,000 ms, which passes with the one-day default but fails with any smaller
				// max age.
				long ageMillis = now - loader.timestamp;
				// A negative age means the timestamp lies in the future; that is treated as stale
				// too, but only when a positive max age is given.
				if (maxAgeMillis > 0
						&& (ageMillis < 0 || ageMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					p = null;
				}
				else
				{
					p = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the broadcast in
					// onHandleIntent and before currentPlaylist is set.
					AudioService.onPlaylistLoaded(p);
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// A missing file gets its own NOT_FOUND status, separate from other read errors, and
			// receivers see it through EXTRA_STATUS.
			p = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			p = null;
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	/**
	 * Reads the current {@link PlaylistStatus} from the provided {@link Context}.
	 * 
	 * @param context
	 * @return The current {@link PlaylistStatus} from the provided {@link Context}.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			// valueOf throws on a stored name that no longer matches a PlaylistStatus constant, so
			// renaming a constant breaks reading an older stored status.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, status.name()));
		}
		return status;
	}

	/**
	 * Returns the prefix of the actions and broadcasts of the {@link Audio533215_PlaylistManager}.
	 * 
	 * @return The prefix of the actions and broadcasts of the {@link Audio533215_PlaylistManager}.
	 */
	public static String getActionPrefix() {
		// This is a method rather than a constant because the static action fields above call it
		// during class initialisation.
		return "com.cynelia.ghostsoundsuarahantuoffline.Audio533215.PlaylistManager.";
	}


	/**
	 * Sets the current loaded {@link Playlist}.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		// This is a static field with no synchronisation, shared between the worker thread and any
		// caller of these static methods.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given {@link Playlist}.
	 * 
	 * @param filename
	 */
	private void savePlaylist( Playlist p, String filename )
	{
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching storage.
		if ( p != null &&
				filename != null && !"".equals(filename) )
		{
			// Set the status
			setStatus(PlaylistStatus.SAVING);

			try
			{	
				// Assigning the field makes the write visible to onDestroy, which skips cancelling
				// the loader while the status is SAVING, so that a save is not interrupted.
				loader = new Playlist.PlaylistLoader(p);
				if (loader != null)
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast the successfully-saved playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			catch (IOException ioe)
			{			
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current {@link PlaylistStatus}.
	 * 
	 * <p>
	 * The current {@link PlaylistStatus} will be set in {@link SharedPreferences}.
	 * </p>
	 * 
	 * @param status
	 */
	private void setStatus( PlaylistStatus status )
	{
		// The status is kept both in memory and in preferences, so the static isX methods can read
		// it from other components without a service instance.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				// commit() writes synchronously, so a readStatus right after this call sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the error status, optionally pertaining to the specified
	 * filename or {@link Playlist} ID.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError( String filename, String playlistId )
	{
		// Broadcast the error intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the in-memory status, so callers must call setStatus with the error status
		// before calling this method.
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
	 * Returns the currently-loaded {@link Playlist}.
	 * 
	 * @return The currently-loaded {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns true if the {@link Audio533215_PlaylistManager} has a status of
	 * {@link PlaylistStatus#EXPANDING}.
	 * 
	 * @param context
	 * @return True if the {@link Audio533215_PlaylistManager} has a status of
	 *         {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		boolean isExpanding = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}
		return isExpanding;
	}

	/**
	 * Returns true if the {@link Audio533215_PlaylistManager} has a status of
	 * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
	 * 
	 * @param context
	 * @return True if the {@link Audio533215_PlaylistManager} has a status of
	 *         {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}

	/**
	 * Returns true if the {@link Audio533215_PlaylistManager} has a status of
	 * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 * 
	 * @param context
	 * @return True if the {@link Audio533215_PlaylistManager} has a status of
	 *         {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loading and expansion are interrupted when the service is destroyed; a load is left running
	 * only when the status is SAVING.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any loading or expanding activities
		if ( status != PlaylistStatus.SAVING &&
				loader != null && ( loader.isRunning() || loader.isPending() ) )
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// On error, return with proper broadcast intent
				if ( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist, cancelling if necessary
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null result, so a cancelled load is broadcast
				// as an error rather than as NOT_LOADED.
				if ( cancelled ||
						( loader != null && loader.isCancelled() ) ||
						( expander != null && expander.isCancelled() ) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// On error, return with the proper broadcast intent
				if ( p == null )
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				// Broadcast the successfully-loaded playlist
				if ( p != null )
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist get the new playlist.
					setCurrentPlaylist(p);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist operatingPlaylist = getCurrentPlaylist();

				// Nothing to expand
				if ( operatingPlaylist == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
					return;
				}

				final String playlistId = operatingPlaylist.id;
				// Missing resource IDs default to 0, which getStringArray rejects by throwing
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist later rejects it and reports
				// ERROR_SAVING.
				boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				// If cancelled, set the cancelled status
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null, operatingPlaylist.id );
					return;
				}

				// Otherwise, try to expand the playlist
				else if ( operatingPlaylist != null )
				{
					Resources resources = getResources();
					if ( resources != null )
					{
						
						expander = new Playlist.PlaylistExpander(operatingPlaylist.id, operatingPlaylist.name);
						
						if ( expander != null )
						{
							String[] urls = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = operatingPlaylist.description;
							expander.artwork = operatingPlaylist.artwork;
							expander.author = operatingPlaylist.author;
							expander.category = operatingPlaylist.category;
							
							expandedPlaylist = expander.expand(urls, titles,
									descriptions, trackTypes).build();
							
							
						}
					}
				}

				// If expander is cancelled, set the status and return
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null, playlistId );
					return;
				}

				// Otherwise, unsuccessful expansion
				else if ( expandedPlaylist == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, playlistId );
					return;
				}
				
				// Else, broadcast the expansion and save if requested
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion, while the
				// broadcast and currentPlaylist get the expanded one.
				AudioService.onPlaylistExpanded(operatingPlaylist);

				// Broadcast intent
				if ( expandedPlaylist != null )
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Save if necessary
				if (doSave)
				{
					// A save runs only after a successful expansion; it sets its own SAVING and
					// SAVED or ERROR_SAVING statuses and sends its own broadcast.
					savePlaylist( expandedPlaylist, filename );
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist( p, filename );
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread immediately,
			// while onHandleIntent would wait until the current job on the worker thread finishes.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				
				stopSelf();
			}
		}
		// Every intent, including the cancel, is still queued, so it also reaches onHandleIntent,
		// where the cancel branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
