/*
 * Checks the search result list. search types into the search field, presses search, drains the
 * looper and returns the result page's ListView; ResultMapTest and FavoritesTest reuse it. row
 * builds a row view straight from the adapter, so rows can be inspected whether or not they are on
 * screen. The tests cover what rows show, the one-time state-info dialog, the icons dialog, which
 * survives recreation of the activity, the no-hits view and rows without banners when offline.
 */
package at.ralnelio.aerzteguide.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.TestSupport;
import at.ralnelio.aerzteguide.support.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultListTest {

    /**
     * An empty string returns every imported doctor. Afterwards the active fragment must be the
     * result page, or the assertion fails.
     */
    static ListView search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.search)).setText(text);
        main.findViewById(R.id.bt_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getActiveFragment() instanceof SearchResultFragment);
        return main.findViewById(R.id.listview);
    }

    static View row(ListView list, int position) {
        // With a null convertView the adapter builds a fresh row on each call, so two calls for
        // the same position give different views.
        return list.getAdapter().getView(position, null, list);
    }

    private static int resId(View row, int id) {
        // Reads which drawable resource the ImageView's drawable was created from, so icons can be
        // compared by resource id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resultRowsShowTheDoctorsAndOpenDetailsInfos() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        ListView list = search(main, "");
        // On a search that finds doctors, the state-info dialog opens and the pref is set. With no
        // hits, as in the last test, neither happens.
        AlertDialog stateInfo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(stateInfo.isShowing());
        assertTrue(new Prefs().isStateInfoShown());
        stateInfo.dismiss();

        // All 8 doctors appear. In this order Gruber is row 1, Huber row 2 and Pichler row 5.
        assertEquals(8, list.getCount());
        View huber = row(list, 2);
        assertEquals("Dr. Anna Huber", ((TextView) huber.findViewById(R.id.name)).getText().toString());
        assertEquals("Herrengasse 10, 8010 Graz", ((TextView) huber.findViewById(R.id.address)).getText().toString());
        assertEquals(3, ((ViewGroup) huber.findViewById(R.id.icon_container)).getChildCount());
        // Huber's row has a picture and a banner, while Gruber's row below has neither.
        assertEquals(View.VISIBLE, huber.findViewById(R.id.image).getVisibility());
        assertNotNull(huber.findViewById(R.id.banner));
        View gruber = row(list, 1);
        assertNull(gruber.findViewById(R.id.banner));
        assertEquals(View.GONE, gruber.findViewById(R.id.image).getVisibility());
        assertEquals(R.drawable.ic_marker_open, resId(gruber, R.id.status));
        // Row 3 shows the unknown-state marker.
        assertEquals(R.drawable.ic_marker_unknown, resId(row(list, 3), R.id.status));
        ViewGroup pichlerIcons = row(list, 5).findViewById(R.id.icon_container);
        assertEquals(4, pichlerIcons.getChildCount());
        // Pichler's fourth icon is the one shown for online reservation.
        assertEquals(R.drawable.ic_icon_otv, shadowOf(((ImageView) pichlerIcons.getChildAt(3)).getDrawable()).getCreatedFromResId());

        // Tapping the status icon opens a new dialog, which is not the earlier state-info one.
        huber.findViewById(R.id.status).performClick();
        assertNotSame(stateInfo, ShadowAlertDialog.getLatestAlertDialog());
        huber.findViewById(R.id.icon_container).performClick();
        // The icons dialog is added through a transaction, so it must be committed before
        // findFragmentByTag can see it.
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.getFragmentManager().findFragmentByTag("iconsinfo") instanceof IconsInfoFragment);

        // Tapping the row itself opens the detail page for the id the adapter reports.
        list.performItemClick(huber, 2, list.getAdapter().getItemId(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getActiveFragment() instanceof DoctorDetailFragment);
        assertEquals("Dr. Anna Huber", ((TextView) main.getActiveFragment().getView().findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void iconInfoRecreatedByRotationKeepsTheIcons() throws Exception {
        // Keeps the controller so the activity can be recreated the way a rotation would.
        ActivityController<MainActivity> controller = TestSupport.importAndStartMain();
        row(search(controller.get(), ""), 2).findViewById(R.id.icon_container).performClick();
        // After recreation the fragment manager restores the "iconsinfo" dialog. Its list must
        // still hold Huber's three icons, so the dialog's data survives the restart.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment info = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("iconsinfo");
        assertEquals(3, ((ListView) info.getDialog().findViewById(R.id.listview)).getCount());
    }

    @Test
    public void noHitsTextWithoutStateInfoAndNoAdRowOffline() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        ListView list = search(main, "Niemand");
        // With no hits the list is hidden and the no-hits text is shown instead.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_hits_info).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new Prefs().isStateInfoShown());

        // A null active network makes the device appear offline for the following search.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Returns to the search screen so that a new search builds a fresh result page.
        main.findViewById(R.id.ab_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = search(main, "");
        assertEquals(View.VISIBLE, list.getVisibility());
        // Huber's row had a banner online, but none is added while offline.
        assertNull(row(list, 2).findViewById(R.id.banner));
    }
}
