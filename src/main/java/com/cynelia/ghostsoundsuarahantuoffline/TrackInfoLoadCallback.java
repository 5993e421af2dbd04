package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * Receives the loaded {@link TrackInfo}, stores the meta data of the selected track
 * and shows the track options dialog.
 */
final class TrackInfoLoadCallback
implements TrackInfoCallback
{
	final Audio533216 activity;
	final AudioItem	item;

	TrackInfoLoadCallback( Audio533216 audio, AudioItem item )
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		// Dismiss the loading dialog and clean up
		activity.removeDialog( 3 );
		activity.dismissProgress();

		// Load the track info
		activity.trackTitle = item.title;
		if ( info != null )
		{
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		}
		else
		{
			// With no track info, the fields are set to empty strings rather than null, matching
			// the fallback runnable.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackPath = item.path;
		activity.updateTrackInfo();

		// Show the track options dialog
		activity.trackOptionsShown = true;
		activity.refreshControls();
		activity.showDialog( 2 );
	}
}
