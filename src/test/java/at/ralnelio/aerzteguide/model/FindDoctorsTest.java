/*
 * Imports the fixture directory before every test, then runs DBUtil.findDoctors with a
 * SearchFilter where one field is set. The ids of the rows that come back are compared as sorted
 * sets. Each assertion shows which doctors one filter field keeps, covering text, place, district,
 * area, insurance, gender, language, icons, online reservation and an opening time.
 */
package at.ralnelio.aerzteguide.model;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import at.ralnelio.aerzteguide.TestSupport;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindDoctorsTest {

    @Before
    public void importDirectory() throws Exception {
        // Runs the splash screen through to its next screen so the import has filled the database
        // before the queries.
        TestSupport.nextScreen(TestSupport.startSplash());
    }

    /**
     * The lambda sets the filter fields, and every returned row's _id is collected.
     * try-with-resources closes the cursor even if a column lookup throws. getColumnIndexOrThrow
     * fails if the query stops returning _id.
     */
    private static Set<Long> ids(Consumer<DBUtil.SearchFilter> setup) {
        DBUtil.SearchFilter filter = new DBUtil.SearchFilter();
        setup.accept(filter);
        Set<Long> ids = new TreeSet<>();
        try (Cursor c = new DBUtil().findDoctors(filter, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
            }
        }
        return ids;
    }

    /**
     * Builds the expected set, so assertEquals compares contents regardless of the order in which
     * the query returned rows.
     */
    private static Set<Long> set(long... ids) {
        Set<Long> set = new TreeSet<>();
        Arrays.stream(ids).forEach(set::add);
        return set;
    }

    private static Set<Long> openAt(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, which is why callers pass Calendar.MARCH and the like.
        // Milliseconds are not set here and keep the current time's value.
        cal.set(year, month, day, hour, 0, 0);
        return ids(f -> f.openAt = cal.getTime());
    }

    @Test
    public void textPlaceAndAttributeFilters() {
        // "BER" finds Huber and Gruber, so the text search matches substrings without regard to
        // case.
        assertEquals(set(1001, 1004, 1008), ids(f -> f.search = "BER"));
        assertEquals(set(1005, 1008), ids(f -> f.zipOrCity = "843"));
        // Lower-case "graz" matches the city Graz, so the place filter also ignores case.
        assertEquals(set(1001, 1002), ids(f -> f.zipOrCity = "graz"));
        assertEquals(set(1006, 1007), ids(f -> f.district = "Weiz"));
        assertEquals(set(1002, 1007), ids(f -> f.area = "Zahnheilkunde"));
        assertEquals(set(1005, 1007), ids(f -> f.insurance = "Wahlarzt"));
        assertEquals(set(1002, 1004, 1006, 1008), ids(f -> f.gender = "male"));
        assertEquals(set(1002, 1006), ids(f -> f.language = "Kroatisch"));
    }

    @Test
    public void iconsMustAllMatchAndOnlineReservationMustExist() {
        // Only doctors carrying both AP and HB are returned, not those with either one.
        assertEquals(set(1001, 1003, 1006), ids(f -> f.icons = new String[]{"AP", "HB"}));
        assertEquals(set(1002), ids(f -> f.onlineReservation = true));
    }

    @Test
    public void openAtKeepsDoctorsOpenThenAndNotOnVacation() {
        // Monday 10:00, 1003 on vacation
        assertEquals(set(1001, 1002, 1004, 1005, 1006, 1008), openAt(2027, Calendar.MARCH, 1, 10));
        // Tuesday 15:00, 1003's second interval starts, its vacation is over
        assertEquals(set(1003, 1004, 1005), openAt(2028, Calendar.JANUARY, 4, 15));
    }
}
