/*
 * Stand-in for Firebase messaging's service (Firebase is not served by any registry here): an
 * android Service that the messaging host hands each RemoteMessage through onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
