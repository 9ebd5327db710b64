/*
 * Shared Robolectric helpers for the app's tests: they grant location permissions, start
 * MainActivity with cleared live-data singletons, push a GPS fix through the shadow
 * LocationManager, and pump the main looper. Background work gets real time between looper passes,
 * so work on other threads can post its results before the looper runs them. Tests call
 * grantLocation before startMain when location must work, and call idle after any action whose
 * effect they then read.
 */
package pl.belvofen.carlocator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as the app does and lets the main looper and background work settle. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * The application Robolectric created for the running test.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants fine and coarse location as if the user had accepted the prompt; it must come before
     * startMain for the start to find them granted.
     */
    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The live data singletons outlive a test's application; each test starts them anew. */
    static MainActivity startMain() {
        // If either static field is renamed, this call throws an AssertionError naming the missing
        // field.
        resetSingleton(LocationLiveData.class, "sInstance");
        resetSingleton(OrientationLiveData.class, "instance");
        // Runs create, start and resume, then settles the looper so the first page and anything
        // loaded at start are in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The GPS gives a fix, as the device would. */
    static void fix(double latitude, double longitude, float accuracy, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to listeners registered for the GPS provider, such as the one
        // that requestLocationUpdates adds.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until loaders and other background work have delivered. */
    static void idle() {
        // Five passes with 20 ms sleeps give background threads about 100 ms of real time to post
        // results; the final pass runs whatever they posted during the last sleep.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier done) {
        // Polls up to 250 times, about 5 s of sleeps, and stops as soon as done is true. On
        // timeout it returns quietly, so callers must assert the condition themselves.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so the polling loops keep going,
            // though each later sleep then throws at once and skips its wait.
            Thread.currentThread().interrupt();
        }
    }

    private static void resetSingleton(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // A null target sets the static field; a missing or inaccessible field surfaces as an
            // AssertionError.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
