package com.cynelia.ghostsoundsuarahantuoffline;

import android.widget.Toast;

/**
 * Displays a message that the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable
implements Runnable
{
	final Audio533216 activity;

	TrackInfoErrorRunnable( Audio533216 audio )
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		// Only dialog 3 is removed here; the progress indicator is not dismissed and no track
		// fields are changed.
		Toast.makeText( activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG ).show();
	}
}
