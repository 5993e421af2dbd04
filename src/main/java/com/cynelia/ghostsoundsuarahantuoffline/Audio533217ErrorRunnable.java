/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.widget.Toast;

final class Audio533217ErrorRunnable implements Runnable {
	final Audio533217 owner;

	Audio533217ErrorRunnable(Audio533217 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
