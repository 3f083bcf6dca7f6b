/*
 * Drives the main screen's search form under Robolectric and checks what each control writes into
 * the activity's filter and what a search then shows. Each test fills fields through the same
 * dialogs a user taps: the field's click opens a list dialog, and pick clicks a row by its text.
 * Dialog fragments are looked up by tag, and the main looper is idled after each click so that
 * posted fragment and click work has run before anything is asserted. One test recreates the
 * activity mid-dialog, and the last covers an empty database.
 */
package at.ralnelio.aerzteguide.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.SplashActivity;
import at.ralnelio.aerzteguide.TestSupport;
import at.ralnelio.aerzteguide.support.Prefs;
import at.ralnelio.aerzteguide.support.Util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchFormTest {

    /**
     * Runs every task queued on the main looper, so shown dialogs, fragment transactions and
     * item-click handlers finish before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(ListView list, String item) {
        int i = 0;
        // Scans the adapter from row 0 with no upper bound, so the item must be in the list.
        while (!item.equals(list.getAdapter().getItem(i))) {
            i++;
        }
        // Passes the row index as both position and id; no row view is needed.
        list.performItemClick(null, i, i);
        idle();
    }

    private static void choose(View field, String item) {
        field.performClick();
        // The field's click has just shown a list dialog, so the latest alert dialog is that one.
        pick(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView(), item);
    }

    private static <T> T dialog(MainActivity main, String tag) {
        // The cast to T is unchecked: a wrong dialog type fails at the caller's assignment, and an
        // unknown tag fails on the null fragment.
        return (T) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static ListView openExtendedSearch(MainActivity main) {
        main.findViewById(R.id.bt_extended_search).performClick();
        idle();
        return ((AlertDialog) dialog(main, "extendedsearch")).findViewById(R.id.listview);
    }

    private static void assertNear(long expected, Date actual) {
        // Allows 10000 ms of slack, because openAt is taken when the choice is clicked and the
        // expected time is read a little later.
        assertTrue(actual + "", Math.abs(expected - actual.getTime()) < 10000);
    }

    @Test
    public void searchWithPickedFiltersShowsTheMatchingDoctors() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        // A hidden overlay means there is data to search, unlike the empty-database test below.
        assertEquals(View.GONE, main.findViewById(R.id.no_data_overlay).getVisibility());
        ((TextView) main.findViewById(R.id.search)).setText("er");
        choose(main.findViewById(R.id.district), "Graz-Umgebung");
        choose(main.findViewById(R.id.area), "Allgemeinmedizin");
        choose(main.findViewById(R.id.insurance), "SVS");
        choose(main.findViewById(R.id.gender), "Arzt");

        main.findViewById(R.id.bt_search).performClick();
        idle();

        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof SearchResultFragment);
        Cursor c = main.searchResultCursor;
        // The "er" text plus four picked filters leave exactly one doctor, id 1004.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(1004, c.getLong(c.getColumnIndexOrThrow("_id")));
    }

    @Test
    public void officeHoursChoicesSetTheTimeToSearchFor() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        TextView field = main.findViewById(R.id.office_hours);

        choose(field, "Jetzt geöffnet");
        // Each choice maps to a type: 1 now, 2 in one hour (3600000 ms ahead), 0 all with no time,
        // 3 a picked date and time.
        assertEquals(1, main.filter.openAtType);
        assertNear(System.currentTimeMillis(), main.filter.openAt);
        choose(field, "In 1 Stunde geöffnet");
        assertEquals(2, main.filter.openAtType);
        assertNear(System.currentTimeMillis() + 3600000, main.filter.openAt);
        choose(field, "Alle");
        assertEquals(0, main.filter.openAtType);
        assertNull(main.filter.openAt);

        // This choice chains two pickers: confirming the date picker opens the time picker, and
        // confirming that sets the filter.
        choose(field, "Andere...");
        DatePickerDialog date = dialog(main, "datepicker");
        // Calendar months are zero-based, so MARCH is 2; the assertion below compares against the
        // same constant.
        date.updateDate(2027, Calendar.MARCH, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = dialog(main, "timepicker");
        time.updateTime(9, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Calendar picked = Calendar.getInstance();
        picked.setTime(main.filter.openAt);
        assertEquals(3, main.filter.openAtType);
        assertArrayEquals(new int[]{2027, Calendar.MARCH, 3, 9, 45}, new int[]{picked.get(Calendar.YEAR),
                picked.get(Calendar.MONTH), picked.get(Calendar.DATE), picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE)});
        assertEquals(Util.formatDateTime(main, main.filter.openAt), field.getText().toString());
    }

    @Test
    public void extendedSearchSavesIconsLanguageAndOnlineReservation() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        ((TextView) main.findViewById(R.id.search)).setText("Huber");
        ListView list = openExtendedSearch(main);
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (String) list.getAdapter().getItem(i);
        }
        // "otv" sits among the icon codes in this list, not at its end.
        assertArrayEquals(new String[]{"AP", "BG", "HB", "KO", "otv", "PP", "WA"}, rows);

        // Each pick toggles a row: BG is picked twice and ends unset, HB and AP stay set, and otv
        // sets onlineReservation rather than joining icons, leaving {AP, HB}.
        for (String row : new String[]{"BG", "HB", "otv", "AP", "BG"}) {
            pick(list, row);
        }
        AlertDialog dialog = dialog(main, "extendedsearch");
        choose(dialog.findViewById(R.id.language), "Kroatisch");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(new HashSet<>(Arrays.asList("AP", "HB")), new HashSet<>(Arrays.asList(main.filter.icons)));
        assertEquals("Kroatisch", main.filter.language);
        assertTrue(main.filter.onlineReservation);
        // The button label joins the picked icons' names, the language and online reservation with
        // commas.
        assertEquals("Apotheke im Haus, Heilbehelfe, Kroatisch, Online-Terminreservierung",
                ((TextView) main.findViewById(R.id.bt_extended_search)).getText().toString());
        // Saving the extended search leaves the typed search text as it was.
        assertEquals("Huber", ((TextView) main.findViewById(R.id.search)).getText().toString());
    }

    @Test
    public void pickersRecreatedByRotationStillSave() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.importAndStartMain();
        pick(openExtendedSearch(controller.get()), "BG");
        // After recreate, controller.get() is the new activity, so the dialog is looked up again
        // by tag; the BG pick made before is still saved.
        controller.recreate();
        idle();
        ((AlertDialog) dialog(controller.get(), "extendedsearch")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{"BG"}, controller.get().filter.icons);

        choose(controller.get().findViewById(R.id.office_hours), "Andere...");
        ((DatePickerDialog) dialog(controller.get(), "datepicker")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The activity is recreated between the two pickers; the time picker must still write type
        // 3 and the field text.
        controller.recreate();
        idle();
        MainActivity main = controller.get();
        ((TimePickerDialog) dialog(main, "timepicker")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, main.filter.openAtType);
        assertEquals(Util.formatDateTime(main, main.filter.openAt),
                ((TextView) main.findViewById(R.id.office_hours)).getText().toString());
    }

    @Test
    public void extendedSearchListsEveryBookedIconAndOnlineReservation() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        // Makes every code in ICONS available, so the list has them all plus one "otv" row.
        new Prefs().setAvailableIcons(ExtendedSearchFragment.ICONS);

        ListView list = openExtendedSearch(main);

        assertEquals(ExtendedSearchFragment.ICONS.length + 1, list.getAdapter().getCount());
        assertEquals("otv", list.getAdapter().getItem(20));

        ((AlertDialog) dialog(main, "extendedsearch")).dismiss();
        idle();
        new Prefs().setAvailableIcons(new String[]{"AP", "BG", "HB", "KO"});
        list = openExtendedSearch(main);
        // Four available icons plus the "otv" row make 5, with "otv" last at index 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("otv", list.getAdapter().getItem(4));
    }

    @Test
    public void withoutDataTheOverlayOffersAnotherImport() throws Exception {
        TestSupport.freshDatabase();
        // With no data loaded, setup leaves the no-data overlay showing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overlay = main.findViewById(R.id.no_data_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        main.findViewById(R.id.bt_retrydataimport).performClick();

        // The retry button starts the splash screen and finishes the main activity.
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
