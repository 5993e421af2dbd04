package com.cynelia.ghostsoundsuarahantuoffline;

import android.app.Application;

/**
 * Hands the application context to the audio cache's statics that take no Context
 * ({@link NetworkChecker#isOnline()}, {@link AudioCacheMap#getDirectory()}).
 */
public class GhostSoundsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs before any screen or service starts, so the statics have their
        // context before first use.
        NetworkChecker.setContext(this);
        AudioCacheMap.setContext(this);
    }
}
