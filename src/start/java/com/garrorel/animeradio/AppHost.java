package com.garrorel.animeradio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garrorel.animeradio.service.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import radiostation.StationServer;

/**
 * Hosts the app under Robolectric as Android would: the station stand-in that the bundled playlist
 * points at, the services that the app starts (Robolectric only records them, so each started
 * intent is handed to the service here), and the main looper running in step with real time.
 */
public class AppHost {
    public static final int STATION_PORT = 18000;
    public static StationServer station;
    public static ServiceController<RadioService> service;
    private static int startId;

    public static void startStation() throws Exception {
        if (station == null) {
            station = new StationServer(STATION_PORT);
        }
        station.start();
        // Android gives every app a native library folder; the player loads its plugins from it.
        File libs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib");
        libs.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getPath();
    }

    /** Hands every service start that the app asked for to the service, creating it when needed. */
    public static void deliverServiceStarts() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        do {
            // a service that stopped itself, in a command or on its own thread, is destroyed
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            intent = app.getNextStartedService();
            if (intent != null) {
                if (service == null) {
                    service = Robolectric.buildService(RadioService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
        } while (intent != null);
    }

    /** Lets the app run for the given time: the main looper, the service starts and the streams. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            deliverServiceStarts();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        deliverServiceStarts();
    }

    /** Lets the app run until the condition holds, or at most the given time; says whether it held. */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis; t += 50) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(50);
        }
        return condition.getAsBoolean();
    }

    /** Ends the service as Android does when the app's process goes, and stops the station. */
    public static void shutdown() {
        if (service != null) {
            // The process goes: the player stops first, so no reconnect it had planned starts later.
            service.withIntent(new Intent(RuntimeEnvironment.getApplication(), RadioService.class)
                    .setAction(RadioService.ACTION_STOP_SERVICE)).startCommand(0, ++startId);
            service.destroy();
            service = null;
        }
        if (station != null) {
            station.stop();
        }
    }
}
