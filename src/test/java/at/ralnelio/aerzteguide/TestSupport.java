package at.ralnelio.aerzteguide;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import at.ralnelio.aerzteguide.model.DBHelper;
import at.ralnelio.aerzteguide.support.Prefs;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;

/** Shared steps of the tests: the app's own import against the stand-in server, and waiting. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper until the supplier gives a value other than null or false (30 s at most). */
    public static <T> T idleUntil(Supplier<T> value) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** DBHelper keeps one database per process; each test starts with its own. */
    public static void freshDatabase() throws Exception {
        Field instance = DBHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the launcher activity on a fresh install, with the stand-in servers up. */
    public static ActivityController<SplashActivity> startSplash() throws Exception {
        freshDatabase();
        StandInServer.start();
        return launchSplash();
    }

    /** Starts the launcher activity again, on the data already there. */
    public static ActivityController<SplashActivity> launchSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    public static Intent nextScreen(ActivityController<SplashActivity> splash) {
        return idleUntil(() -> shadowOf(splash.get()).getNextStartedActivity());
    }

    /** Grants the location permission and gives the device a fresh GPS fix at the position. */
    public static void placeDevice(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Imports the directory through SplashActivity and opens the main screen, as the app does. */
    public static ActivityController<MainActivity> importAndStartMain() throws Exception {
        new Prefs().setShowContest(false);
        Intent main = nextScreen(startSplash());
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    public static MainActivity importAndOpenMain() throws Exception {
        return importAndStartMain().get();
    }
}
