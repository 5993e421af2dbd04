/*
 * Removes dialog 3 from the Audio533215 activity, then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.widget.Toast;

final class Audio533215ErrorRunnable implements Runnable
{
	final Audio533215 outer;

	Audio533215ErrorRunnable(Audio533215 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
