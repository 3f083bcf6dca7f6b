/*
 * Tests how MainActivity asks for the fine-location permission and how stored doctor distances
 * follow the device position. Fixes are fed through the shadow LocationManager, and the main
 * looper is advanced by just over a minute before distances are read. App keeps its best fix in a
 * static field, so the Before/After hook clears it by reflection, and the same helper sets a fix
 * directly while no listener is registered.
 */
package at.ralnelio.aerzteguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.ralnelio.aerzteguide.model.DBUtil;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * A fixed wall time in milliseconds for the fixes, so their relative ages (one and three
     * minutes later) are set by the test, not by the clock.
     */
    private static final long T = 1_800_000_000_000L;

    /** App keeps its best fix in a static field, which outlives a test. */
    @Before
    @After
    public void fix() throws Exception {
        fix(null);
    }

    private static void fix(Location location) throws Exception {
        // The field is private to App, so a rename there makes this throw NoSuchFieldException.
        Field f = App.class.getDeclaredField("sLastKnownLocation");
        f.setAccessible(true);
        f.set(null, location);
    }

    private static Location location(String provider, double lat, double lng, long time, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        l.setAccuracy(accuracy);
        // Gives each fix a current elapsed-realtime stamp alongside its wall time.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static void aMinuteLater() {
        // Advances 61 s of looper time, so tasks posted up to a minute ahead run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    private static long distance(long doctorId) {
        return new DBUtil().getDoctor(doctorId).getDistance();
    }

    @Test
    public void asksForThePermissionAfterTheRationale() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        // On the first open, with no rationale required, the permission is requested straight
        // away.
        assertArrayEquals(new String[]{FINE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // With a rationale required, a second activity shows the lbl_gps dialog first and requests
        // nothing until its positive button is pressed.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(again);
        assertNull(shadow.getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.lbl_gps),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{FINE}, shadow.getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        // The result is delivered by hand, using the request code of the last request.
        again.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        LocationManager lm = (LocationManager) again.getSystemService(Context.LOCATION_SERVICE);
        // Once granted, the activity registers for location updates.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void distancesFollowTheBestFixWhileResumed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        ActivityController<MainActivity> controller = TestSupport.importAndStartMain();
        MainActivity main = controller.get();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, 47.0707, 15.4382, T, 10));
        aMinuteLater();
        float[] d = new float[1];
        // The expected distance from the first fix to 1008's position, computed with the same
        // platform formula and truncated to long as stored.
        Location.distanceBetween(47.0707, 15.4382, 46.7683, 15.5581, d);
        // Doctor 1001 sits at the fix, so its distance is 0 and it sorts first in the search
        // result.
        assertEquals(0, distance(1001));
        assertEquals((long) d[0], distance(1008));
        main.findViewById(R.id.bt_search).performClick();
        Cursor rows = main.searchResultCursor;
        rows.moveToFirst();
        assertEquals(1001, rows.getLong(rows.getColumnIndexOrThrow("_id")));

        // newer but much less accurate, from another provider: ignored
        shadowOf(lm).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 46.7683, 15.5581, T + 60000, 500));
        aMinuteLater();
        // The fix one minute newer but with 500 m accuracy lost against the 10 m one, so 1001
        // stays at 0.
        assertEquals(0, distance(1001));
        // significantly newer: taken
        shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, 46.7683, 15.5581, T + 180000, 500));
        aMinuteLater();
        // Three minutes newer outweighs the worse accuracy; the position moves to 1008's location,
        // whose distance becomes 0.
        assertEquals(0, distance(1008));

        controller.pause();
        // Pausing removes every location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // A better fix set straight into App while paused changes no stored distance, so 1008
        // stays at 0.
        fix(location(LocationManager.GPS_PROVIDER, 47.0707, 15.4382, T + 600000, 10));
        aMinuteLater();
        assertEquals(0, distance(1008));
    }
}
