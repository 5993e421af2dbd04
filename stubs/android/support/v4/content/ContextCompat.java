/*
 * Stand-in for the Android Support Library's ContextCompat: only startForegroundService, handing on
 * to the platform.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static ComponentName startForegroundService(Context context, Intent intent) {
        // Unlike the support library, never falls back to startService below API 26.
        return context.startForegroundService(intent);
    }
}
