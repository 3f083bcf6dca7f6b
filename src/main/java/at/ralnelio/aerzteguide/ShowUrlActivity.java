/*
 * Opens a URL carried by a notification without showing any screen of its own. onCreate cancels
 * the app's notification and starts a view intent for the "url" extra when one is present. It then
 * finishes at once in either case, so this activity never stays open.
 */
package at.ralnelio.aerzteguide;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.ralnelio.aerzteguide.fcm.MyFirebaseMessagingService;

public class ShowUrlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clearNotifications();

        // show URL from notification if supplied and finish

        String url = getIntent().getStringExtra("url");
        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
        finish();
    }

    private void clearNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(MyFirebaseMessagingService.NOTIFICATION_ID);
    }
}
