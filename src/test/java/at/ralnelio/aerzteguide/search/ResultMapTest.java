/*
 * Checks the map side of the result page. map runs an empty search and takes the GoogleMap from
 * the MapFragment nested in the result page. marker finds a marker by its title, which holds the
 * doctor id. assertBounds compares a camera box corner by corner to 1e-9. The first test switches
 * to the map, checks the markers, the info window and the camera box, opens a doctor's details
 * from the window, and switches back to the list. The second adds a doctor who is on vacation and
 * expects a closed marker. The third places the device and expects the camera box to include it.
 */
package at.ralnelio.aerzteguide.search;

import static at.ralnelio.aerzteguide.search.ResultListTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.TestSupport;
import at.ralnelio.aerzteguide.model.DBUtil;
import at.ralnelio.aerzteguide.model.Doctor;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultMapTest {

    private static GoogleMap map(MainActivity main) {
        search(main, "");
        // The map fragment is a child of the result page, so it is looked up through that page's
        // child fragment manager.
        return ((MapFragment) main.getActiveFragment().getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Marker marker(GoogleMap map, long id) {
        // Titles hold the doctor id as a decimal string, so 1004 matches the title "1004". An id
        // without a marker fails with an AssertionError naming the id.
        for (Marker m : map.getMarkers()) if (m.getTitle().equals("" + id)) return m;
        throw new AssertionError(id);
    }

    /**
     * The corners are passed in the order south, west, north, east.
     */
    private static void assertBounds(LatLngBounds b, double s, double w, double n, double e) {
        assertEquals(s, b.southwest.latitude, 1e-9);
        assertEquals(w, b.southwest.longitude, 1e-9);
        assertEquals(n, b.northeast.latitude, 1e-9);
        assertEquals(e, b.northeast.longitude, 1e-9);
    }

    @Test
    public void toggleShowsMarkersWhoseInfoWindowOpensDetails() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        GoogleMap map = map(main);
        ImageView toggle = main.findViewById(R.id.ab_maplist_toggle);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        // Moves the camera far away first, so the bounds asserted below must come from the page
        // refitting the camera to the markers.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While the map is shown, the toggle offers the list icon, and the other way round at the
        // end.
        assertEquals(R.drawable.ic_action_list, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.list_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_container).getVisibility());

        assertEquals(8, map.getMarkers().size());
        Marker gruber = marker(map, 1004);
        assertEquals(R.drawable.ic_marker_open, gruber.getOptions().getIcon().getResourceId());
        assertEquals(new LatLng(47.1253, 15.3386), gruber.getPosition());
        // Clicking a marker returns its info window view, which uses the same name, address and
        // icon ids as a list row.
        View window = map.clickMarker(gruber);
        assertEquals("Dr. Thomas Gruber", ((TextView) window.findViewById(R.id.name)).getText().toString());
        assertEquals("Bahnhofstraße 12, 8112 Gratwein-Straßengel", ((TextView) window.findViewById(R.id.address)).getText().toString());
        assertEquals(2, ((ViewGroup) window.findViewById(R.id.icon_container)).getChildCount());
        // The box spans all eight markers. Its west edge is 15.3386, Gruber's longitude, so Gruber
        // is the westernmost doctor.
        assertBounds(map.getCameraBounds(), 46.7683, 15.3386, 47.2186, 15.6244);

        map.clickInfoWindow(gruber);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getActiveFragment() instanceof DoctorDetailFragment);
        assertEquals("Dr. Thomas Gruber", ((TextView) main.getActiveFragment().getView().findViewById(R.id.name)).getText().toString());

        // Back returns to the result page, which is still in map mode, so one toggle click brings
        // the list back.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        toggle.performClick();
        assertEquals(R.drawable.ic_action_map, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.map_container).getVisibility());
    }

    @Test
    public void markerOfADoctorOnVacationIsClosed() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        // org.json accepts unquoted keys and single quotes. The doctor is open 0–1440 minutes
        // every day, but the vacation covers any test date, so vacation must override the opening
        // hours.
        new DBUtil().insertOrUpdateDoctor(new Doctor(new JSONObject("{ID: 1010, LN: 'Urlaub', LA: 47, LO: 15.4,"
                + " OH: {'1': [0, 1440], '2': [0, 1440], '3': [0, 1440], '4': [0, 1440], '5': [0, 1440], '6': [0, 1440], '7': [0, 1440]},"
                + " VA: [{BG: '2000-01-01', EN: '2999-12-31'}]}")));
        GoogleMap map = map(main);
        // Switches to the map so the markers are shown before the icon is read.
        main.findViewById(R.id.ab_maplist_toggle).performClick();

        assertEquals(R.drawable.ic_marker_closed, marker(map, 1010).getOptions().getIcon().getResourceId());
    }

    @Test
    public void cameraIncludesTheDeviceWithPermission() throws Exception {
        // Placed before the main screen opens, so the map already has the position when it fits
        // its camera.
        TestSupport.placeDevice(48.2, 16.37);

        GoogleMap map = map(TestSupport.importAndOpenMain());

        assertTrue(map.isMyLocationEnabled());
        // 48.2 and 16.37 lie north-east of every marker, so the north-east corner moves to the
        // device while the south-west corner is the same as in the first test.
        assertBounds(map.getCameraBounds(), 46.7683, 15.3386, 48.2, 16.37);
    }
}
