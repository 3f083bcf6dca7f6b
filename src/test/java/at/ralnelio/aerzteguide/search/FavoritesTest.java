/*
 * Marks doctors 1002 and 1004 as favorites directly in the database and then opens the favorites
 * page. It checks that the page lists them by last name, so Gruber comes before Pichler even
 * though Gruber's id is larger. A long press on the first row, followed by the popup's first item,
 * must clear that favorite in the database and shrink the list. A tap on the remaining row must
 * open its detail page.
 */
package at.ralnelio.aerzteguide.search;

import static at.ralnelio.aerzteguide.search.DoctorDetailTest.text;
import static at.ralnelio.aerzteguide.search.ResultListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.TestSupport;
import at.ralnelio.aerzteguide.model.DBUtil;
import at.ralnelio.aerzteguide.model.Doctor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void favouritesByLastNameLongPressRemovesTapOpens() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        DBUtil db = new DBUtil();
        // Each doctor is read, changed and written back through insertOrUpdateDoctor, without
        // using the detail page's toggle.
        for (long id : new long[]{1002, 1004}) {
            Doctor doctor = db.getDoctor(id);
            doctor.setFavorite(true);
            db.insertOrUpdateDoctor(doctor);
        }
        main.findViewById(R.id.ab_favorites).performClick();
        // Drains the looper so the favorites fragment and its list are in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getActiveFragment() instanceof FavoritesFragment);
        ListView list = main.findViewById(R.id.listview);
        assertEquals(2, list.getCount());
        assertEquals("Dr. Thomas Gruber", text(row(list, 0), R.id.name));
        assertEquals("Dr. Markus Pichler", text(row(list, 1), R.id.name));

        // Calls the listener directly with row 0 and id 1004. A true return means the press was
        // consumed and the popup shown.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 1004));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The first menu entry removes the favorite. It is invoked through the shadow's stored
        // listener because Robolectric shows no real popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertFalse(db.getDoctor(1004).isFavorite());
        // The list updates in place, without reopening the page.
        assertEquals(1, list.getCount());

        // Passes the adapter's id for the row, which the click handler uses to choose the doctor.
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getActiveFragment() instanceof DoctorDetailFragment);
        assertEquals("Dr. Markus Pichler", text(main.getActiveFragment().getView(), R.id.name));
    }
}
