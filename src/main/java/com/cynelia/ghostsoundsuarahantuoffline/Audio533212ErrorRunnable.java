/*
 * Runs inside readTrackInfo when the track has no path. It drops dialog 3 and toasts a failure,
 * leaving trackInfoLoaded false so Download stays off.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.widget.Toast;

final class Audio533212ErrorRunnable implements Runnable
{
	final Audio533212 audio;
	
	Audio533212ErrorRunnable(final Audio533212 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
