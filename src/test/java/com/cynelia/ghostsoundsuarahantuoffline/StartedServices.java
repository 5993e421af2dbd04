package com.cynelia.ghostsoundsuarahantuoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part for the tests: runs each started intent through a new instance of its
 * service, as the system would (a CANCEL action reaches onStartCommand, other intents the worker's
 * onHandleIntent), and delivers what the main looper holds.
 */
final class StartedServices {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next() {
        // Idles first so starts posted to the main looper are queued before one is taken.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs started intents until none is left; returns their services' simple names. */
    static List<String> drain() throws Exception {
        List<String> ran = new ArrayList<>();
        // Services started while running are run too, so a service that always starts another
        // never ends.
        for (Intent intent = next(); intent != null; intent = next()) {
            ran.add(run(intent));
        }
        return ran;
    }

    static String run(Intent intent) throws Exception {
        // Only explicit intents work; one without a component throws here.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
            controller.startCommand(0, 1);
        } else {
            // Called directly, so the work runs on this thread, not a worker; a non-IntentService
            // fails at invoke.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
        }
        controller.destroy();
        idle();
        return type.getSimpleName();
    }
}
