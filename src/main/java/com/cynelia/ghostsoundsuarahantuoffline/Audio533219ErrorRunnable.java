package com.cynelia.ghostsoundsuarahantuoffline;

import android.widget.Toast;

/**
 * Leaves trackInfoReady false and the fields unchanged, so trackReady stays false.
 */
final class Audio533219ErrorRunnable
        implements Runnable {
    final Audio533219 audio;

    Audio533219ErrorRunnable(Audio533219 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is closed first so the message is not hidden behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
