package com.cynelia.ghostsoundsuarahantuoffline;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts each launcher screen of the manifest as Android would,
 * runs the services it starts, and prints its title and the titles it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertFalse(launchers.isEmpty());
        for (ResolveInfo launcher : launchers) {
            Intent intent = new Intent(main).setClassName(app, launcher.activityInfo.name);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            runStartedServices();
            ListView list = screen.findViewById(R.id.track_list);
            assertFalse(list.getCount() == 0);
            System.out.println(screen.getTitle());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("    " + list.getItemAtPosition(i));
            }
        }
    }

    /**
     * Android's part: runs each intent the app has started through its service, until none is
     * left, idling the main looper in between. Returns the actions run.
     */
    static List<String> runStartedServices() throws Exception {
        List<String> actions = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            // bindService records its intent too; a test binds AudioCacheService itself.
            if ((intent.getAction() == null) && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            Service service = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }
}
