/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (Google's push
 * service is not served here). A plain stand-in: an android Service. The host hands the app a
 * message as the push service would by calling onMessageReceived(new RemoteMessage(from, data))
 * on the app's service, and a new token by calling onNewToken(token).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
