package co.altaro.teddytheguardian_new;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import co.altaro.teddytheguardian_new.activity.MainActivity;
import co.altaro.teddytheguardian_new.activity.SplashActivity;
import co.altaro.teddytheguardian_new.sensor.IDGButtonManager;
import co.altaro.teddytheguardian_new.utils.Permissions;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.ServerStandIn;

/**
 * Starts the app as its launcher does, with the server stand-in, and the sensor manager and local
 * broadcasts as fresh as in a new process (the JVM keeps their singletons from test to test).
 */
class TestApp {
    static ActivityController<MainActivity> controller;

    static MainActivity start() {
        for (Class<?> singleton : new Class<?>[]{IDGButtonManager.class, LocalBroadcastManager.class}) {
            try {
                Field instance = singleton.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        ServerStandIn.start();
        // finishing in onCreate, the splash never comes to the front
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        return controller.get();
    }

    /**
     * The user allows location and Bluetooth is on, so Scan scans.
     */
    static void allowScanning(MainActivity main) {
        shadowOf(main.getApplication()).grantPermissions(Permissions.LOCATION);
        shadowOf(((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
