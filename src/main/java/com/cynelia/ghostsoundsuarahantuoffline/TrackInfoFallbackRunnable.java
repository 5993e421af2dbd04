/*
 * Fills the activity's track fields from the AudioItem alone (title and path kept; artist, album,
 * genre and comment blanked), then closes dialog 3 and the progress indicator and shows dialog 2.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * <p>
 * Shows the track options dialog for the track without any {@link TrackInfo}.
 * </p>
 */
final class TrackInfoFallbackRunnable
implements Runnable
{
	final Audio533216 activity;
	final AudioItem	item;

	TrackInfoFallbackRunnable( Audio533216 audio, AudioItem item )
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		activity.dismissProgress();
		activity.refreshControls();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		// Runs after all six fields are set, so it sees blanks rather than the previous track's
		// values.
		activity.updateTrackInfo();
		activity.trackOptionsShown = true;
		activity.showDialog( 2 );
	}
}
