package com.cyletra.fiscalprinter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the part of Android's system server that the app needs beyond Robolectric (see
 * README): Robolectric records startService and startForegroundService calls, and this hands
 * each of them to its service, created on first start, as the system does.
 */
public final class AndroidSystemStandIn {

    private static final Map<String, Service> RUNNING = new LinkedHashMap<>();
    private static int startId;

    private AndroidSystemStandIn() {
    }

    /** Runs what waits on the main thread and delivers the service starts until both are done. */
    public static void idle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T running(Class<T> serviceClass) {
        return serviceClass.cast(RUNNING.get(serviceClass.getName()));
    }

    /** Destroys every running service, as the system does when the app's process ends. */
    public static void stopAll() {
        for (Service service : RUNNING.values()) {
            service.onDestroy();
        }
        RUNNING.clear();
    }

    @SuppressWarnings("unchecked")
    private static Service service(String className) {
        return RUNNING.computeIfAbsent(className, name -> {
            try {
                return Robolectric.setupService((Class<? extends Service>) Class.forName(name));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service " + name, e);
            }
        });
    }
}
