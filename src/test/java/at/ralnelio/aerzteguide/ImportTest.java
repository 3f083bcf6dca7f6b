/*
 * Tests the splash activity's directory import against StandInServer, checking the screen it opens
 * next, the doctor rows it stores and the preferences it writes. State is set up through
 * TestSupport: startSplash gives a fresh database with the server running, while launchSplash
 * reuses what is already there. Waiting goes through nextScreen or idleUntil, both of which idle
 * the main looper. Tests that stop the server rely on the After hook to bring it back.
 */
package at.ralnelio.aerzteguide;

import static at.ralnelio.aerzteguide.TestSupport.idleUntil;
import static at.ralnelio.aerzteguide.TestSupport.launchSplash;
import static at.ralnelio.aerzteguide.TestSupport.nextScreen;
import static at.ralnelio.aerzteguide.TestSupport.startSplash;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import at.ralnelio.aerzteguide.contest.ContestActivity;
import at.ralnelio.aerzteguide.model.DBUtil;
import at.ralnelio.aerzteguide.model.Doctor;
import at.ralnelio.aerzteguide.support.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Runs after every test, including those that stopped the server, so the next test finds it
     * running.
     */
    @After
    public void restartServer() {
        StandInServer.start();
    }

    private static int doctorCount() {
        // Counts the rows that findDoctors returns for a default SearchFilter; the tests use this
        // as the size of the stored directory.
        return new DBUtil().findDoctors(new DBUtil.SearchFilter(), null).getCount();
    }

    @Test
    public void firstImportStoresTheDirectoryThenOpensTheContest() throws Exception {
        ActivityController<SplashActivity> splash = startSplash();
        ProgressBar progress = splash.get().findViewById(R.id.progress_indicator);
        Intent next = nextScreen(splash);

        assertEquals(ContestActivity.class.getName(), next.getComponent().getClassName());
        // A first import from the server stores eight doctors, the base the later counts build on.
        assertEquals(8, doctorCount());
        Prefs prefs = new Prefs();
        assertEquals("2025.4", prefs.getLastUpdate().version);
        // The timestamp is in seconds, so a fresh import must lie within the last 60 of them.
        assertTrue(prefs.getLastUpdate().timestamp > System.currentTimeMillis() / 1000 - 60);
        assertArrayEquals(new String[]{"AP", "BG", "HB", "KO", "PP", "WA"}, prefs.getAvailableIcons());
        assertTrue(prefs.getOnlineReservation());
        assertEquals(1, progress.getMax()); // last phase: one delete
        assertEquals(android.view.View.GONE, progress.getVisibility());
        Doctor doctor = new DBUtil().getDoctor(1001);
        assertEquals(2, doctor.getImages().length);
        assertEquals(1, doctor.getVideos().length);
        assertEquals(2, doctor.getVacations().length);
        assertArrayEquals(new String[]{"AP", "BG", "HB"}, doctor.getIcons());
    }

    @Test
    public void importWithinTheHourIsSkipped() throws Exception {
        Prefs prefs = new Prefs();
        prefs.setShowContest(false);
        // A timestamp one minute old is within the hour, so no import runs; with the contest
        // turned off the splash goes to MainActivity and the fresh database stays empty.
        prefs.setLastUpdate(System.currentTimeMillis() / 1000 - 60, "2025.4");

        Intent next = nextScreen(startSplash());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, doctorCount());
    }

    @Test
    public void versionChangeReplacesAllDoctorsAndKeepsFavourites() throws Exception {
        nextScreen(startSplash());
        DBUtil db = new DBUtil();
        Doctor favourite = db.getDoctor(1002);
        favourite.setFavorite(true);
        db.insertOrUpdateDoctor(favourite);
        // Doctor 4711 is absent from the server data, so its disappearance afterwards shows the
        // table was replaced rather than merged.
        db.insertOrUpdateDoctor(new Doctor(new JSONObject("{\"ID\":4711,\"LN\":\"Alt\"}")));
        // An older version with timestamp 1 forces the full re-import on the next launch.
        new Prefs().setLastUpdate(1, "2024.1");

        nextScreen(launchSplash());

        assertEquals("2025.4", new Prefs().getLastUpdate().version);
        assertNull(db.getDoctor(4711));
        assertTrue(db.getDoctor(1002).isFavorite());
        // Exactly one favourite remains: the flag of 1002 was carried over and no other row gained
        // it.
        assertEquals(1, db.findFavorites(null).getCount());
    }

    @Test
    public void updateDeletesTheDoctorsTheServiceDeleted() throws Exception {
        nextScreen(startSplash());
        DBUtil db = new DBUtil();
        db.insertOrUpdateDoctor(new Doctor(new JSONObject("{\"ID\":1009,\"LN\":\"Weg\"}")));
        db.insertOrUpdateDoctor(new Doctor(new JSONObject("{\"ID\":4711,\"LN\":\"Bleibt\"}")));
        // Same version but an old timestamp, so the next launch runs an update rather than a
        // replacement; 4711, unknown to the server, must survive, while 1009 goes.
        new Prefs().setLastUpdate(1, "2025.4");

        nextScreen(launchSplash());

        assertNull(db.getDoctor(1009));
        assertNotNull(db.getDoctor(4711));
        // Eight imported doctors plus the kept 4711 give nine, with 1009 removed.
        assertEquals(9, doctorCount());
    }

    /** A first import fails while the service is down; then, with the service up, retry is pressed. */
    private static ActivityController<SplashActivity> retryAfterFailedFirstImport() throws Exception {
        // Reset by hand because launchSplash, unlike startSplash, neither clears the database nor
        // starts the server.
        TestSupport.freshDatabase();
        StandInServer.stop();
        ActivityController<SplashActivity> splash = launchSplash();
        // Waits for the alert the splash shows when the import fails.
        AlertDialog dialog = idleUntil(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // A zero timestamp means no import was recorded as done.
        assertEquals(0, new Prefs().getLastUpdate().timestamp);
        StandInServer.start();

        // The server is back up before retry is pressed, so the retried import can reach it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void failedFirstImportOffersRetry() throws Exception {
        ActivityController<SplashActivity> splash = retryAfterFailedFirstImport();

        assertEquals(ContestActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        assertEquals(8, doctorCount());
    }

    @Test
    public void backCancelsTheRetriedImport() throws Exception {
        ActivityController<SplashActivity> splash = retryAfterFailedFirstImport();
        ProgressBar progress = splash.get().findViewById(R.id.progress_indicator);
        // Back is pressed while the retried import runs; the progress bar turning GONE marks its
        // end.
        splash.get().onBackPressed();

        idleUntil(() -> progress.getVisibility() == android.view.View.GONE);
        // A cancelled import leaves neither doctor rows nor a recorded update time.
        assertEquals(0, doctorCount());
        assertEquals(0, new Prefs().getLastUpdate().timestamp);
    }

    @Test
    public void tapSkipsTheImportOnlyOnceDataExists() throws Exception {
        ActivityController<SplashActivity> first = startSplash();
        // With no data yet, the tap does not skip: the import still completes and stores all eight
        // doctors.
        first.get().findViewById(R.id.splashscreen).performClick();
        nextScreen(first);
        assertEquals(8, doctorCount());

        new DBUtil().insertOrUpdateDoctor(new Doctor(new JSONObject("{\"ID\":1009,\"LN\":\"Weg\"}")));
        // Data present and an old timestamp: the next launch runs an update that the tap can now
        // cut short.
        new Prefs().setLastUpdate(1, "2025.4");
        ActivityController<SplashActivity> again = launchSplash();
        again.get().findViewById(R.id.splashscreen).performClick();
        nextScreen(again);
        // cancelled before the update reached its deletes
        assertNotNull(new DBUtil().getDoctor(1009));
    }
}
