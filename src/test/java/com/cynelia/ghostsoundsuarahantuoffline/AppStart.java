package com.cynelia.ghostsoundsuarahantuoffline;

import static org.junit.Assert.assertFalse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts each launcher screen of the manifest as Android would,
 * runs the services it starts (StartedServices does Android's part), and prints its title and the titles it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // The manifest must declare at least one launcher screen.
        assertFalse(launchers.isEmpty());
        for (ResolveInfo launcher : launchers) {
            Intent intent = new Intent(main).setClassName(app, launcher.activityInfo.name);
            // setup() takes the screen through create, start and resume, as a launch would.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            // Runs the services the screen started, so its list is filled before it is read.
            StartedServices.drain();
            ListView list = screen.findViewById(R.id.track_list);
            // Each launcher screen must list at least one track.
            assertFalse(list.getCount() == 0);
            System.out.println(screen.getTitle());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("    " + list.getItemAtPosition(i));
            }
        }
    }
}
