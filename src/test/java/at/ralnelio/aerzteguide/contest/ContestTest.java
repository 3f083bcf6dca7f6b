/*
 * Tests ContestActivity: the participation dialog and its field checks, sending an entry to
 * StandInServer, the success and failure dialogs, and the remind choices that lead to
 * MainActivity. The form lives in a DialogFragment tagged participation. The helpers therefore
 * look it up through the fragment manager and wait with idleUntil until its dialog exists.
 * nextDialog then waits for any alert other than the form to appear. Tests that stop the server
 * rely on the After hook to start it again.
 */
package at.ralnelio.aerzteguide.contest;

import static at.ralnelio.aerzteguide.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.TestSupport;
import at.ralnelio.aerzteguide.support.Prefs;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContestTest {

    @After
    public void restartServer() {
        // Runs after every test, so a server stopped by the failure test is running for the next
        // one.
        StandInServer.start();
    }

    private static ContestActivity contest() {
        // Built without an intent, unlike the activity created from the splash's intent.
        return Robolectric.buildActivity(ContestActivity.class).setup().get();
    }

    private static AlertDialog form(Activity activity) {
        activity.findViewById(R.id.bt_participate).performClick();
        // The fragment is shown asynchronously, so this waits until it exists and has created its
        // dialog.
        return idleUntil(() -> {
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("participation");
            return f == null ? null : (AlertDialog) f.getDialog();
        });
    }

    private static void submit(AlertDialog form, String name, String email, boolean accept) {
        ((TextView) form.findViewById(R.id.name)).setText(name);
        ((TextView) form.findViewById(R.id.email)).setText(email);
        ((CheckBox) form.findViewById(R.id.accept_cb)).setChecked(accept);
        // The positive button runs the field checks and, if all pass, the transfer.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog nextDialog(AlertDialog form) {
        // Yields the latest alert dialog only once it is no longer the form, that is, once the
        // result dialog has opened.
        return idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != form ? ShadowAlertDialog.getLatestAlertDialog() : null);
    }

    @Test
    public void participationReachesTheBackendThenOpensMain() throws Exception {
        Intent next = TestSupport.nextScreen(TestSupport.startSplash());
        ContestActivity activity = Robolectric.buildActivity(ContestActivity.class, next).setup().get();
        // The server's entries persist across tests, so the count taken beforehand is the index of
        // this test's entry.
        int before = StandInServer.contestEntries().size();

        AlertDialog form = form(activity);
        submit(form, "Anna Muster", "anna@example.at", true);

        List<Map<String, String>> entries = idleUntil(() -> StandInServer.contestEntries().size() > before ? StandInServer.contestEntries() : null);
        // The server receives exactly the tag, name and email fields.
        assertEquals(Map.of("tag", "contest_1", "name", "Anna Muster", "email", "anna@example.at"), entries.get(before));
        AlertDialog success = nextDialog(form);
        assertTrue(shadowOf(success).getMessage().toString().startsWith("Danke"));
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After a successful entry the contest is turned off.
        assertFalse(new Prefs().isShowContest());
    }

    @Test
    public void formRecreatedByRotationStillSubmits() {
        ActivityController<ContestActivity> controller = Robolectric.buildActivity(ContestActivity.class).setup();
        form(controller.get());
        int before = StandInServer.contestEntries().size();

        // Recreation rebuilds the activity; the restored fragment creates a new dialog, so it is
        // fetched again by tag.
        controller.recreate();
        AlertDialog form = idleUntil(() -> (AlertDialog) ((DialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag("participation")).getDialog());
        submit(form, "Anna Muster", "anna@example.at", true);

        // The entry reaching the server shows that the recreated dialog still submits.
        idleUntil(() -> StandInServer.contestEntries().size() > before);
        assertTrue(shadowOf(nextDialog(form)).getMessage().toString().startsWith("Danke"));
    }

    @Test
    public void formChecksEveryFieldBeforeSubmitting() {
        ContestActivity activity = contest();
        AlertDialog form = form(activity);
        TextView name = form.findViewById(R.id.name);
        TextView email = form.findViewById(R.id.email);
        TextView accept = form.findViewById(R.id.accept_label);

        // All fields are empty, so each reports an error; the checkbox reports its error on its
        // label.
        submit(form, "", "", false);
        assertEquals("Name muss angegeben werden", name.getError().toString());
        assertEquals("E-Mail muss angegeben werden", email.getError().toString());
        assertNotNull(accept.getError());

        // The address anna@example fails the format check, while the now-checked box clears its
        // error.
        submit(form, "Anna", "anna@example", true);
        assertEquals("Ungültiges Format", email.getError().toString());
        assertNull(accept.getError());
        // With a field still invalid, the form stays open and the busy overlay never appears.
        assertTrue(form.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.busy_overlay).getVisibility());
    }

    @Test
    public void failedTransferShowsTheFailureDialog() {
        ContestActivity activity = contest();
        AlertDialog form = form(activity);
        // The server is stopped only after the form is open, so just the transfer fails.
        StandInServer.stop();

        submit(form, "Anna", "anna@example.at", true);
        View overlay = activity.findViewById(R.id.busy_overlay);
        // The overlay shows while the transfer runs and hides again once the failure dialog
        // appears.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        AlertDialog failure = nextDialog(form);
        assertTrue(shadowOf(failure).getMessage().toString().startsWith("Fehler"));
        assertEquals(View.GONE, overlay.getVisibility());
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the failure opens no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void remindAndNoReminderStoreTheChoiceAndOpenMain() {
        ContestActivity activity = contest();
        // No-remind turns the contest off, opens MainActivity and finishes the activity.
        activity.findViewById(R.id.bt_no_remind).performClick();
        assertFalse(new Prefs().isShowContest());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = contest();
        // Remind keeps the contest on for the next start while still opening MainActivity.
        activity.findViewById(R.id.bt_remind).performClick();
        assertTrue(new Prefs().isShowContest());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
