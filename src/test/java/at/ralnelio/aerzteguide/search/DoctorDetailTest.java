/*
 * Checks the doctor detail page reached through MainActivity.showDetails. The first test reads the
 * displayed fields, toggles the favorite twice against the database, and checks the intents for
 * call and add-contact and the toast for navigate without a location. The second pages through the
 * media gallery. It checks the info dialog and the image and video view intents, and that building
 * another page adds no Picasso dispatcher thread. The third places the device first and checks the
 * route url and the online-reservation link. details and text are package-visible helpers that
 * FavoritesTest reuses.
 */
package at.ralnelio.aerzteguide.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.TestSupport;
import at.ralnelio.aerzteguide.model.DBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoctorDetailTest {

    /**
     * Opens the page and drains the looper so the fragment's view is built before it is returned.
     */
    static View details(MainActivity main, long id) {
        main.showDetails(id);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getActiveFragment().getView();
    }

    /**
     * Fails with a ClassCastException when the view under that id is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Counts live JVM threads named "Picasso-Dispatcher" by scanning every thread's name.
     */
    private static long picassoThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    private static Intent next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void detailsShowTheDoctorAndActOnIt() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        View v = details(main, 1001);

        assertEquals("Dr. Anna Huber", text(v, R.id.name));
        assertEquals("Allgemeinmedizin", text(v, R.id.areas));
        assertEquals("Herrengasse 10, 8010 Graz", text(v, R.id.address));
        assertEquals("+43 316 123456", text(v, R.id.phone));
        assertEquals("BVAEB, SVS, ÖGK", text(v, R.id.insurances));
        // A day with two intervals lists them in order, joined by ", ".
        assertEquals("08:00 - 12:00, 14:00 - 18:00", text(v, R.id.monday));
        assertEquals("08:00 - 12:00", text(v, R.id.tuesday));
        assertEquals("08:00 - 11:00", text(v, R.id.friday));
        // A day without hours shows "geschlossen" rather than an empty field.
        assertEquals("geschlossen", text(v, R.id.sunday));
        assertEquals("Urlaub von August 1, 2028 bis August 18, 2028", text(v, R.id.vacations));
        // Doctor 1001 has no reservation link, so the button is hidden. Doctor 1002 in the third
        // test has one.
        assertEquals(View.GONE, v.findViewById(R.id.online_reservation).getVisibility());

        assertEquals("Merken", text(v, R.id.bt_toggle_favorite_label));
        // Each click writes the flag to the database and flips the label. The second click
        // restores the starting state, which the getDoctor reads confirm.
        v.findViewById(R.id.bt_toggle_favorite).performClick();
        assertEquals("Von Merkliste entfernen", text(v, R.id.bt_toggle_favorite_label));
        assertTrue(new DBUtil().getDoctor(1001).isFavorite());
        v.findViewById(R.id.bt_toggle_favorite).performClick();
        assertEquals("Merken", text(v, R.id.bt_toggle_favorite_label));
        assertFalse(new DBUtil().getDoctor(1001).isFavorite());

        v.findViewById(R.id.bt_call).performClick();
        Intent dial = next(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone number goes into the tel: URI unchanged, spaces included.
        assertEquals("tel:+43 316 123456", dial.getDataString());
        v.findViewById(R.id.bt_add_contact).performClick();
        Intent contact = next(main);
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Dr. Anna Huber", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        v.findViewById(R.id.bt_navigate).performClick();
        // No device position was placed in this test, so navigating only shows this toast.
        assertEquals("Position nicht bekannt, Routing nicht möglich.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryPagesOpenTheirMediaAndInfo() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        View v = details(main, 1001);
        ViewPager pager = v.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, v.findViewById(R.id.gallery).getVisibility());
        // Three pages: index 0 is an image and index 2 a video, as the mime types below show.
        assertEquals(3, pager.getAdapter().getCount());

        // The info dialog describes the page currently shown, page 0 with title "Wartezimmer".
        v.findViewById(R.id.bt_mediainfo).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wartezimmer", ((TextView) info.findViewById(R.id.title)).getText().toString());
        assertEquals("Praxis Huber", ((TextView) info.findViewById(R.id.copyright)).getText().toString());

        ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.image).performClick();
        // Taken after page 0 has been built. Building page 1 at the end must leave the count
        // unchanged, so no extra dispatcher thread is started.
        long picassoThreads = picassoThreads();
        Intent image = next(main);
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());
        assertEquals("https://guideadmin.example/media/huber-wartezimmer.png", image.getDataString());
        ((View) pager.getAdapter().instantiateItem(pager, 2)).findViewById(R.id.image).performClick();
        Intent video = next(main);
        assertEquals("video/*", video.getType());
        assertEquals("https://guideadmin.example/media/huber-rundgang.mp4", video.getDataString());
        pager.getAdapter().instantiateItem(pager, 1);
        assertEquals(picassoThreads, picassoThreads());
    }

    @Test
    public void routeFromTheDeviceAndOnlineReservation() throws Exception {
        // Placed before the main screen opens so the detail page can read the position.
        TestSupport.placeDevice(47.5, 15.25);
        MainActivity main = TestSupport.importAndOpenMain();
        View v = details(main, 1002);

        v.findViewById(R.id.bt_navigate).performClick();
        // Both ends use six decimals, so 47.5 becomes 47.500000. daddr is doctor 1002's
        // coordinates.
        assertEquals("http://maps.google.com/maps?saddr=47.500000,15.250000&daddr=47.071200,15.426300", next(main).getDataString());
        v.findViewById(R.id.online_reservation).performClick();
        Intent reservation = next(main);
        assertEquals(Intent.ACTION_VIEW, reservation.getAction());
        assertEquals("https://guideadmin.example/termine/pichler", reservation.getDataString());
    }
}
