package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. {@link GhostSoundsApplication} hands it the
 * application context.
 */
public class NetworkChecker {

    private static Context context;

    /**
     * Keeps the application context, which lives as long as the process, in a static field.
     */
    static void setContext(Context context) {
        NetworkChecker.context = context;
    }

    public static boolean isOnline() {
        // Without a context, a connectivity service or an active network, the answer is false,
        // which callers take as offline.
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
