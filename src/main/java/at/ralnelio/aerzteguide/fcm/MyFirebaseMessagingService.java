/*
 * Handles FCM callbacks for this app: a refreshed token is posted straight to the backend, and
 * each data message becomes a system notification. onMessageReceived takes the message text and an
 * optional url from the data payload and hands them to showNotification. That method picks the
 * target activity and wraps it in a PendingIntent. On Android O and later it also creates a
 * high-importance channel before building and posting the notification. Every notification uses
 * one fixed id, so a new message replaces the one shown before.
 */
package at.ralnelio.aerzteguide.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.ShowUrlActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = MyFirebaseMessagingService.class.getName();

	/**
	 * Passed to notify() for every message, so only the latest notification is visible.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationChannel mChannel;

	/**
	 * A failed post is logged and not retried here.
	 */
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		try {
			FcmSupport.sendRegistrationIdToBackend(token);
		} catch (IOException e) {
			Log.e(TAG, "exception occurred", e);
		}
	}

	/**
	 * Called when message is received.
	 *
	 * @param message Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(final RemoteMessage message) {
		Log.d(TAG, "From: " + message.getFrom());
		Log.d(TAG, "Data: " + message.getData());

		Map<String, String> data = message.getData();
        // Absent keys fall back to empty strings; e.g. a payload with only "message" gives url ""
        // and opens MainActivity.
        String text = data.containsKey("message") ? data.get("message") : "";
		String url = data.containsKey("url") ? data.get("url") : "";
		showNotification(text, url);
	}

	private void showNotification(final String message, final String url) {
		final String channelName = getString(R.string.notification_channel);
		final String channelId = getString(R.string.notification_channel);
		final String channelDescription = getString(R.string.notification_channel_description);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent;
		if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
			intent = new Intent(this, ShowUrlActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a running instance of the activity and removes the
			// activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("url", url);
		} else {
			intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
		// replacing its extras with the latest url.
		final PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final NotificationCompat.Builder nb;
		// Notification channels exist only from API 26; creating a channel whose id already exists
		// keeps that channel's current user settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mChannel == null) {
				final NotificationChannel channel = new NotificationChannel(channelId, channelName,
						NotificationManager.IMPORTANCE_HIGH);
				channel.setDescription(channelDescription);
				channel.enableVibration(true);
				channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				nm.createNotificationChannel(channel);
			}
			nb = new NotificationCompat.Builder(this, channelId)
					.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(message)
					.setDefaults(Notification.DEFAULT_ALL)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentIntent(pi);
		} else {
			// Older builder without a channel id; it uses the launcher icon and no big-text style.
			nb = new NotificationCompat.Builder(this);
			nb.setContentTitle(getString(R.string.app_name))
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentText(message)
					.setDefaults(Notification.DEFAULT_ALL)
					.setAutoCancel(true)
					.setContentIntent(pi);
		}
		nm.notify(NOTIFICATION_ID, nb.build());
	}
}
