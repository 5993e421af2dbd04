package com.cynelia.ghostsoundsuarahantuoffline;

import android.widget.Toast;

final class Audio533212$18 implements Runnable
{
	final Audio533212 this$0;
	
	Audio533212$18(final Audio533212 audio) {
		this.this$0 = audio;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
