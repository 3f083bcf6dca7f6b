/*
 * Tests MainActivity's shell: the action-bar buttons that switch fragments, the sidebar and its
 * store links, and keeping the screen and filter across recreation. Each test imports the
 * directory through TestSupport first. Clicks then go through click, which idles the looper for a
 * second so that transactions and animations settle. RealBack is registered for the whole class,
 * so back presses in these tests take the framework's path.
 */
package at.ralnelio.aerzteguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import at.ralnelio.aerzteguide.emergency.EmergencyFragment;
import at.ralnelio.aerzteguide.search.FavoritesFragment;
import at.ralnelio.aerzteguide.search.SearchFormFragment;
import at.ralnelio.aerzteguide.search.SearchResultFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellTest.RealBack.class)
public class ShellTest {

    /** Robolectric's ShadowActivity.onBackPressed only finishes; this runs the framework's (pops the back stack). */
    @Implements(Activity.class)
    public static class RealBack extends ShadowActivity {
        /**
         * Robolectric injects the activity instance being shadowed.
         */
        @RealObject
        private Activity real;

        @Implementation
        protected void onBackPressed() {
            // Invokes Activity's own implementation, bypassing this shadow method, which would
            // otherwise be called again.
            Shadow.directlyOn(real, Activity.class, "onBackPressed");
        }
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // One second of looper time lets fragment transitions and animations finish before the
        // asserts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.search)).setText(text);
        click(main, R.id.bt_search);
    }

    private static String searchField(MainActivity main) {
        return ((EditText) main.findViewById(R.id.search)).getText().toString();
    }

    private static int backVisibility(MainActivity main) {
        return main.findViewById(R.id.ab_back).getVisibility();
    }

    @Test
    public void actionBarNavigatesAndSearchResetsTheFilter() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        // On the search form the back button is hidden.
        assertEquals(View.GONE, backVisibility(main));
        search(main, "Huber");
        assertTrue(main.getActiveFragment() instanceof SearchResultFragment);
        assertEquals(View.VISIBLE, backVisibility(main));

        click(main, R.id.ab_back);
        assertTrue(main.getActiveFragment() instanceof SearchFormFragment);
        assertEquals(View.GONE, backVisibility(main));
        // Going back keeps the typed query in the field.
        assertEquals("Huber", searchField(main));

        search(main, "Huber");
        click(main, R.id.ab_search);
        assertTrue(main.getActiveFragment() instanceof SearchFormFragment);
        // The search button clears both the filter's text and the field, and leaves nothing on the
        // back stack.
        assertNull(main.filter.search);
        assertEquals("", searchField(main));
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());

        // Favourites and emergency each replace the screen without a back-stack entry, yet back
        // still returns to a cleared form.
        for (int id : new int[]{R.id.ab_favorites, R.id.ab_emergency}) {
            search(main, "Huber");
            click(main, id);
            assertEquals(id == R.id.ab_favorites ? FavoritesFragment.class : EmergencyFragment.class,
                    main.getActiveFragment().getClass());
            assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
            // Thanks to RealBack this goes through the framework instead of only finishing the
            // activity.
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.getActiveFragment() instanceof SearchFormFragment);
            assertNull(main.filter.search);
            assertEquals("", searchField(main));
        }
    }

    @Test
    public void sidebarOpensClosesAndLinksToTheStore() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        View content = main.findViewById(R.id.main);
        // Opening shifts the content left by the sidebar width, hence the negative offset.
        float open = -main.getResources().getDimensionPixelSize(R.dimen.sidebar_width);
        click(main, R.id.ab_menu);
        assertEquals(open, content.getTranslationX(), 0);
        click(main, R.id.ab_menu);
        assertEquals(0, content.getTranslationX(), 0);
        click(main, R.id.ab_menu);
        long t = SystemClock.uptimeMillis();
        // A touch at (1, 1) while the sidebar is open closes it.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, content.getTranslationX(), 0);

        click(main, R.id.sidebar_klzapp);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Each sidebar entry opens the store through a market URI, one for a details page and one
        // for a search.
        assertTrue(store.getDataString().startsWith("market://details?id="));
        click(main, R.id.sidebar_kleine_apps);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://search?q="));
    }

    @Test
    public void screenAndFilterSurviveRecreation() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.importAndStartMain();
        search(controller.get(), "Huber");
        // Recreation replaces the activity; controller.get() afterwards returns the new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        assertEquals("Huber", main.filter.search);
        assertTrue(main.getActiveFragment() instanceof SearchResultFragment);
        // The restored search for Huber still lists one doctor.
        assertEquals(1, ((ListView) main.findViewById(R.id.listview)).getCount());

        click(main, R.id.ab_maplist_toggle);
        // The map toggle shows the map container, and back from there still leads to the form with
        // the query kept.
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_container).getVisibility());
        click(main, R.id.ab_back);
        assertTrue(main.getActiveFragment() instanceof SearchFormFragment);
        assertEquals("Huber", searchField(main));
    }
}
