/*
 * Runnable that removes dialog 3 from the Audio533196 activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.widget.Toast;

final class Audio533196ErrorRunnable implements Runnable {
    final Audio533196 audio;

    Audio533196ErrorRunnable(Audio533196 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
