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
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
