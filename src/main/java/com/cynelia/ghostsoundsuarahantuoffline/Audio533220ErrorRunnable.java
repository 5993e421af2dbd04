/*
 * Closes dialog 3 on the Audio533220 instance and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.widget.Toast;

final class Audio533220ErrorRunnable implements Runnable {

	final Audio533220 outer;

	Audio533220ErrorRunnable(Audio533220 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
