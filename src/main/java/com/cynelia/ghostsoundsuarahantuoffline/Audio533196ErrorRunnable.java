package com.cynelia.ghostsoundsuarahantuoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio533196ErrorRunnable implements Runnable {
    final Audio533196 audio;

    Audio533196ErrorRunnable(Audio533196 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
