/*
 * Checks the three sidebar pages and the imprint's hidden detail. open navigates to a page,
 * confirms its fragment class and taps its call button, which must dial the same number on every
 * page. The test first waits for a push id so there is a value to compare against. It then
 * long-presses the imprint title and expects a dialog and the clipboard to carry that id.
 */
package at.ralnelio.aerzteguide.fineprint;

import static at.ralnelio.aerzteguide.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.TestSupport;
import at.ralnelio.aerzteguide.fcm.FcmSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FinePrintTest {

    /**
     * Clicks the sidebar item, commits the transaction and drains the looper before reading the
     * active fragment. It checks the class exactly, not with instanceof, so a subclass would fail.
     * Before returning the fragment for further checks, it verifies the dial intent from bt_call.
     */
    private static Fragment open(MainActivity main, int item, Class<?> page) {
        main.findViewById(item).performClick();
        main.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = main.getActiveFragment();
        assertEquals(page, f.getClass());
        f.getView().findViewById(R.id.bt_call).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0316000000", dial.getDataString());
        return f;
    }

    @Test
    public void sidebarPagesCallAndImprintRevealsThePushId() throws Exception {
        MainActivity main = TestSupport.importAndOpenMain();
        // The id is read before any page opens, so the later assertions compare against the id
        // that already existed when the imprint was shown.
        String pushId = idleUntil(() -> new FcmSupport(main).getRegistrationId().isEmpty() ? null : new FcmSupport(main).getRegistrationId());
        open(main, R.id.sidebar_aerztekammer, AerztekammerFragment.class);
        open(main, R.id.sidebar_contact, ContactFragment.class);
        Fragment imprint = open(main, R.id.sidebar_imprint, ImprintFragment.class);

        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(imprint.getView().findViewById(R.id.main_title).performLongClick());

        // The message is "Version: 1.0", a newline, then "Push-ID: " and the id. For an id "abc"
        // it reads "Version: 1.0\nPush-ID: abc".
        assertEquals("Version: 1.0\nPush-ID: " + pushId,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The long press also copies the bare id, without the version line, as the first item of
        // the primary clip.
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pushId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
