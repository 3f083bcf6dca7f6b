/*
 * Drives the emergency page through the app's own navigation and checks that each tappable element
 * starts an activity with the expected action and URI. After the action-bar click, the fragment
 * transaction is committed and the main looper drained so the page's view exists. The list and the
 * three buttons are then tapped one at a time. Each tap is followed straight away by
 * assertStarted, which takes the next intent from the activity's queue, so taps and checks must
 * alternate in this order.
 */
package at.ralnelio.aerzteguide.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

    /**
     * Pulls the oldest intent the activity has started and compares its action and data string. If
     * the preceding click started nothing, Robolectric returns null and the getAction call fails
     * the test.
     */
    private static void assertStarted(MainActivity main, String action, String data) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void emergencyPageCallsNumbersAndOpensTheWebsite() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        main.findViewById(R.id.ab_emergency).performClick();
        // Commits the fragment change synchronously so that getActiveFragment below already sees
        // the emergency page.
        main.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getActiveFragment() instanceof EmergencyFragment);
        View page = main.getActiveFragment().getView();
        ListView list = page.findViewById(R.id.listview);

        // Rows 0 and 6 are the two list entries checked here. The position is passed as the item
        // id, and the view comes from getChildAt, so the row must already be laid out.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertStarted(main, Intent.ACTION_DIAL, "tel:1450");
        list.performItemClick(list.getChildAt(6), 6, 6);
        assertStarted(main, Intent.ACTION_VIEW, "http://www.kijno.at/");
        page.findViewById(R.id.bt_fire_department).performClick();
        assertStarted(main, Intent.ACTION_DIAL, "tel:122");
        page.findViewById(R.id.bt_police).performClick();
        assertStarted(main, Intent.ACTION_DIAL, "tel:133");
        page.findViewById(R.id.bt_ambulance).performClick();
        assertStarted(main, Intent.ACTION_DIAL, "tel:144");
    }
}
