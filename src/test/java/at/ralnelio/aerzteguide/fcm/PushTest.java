/*
 * Tests what happens to a push message from arrival to tap. receive builds the messaging service,
 * hands it a RemoteMessage and returns the intent stored inside the content intent of notification
 * 1. The first test sends a plain message and checks that tapping targets MainActivity. It then
 * opens the main screen and checks that the notification is gone and that the device token reached
 * the server's client registry. The second test adds a url. It checks that the tap goes to
 * ShowUrlActivity, which forwards the url as a VIEW intent and finishes.
 */
package at.ralnelio.aerzteguide.fcm;

import static at.ralnelio.aerzteguide.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.ShowUrlActivity;
import at.ralnelio.aerzteguide.TestSupport;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Shadow of the app's system notification manager, used to read notifications by id after the
     * service has posted them.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Relies on the service posting under notification id 1. getSavedIntent returns the intent the
     * PendingIntent was created from, which shows where a tap would lead without tapping.
     */
    private static Intent receive(Map<String, String> data) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("sender", data));
        return shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
    }

    @Test
    public void mainRegistersTheTokenAndClearsTheNotification() throws Exception {
        // A message with no url key must open the main screen.
        Intent tap = receive(Map.of("message", "Neu"));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        MainActivity main = TestSupport.importAndOpenMain();

        // Opening the main screen removes the earlier notification.
        assertNull(notifications().getNotification(1));
        // The lambda yields null while the stored registration id is empty and the id once one is
        // set. The value idleUntil returns is the token that must appear on the server.
        String token = idleUntil(() -> new FcmSupport(main).getRegistrationId().isEmpty() ? null : new FcmSupport(main).getRegistrationId());
        // Map.of equality means the registered record must match these three keys and values
        // exactly.
        assertTrue(StandInServer.registeredClients().contains(
                Map.of("deviceToken", token, "clientType", "ANDROID_FIREBASE", "app", "aerzte_stmk")));
    }

    @Test
    public void messageWithUrlOpensItThroughShowUrlActivity() {
        Intent tap = receive(Map.of("message", "Neu", "url", "https://example.com/news"));
        assertEquals(ShowUrlActivity.class.getName(), tap.getComponent().getClassName());

        // setup runs the activity through create, start and resume with the tapped intent, so the
        // forwarding happens during this call.
        Activity show = Robolectric.buildActivity(ShowUrlActivity.class, tap).setup().get();

        Intent view = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
        assertTrue(show.isFinishing());
    }
}
